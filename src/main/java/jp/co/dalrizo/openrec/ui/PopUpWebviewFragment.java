/*
 * Shows a help web page in a fixed-width dialog. Each time the dialog resumes, webviewPrepare
 * loads the login user info on a background thread. It then loads either the bundled 404 page or
 * the help URL with extra request headers, which are built once and cached. A link starting with
 * the reload page address runs webviewPrepare again, not normal navigation. Optional resources,
 * when present, replace the background color and the close icon. onDestroy stops and destroys the
 * web view.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

import org.apache.http.Header;

/**
 * openrecのヘルプの表示
 *
 */
public class PopUpWebviewFragment extends DialogFragment {
	private static final String TAG = "PopUpWebviewFragment";
	private Context mCon;

	private WebView mWebViewSnsHelp;
	/**
	 * Built in onCreateView from the api_host string plus "help/contents".
	 */
	private String mHelpPage = "";
	/**
	 * Stays null until the first successful header build; later loads reuse it.
	 */
	private Map<String, String> mHeaders = null;//追加ヘッダのキャッシュ

	/**
	 * Local asset shown whenever user info, headers or network are unavailable.
	 */
	private static final String NOT_FOUND_PAGE = "file:///android_asset/openrec_404.html";
	/**
	 * Prefix of a URL that triggers a fresh webviewPrepare instead of navigation.
	 */
	private static final String RELOAD_PAGE = "file:///android_asset/reloadPage";

	private View mRootView;

	public static PopUpWebviewFragment newInstance(){
		PopUpWebviewFragment fragment = new PopUpWebviewFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The application context is kept for the background task and header building.
		mCon = getActivity().getApplicationContext();

		mRootView = inflater.inflate(R.layout.fragment_popup_webview, container, false);

		//パレットの適用
		applyPalette();

		//閉じるボタンの設定
		ImageView closeButton = (ImageView)mRootView.findViewById(R.id.header_return_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		//web viewの設定
		mWebViewSnsHelp = (WebView)mRootView.findViewById(R.id.web_view_help);
		mWebViewSnsHelp.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				boolean result;
				// Returns true for the reload URL so the web view does not navigate; without an
				// activity, default handling is used.
				if(url.startsWith(RELOAD_PAGE)){
					Activity activity = getActivity();
					if(activity == null) {
						result = super.shouldOverrideUrlLoading(view, url);
					} else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webviewPrepare();
							}
						});
						result = true;
					}
				} else {
					result = super.shouldOverrideUrlLoading(view, url);
				}
				return result;
			}
		});

		mHelpPage = mCon.getString(R.string.api_host) + "help/contents";

		return mRootView;
	}

	@Override
	public void onResume(){
		super.onResume();

		webviewPrepare();
	}

	/**
	 * Each override is applied only when a resource with that name exists; otherwise the layout
	 * defaults stay.
	 */
	private void applyPalette(){
		//背景色の変更
		if(FileUtils.isResourceExists(getActivity(), "myOpenrecBackgroundColor", "color")){
			FrameLayout popup_webview_root = (FrameLayout)mRootView.findViewById(R.id.popup_webview_root);

			GradientDrawable backgroundDrawable = (GradientDrawable)getResources().getDrawable(R.drawable.popup_webview_background);
			backgroundDrawable.setColor(getResources().getColor(
					FileUtils.getResourceId(getActivity(),
							"myOpenrecBackgroundColor", "color")));
			popup_webview_root.setBackgroundDrawable(backgroundDrawable);
		}

		//X画像の変更
		if(FileUtils.isResourceExists(getActivity(), "my_openrec_terms_cancel", "drawable")){
			//閉じるボタンの設定
			ImageView header_return_button = (ImageView)mRootView.findViewById(R.id.header_return_button);
			header_return_button.setImageDrawable(getResources()
					.getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_terms_cancel", "drawable")));
		}
	}

	private void webviewPrepare() {
		try {
			// User info is fetched off the UI thread; onPostExecute then loads the web view on the
			// UI thread.
			AsyncTask<Void, Void, LoginUserInfo> getUserInfo = new AsyncTask<Void, Void, LoginUserInfo>() {
				@Override
				protected LoginUserInfo doInBackground(Void... arg0) {
					LogUtils.LOGD(TAG, "webviewPrepare doInBackground");

					LoginUserInfo usrInfo = null;
					try {
						// Any exception here leaves usrInfo null, which shows the 404 page.
						usrInfo = LoginUserInfo.getInstance(mCon);
					} catch (Exception e) {
					}

					return usrInfo;
				}

				@Override
				protected void onPostExecute(LoginUserInfo usrInfo) {
					LogUtils.LOGD(TAG, "webviewPrepare onPostExecute");

					if (usrInfo == null) {
						// 404ページの表示
						mWebViewSnsHelp.loadUrl(NOT_FOUND_PAGE);
					} else {

						// A failure while building the headers shows the 404 page and leaves
						// mHeaders null, so the next prepare tries again.
						if (mHeaders == null) {
							try {
								Header[] header = RequestUtils.getAdditionalHeader(mCon);
								Map<String, String> headers = new HashMap<String, String>();
								for (int i = 0; i < header.length; i++) {
									headers.put(header[i].getName(), header[i].getValue());
								}
								mHeaders = headers;
							} catch (Exception e) {
								// 404ページの表示
								mWebViewSnsHelp.loadUrl(NOT_FOUND_PAGE);
								return;
							}
						}

						// The help page is loaded only when the network check passes.
						if (RequestUtils.netWorkCheck(getActivity())) {
							// ヘルプの表示
							mWebViewSnsHelp.loadUrl(mHelpPage, mHeaders);
						} else {
							// 404ページの表示
							mWebViewSnsHelp.loadUrl(NOT_FOUND_PAGE);
						}
					}
				}
			};
			getUserInfo.execute();
		} catch (Exception e) {
			LogUtils.LOGE(TAG, "catch exception", e);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// The dialog has no title and a transparent window background, so the layout's drawable
		// shapes the visible popup.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setCancelable(true);

		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 横幅を320dpにして表示
		Dialog dialog = getDialog();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// Converts 320 dp to pixels with the screen density; e.g. density 2.0 gives 640 px.
		lp.width = (int) (320.0f * getResources().getDisplayMetrics().density);
		dialog.getWindow().setAttributes(lp);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Tears the web view down once the fragment is destroyed.
		destroyWebView(mWebViewSnsHelp);
	}

	private void destroyWebView(WebView webView) {
		if(webView != null) {
			// Loading stops and the clients are detached before destroy, so no callback reaches
			// this fragment afterwards.
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			unregisterForContextMenu(webView);
			webView.destroy();
		}
	}
}
