package jp.co.dalrizo.openrec.ui;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.ui.widget.PlayFullScreenVideoView;
import jp.co.dalrizo.openrec.ui.widget.TouchDispatchWebView;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

import org.apache.http.Header;

public class TabWebFragment extends DialogFragment {

    private static final String TAG = TabWebFragment.class.getName();

	/**
	 * Any URL with this prefix that matches none of the specific prefixes below is still swallowed
	 * by shouldOverrideUrlLoading, so the WebView never tries to load it.
	 */
	private static final String SCHEMA = "schema://";
	private static final String SHOW_VIDEO = "schema://show_url";
	private static final String NATIVE_PLAYER = "schema://openrec_native_player";
	private static final String NATIVE_PLAYER_V29 = "schema://openrec_android_player";
	private static final String ONE_STREAM = "schema://one_stream";
	/**
	 * Never loaded as a page: shouldOverrideUrlLoading treats a navigation to this prefix as a
	 * request to reload or retry.
	 */
	private static final String RELOAD_PAGE = "file:///android_asset/reloadPage";
	private static final String NOT_FOUND_PAGE = "file:///android_asset/openrec_404.html";
	/**
	 * Separates bundled asset pages from remote ones: failing asset URLs are not remembered, and
	 * history entries with this prefix are skipped by enableHistoryItem.
	 */
	private static final String LOCAL_PAGE = "file:///android_asset/";
    private static final String WEB_ORIGINAL_START_HTTPS = "https://";
    private static final String WEB_ORIGINAL_START_HTTP = "http://";

	private static final String EXTRA_URL = "url";

    private LinearLayout mTabBar;
    private ImageView mWebBackButton;
    private ImageView mWebNextButton;
    private FrameLayout mFullScreenContainer;
	private ImageView mBackButton;
    private TouchDispatchWebView mWebViewOnestream;
    /**
     * Null whenever no player is on screen; onPause and onBackPressed use this null check to tell
     * video mode from web mode.
     */
    private PlayFullScreenVideoView mPlayFullScreenVideoView = null;// フルスクリーン動画プレイヤー

	/**
	 * Replaced each time a video link is followed and kept after the player closes; onPause writes
	 * the position and the resume flag only while a player exists.
	 */
	private MovieState mMovieState;

	/**
	 * One instance is shared: the tab bar is handed to it on each layout pass, and the prepare
	 * task attaches it to the web view.
	 */
	private OnWebTouchEventCallback mWebOnTouchEventCallback = new OnWebTouchEventCallback();

	/**
	 * Player parameters parsed from a link's query; missing strings stay null and missing or
	 * non-numeric sizes become 0.
	 */
	public static class MovieState {
		public String videoUrl;
		public String faceUrl;
		public String voiceUrl;
		public int videoWidth;
		public int videoHeight;
		public int faceWidth;
		public int faceHeight;
		public int videoPosition;
		public boolean shouldShowOnResume = false;

		public MovieState(final String urlStr) {
			final Uri data = Uri.parse(urlStr);
			videoUrl = getDecodedStringParam(data, "url");
			faceUrl = getDecodedStringParam(data, "facecam_url");
			voiceUrl = getDecodedStringParam(data, "voice_url");
			videoWidth = getDecodedIntParam(data, "video_width");
			videoHeight = getDecodedIntParam(data, "video_height");
			// If either size is missing, both are re-read from the generic keys. For example,
			// video_width=1280 with no video_height and width=640&height=360 gives 640x360.
			if (videoWidth == 0 || videoHeight == 0) {
				videoWidth = getDecodedIntParam(data, "width");
				videoHeight = getDecodedIntParam(data, "height");
			}
			faceWidth = getDecodedIntParam(data, "face_width");
			faceHeight = getDecodedIntParam(data, "face_hight");
		}
	}

	/**
	 * フラグメント生成
	 *
	 * @param url 表示URL
	 * @return フラグメント
	 */
	public static TabWebFragment newInstance(String url) {
		// onCreateDialog reads the URL back from these arguments; setCancelable(false) leaves
		// back-key handling to the key listener installed there.
		final Bundle args = new Bundle();
		args.putString(EXTRA_URL, url);
		TabWebFragment fragment = new TabWebFragment();
		fragment.setArguments(args);
		fragment.setCancelable(false);
		return fragment;
	}

    /**
     * 引数のURLを再表示する。
     * @param _url 表示したいURL
     */
    public void showWebPage(String _url) {
    	// Loads without the extra headers that the prepare task adds; the field is null before
    	// onCreateDialog and after onDestroy.
    	mWebViewOnestream.loadUrl(_url);
    }

    /**
     * WebView内でJavaScript実行
     * @param _param 実行するURLの引数
     * @param _format 実行するURLのフォーマット
     */
    public void executeJavaScriptFunction(String _param, String _format) {
    	// _format is a String.format pattern with one placeholder, e.g. javascript:f('%s') with
    	// _param abc loads javascript:f('abc').
    	mWebViewOnestream.loadUrl(String.format(_format, _param));
    }
    
    /**
     * The pattern takes two placeholders, filled in order with the movie id and then the flag.
     */
    public void executeJavaScriptCoolChange(String _movie_id, String _coolflg, String _cool_format) {
    	mWebViewOnestream.loadUrl(String.format(_cool_format, _movie_id ,_coolflg));
    }

	/**
	 * ダイアログ生成
	 */
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

    	LogUtils.LOGD(TAG, "onCreateView");

        // Assumes the fragment was made by newInstance; without arguments getArguments() returns
        // null here.
        String url = getArguments().getString(EXTRA_URL);

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		// レイアウトをビューオブジェクトに変換する
		View layout = layoutInflater.inflate(R.layout.fragment_tab_web, null);

		mTabBar = (LinearLayout) layout.findViewById(R.id.tab_web_fragment_tab_bg);
		mTabBar.setVisibility(View.VISIBLE);

		// レイアウト確定時にタブバーの位置と高さをタッチコールバックへ渡す
		ViewTreeObserver vto = mTabBar.getViewTreeObserver();
		// This listener is never removed, so it runs on every layout pass and refreshes the bar's
		// Y and height each time.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mWebOnTouchEventCallback.setTabBar(mTabBar);
			}
		});

        mWebViewOnestream = (TouchDispatchWebView)layout.findViewById(R.id.tab_web_fragment_web_view);
		mBackButton = (ImageView) layout.findViewById(R.id.tab_web_fragment_button_close);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes the whole host activity rather than only dismissing the dialog.
				getActivity().finish();//画面ごと消す
			}
		});
		// While the text-selection action mode is up the fullscreen flag is cleared, and it is
		// restored when the mode ends.
		mWebViewOnestream.setListener(new TouchDispatchWebView.TouchDispatchWebViewListener() {
			@Override
			public void onCreateActionMode() {
				getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			@Override
			public void onDestroyActionMode() {
				getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		});
		mWebBackButton = (ImageView) layout.findViewById(R.id.tab_web_fragment_button_back);
		mWebBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack(mWebViewOnestream);
			}
		});
		mWebNextButton = (ImageView) layout.findViewById(R.id.tab_web_fragment_button_next);
		mWebNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goForward(mWebViewOnestream);
			}
		});
		// The tab bar starts visible, so the callback must start in the showing state for the
		// first touch to hide it.
		mWebOnTouchEventCallback.setShowing(true);

		mFullScreenContainer = (FrameLayout) layout.findViewById(R.id.tab_web_fragment_full_screen_container);

		applyPalette(layout.getContext(), mTabBar, mWebBackButton, mWebNextButton);
		// The load runs asynchronously, so the page starts only after this dialog has been
		// returned; mWebViewOnestream must already be assigned.
		webviewPrepare(url);

		Dialog dialog = new Dialog(getActivity(), R.style.CommentFragmentTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);

		//ダイアログのウインドウの表示設定を変更(ステータスバー非表示)
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//背景透過
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int pKeyCode, KeyEvent event) {
				// Only key-up is handled, so one press of back triggers exactly one step of
				// onBackPressed.
				if ((pKeyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
					onBackPressed();
					return true;
				}
				return false;
			}
		});
		//背景を暗くしない
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// 0 turns off dimming of the activity behind the dialog.
		params.dimAmount = 0.0f;
		dialog.getWindow().setAttributes(params);

		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mWebViewOnestream != null) {
			mWebViewOnestream.onResume();
		}
		// Reopens the player that onPause stopped, then clears the flag so a later resume does not
		// open it again.
		if (mMovieState != null && mMovieState.shouldShowOnResume) {
			showFullscreenVideo(mMovieState);
			mMovieState.shouldShowOnResume = false;
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		if (mWebViewOnestream != null) {
			mWebViewOnestream.onPause();
		}
		if (mPlayFullScreenVideoView != null) {
			// The player is stopped but not released; on resume showFullscreenVideo finds it
			// non-null and hides it before creating a new one.
			mMovieState.videoPosition = mPlayFullScreenVideoView.getVideoPosition();
			mPlayFullScreenVideoView.stopVideo();
			mMovieState.shouldShowOnResume = true;
		}
	}

	/**
	 * 戻るボタンプレス時
	 *
	 * @return 戻る起動したかしないか
	 */
	public boolean onBackPressed() {
		boolean ret = true;
		if (mPlayFullScreenVideoView != null) {
			hideFullscreenVideo();
		} else if (mWebViewOnestream != null) {
			if (! goBack(mWebViewOnestream)) {
				getActivity().finish();
			}
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Optional themed drawables are looked up by resource name. Each button block is gated on its
	 * disable drawable but also loads the enable one. The buttons change look through the
	 * activated state, which setBackNextEnabled drives, so they stay clickable.
	 */
	private static void applyPalette(Context context, View tabBar, View tabButtonBack,View tabButtonNext) {
		Resources res = context.getResources();

		if(FileUtils.isResourceExists(context,"my_openrec_play_video_footer","drawable"))tabBar.setBackground(res.getDrawable(FileUtils.getResourceId(context,"my_openrec_play_video_footer","drawable")));
		StateListDrawable d;
		if(FileUtils.isResourceExists(context,"my_openrec_play_video_goback_disable","drawable")) {
			d = new StateListDrawable();
			d.addState(new int[]{android.R.attr.state_activated}, res.getDrawable(FileUtils.getResourceId(context, "my_openrec_play_video_goback_enable", "drawable")));
			d.addState(new int[]{-android.R.attr.state_activated}, res.getDrawable(FileUtils.getResourceId(context, "my_openrec_play_video_goback_disable", "drawable")));
			tabButtonBack.setBackground(d);
		}


		if(FileUtils.isResourceExists(context,"my_openrec_play_video_goforward_disable","drawable")) {
			d = new StateListDrawable();
			d.addState(new int[]{android.R.attr.state_activated}, res.getDrawable(FileUtils.getResourceId(context, "my_openrec_play_video_goforward_enable", "drawable")));
			d.addState(new int[]{-android.R.attr.state_activated}, res.getDrawable(FileUtils.getResourceId(context, "my_openrec_play_video_goforward_disable", "drawable")));
			tabButtonNext.setBackground(d);
		}
	}

	@Override
	public void onDestroy() {

		LogUtils.LOGD(TAG,"onDestroy");

		super.onDestroy();
		// The field is nulled after destruction so the null checks in onResume, onPause and
		// onBackPressed skip it.
		destroyWebView(mWebViewOnestream);
		mWebViewOnestream = null;
	}

	private void destroyWebView(WebView webView) {
		// Stops loading and detaches both clients before destroy(), so no page callbacks reach
		// this fragment's clients afterwards.
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		unregisterForContextMenu(webView);
		webView.destroy();
	}

	// onestream関係

	private void webviewPrepare(String url) {

		try {

			// Each call starts a new task that reinstalls the clients and reloads the page; it
			// serves both the first load and the reloads.
			new WebViewPrepareAsyncTask(mWebViewOnestream,url,mWebOnTouchEventCallback).execute();

		} catch (Exception e) {
			LogUtils.LOGE(TAG, "catch exception" , e);
		}

	}

	private class CustomWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Passes alerts on to the default handling.
			return super.onJsAlert(view,url,message,result);
		}
	}

	private class CustomWebViewClient extends WebViewClient {

		/**
		 * Held per client instance: every webviewPrepare run installs a new client, so a
		 * remembered URL lasts only until the next prepare.
		 */
		private String mFailingUrl = null;

		public CustomWebViewClient() {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view,url,favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view,url);

			// Refreshes the button look after every page, using the history checks that ignore
			// asset pages.
			setBackNextEnabled(canGoBack(view),canGoForward(view));

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

	    	LogUtils.LOGD("WEBVIEW:onReceivedError", "errorCode:" + errorCode);

			// ロード失敗したページはリロード用に一時的に控えておく（Failing URLがローカルページの場合は不要）
			if (! failingUrl.startsWith(LOCAL_PAGE)) {
				// Recorded before the 404 page replaces the content, so the reload link can retry
				// the real page.
				mFailingUrl = failingUrl;
			}

			// 未対応スキーム以外のエラーは404ページに飛ぶ
			if (errorCode != -10 /* ERROR_UNSUPPORTED_SCHEME */) {
				view.loadUrl(NOT_FOUND_PAGE);
			}
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

	    	LogUtils.LOGD("WEBVIEW:url changed", url);

			boolean ret = true;
			if (url.startsWith(SHOW_VIDEO)) {
				mMovieState = new MovieState(url);
				showFullscreenVideo(mMovieState);
			} else if (url.startsWith(ONE_STREAM)) {
				String target = getDecodedStringParam(Uri.parse(url), "url");
				if (isWebUrl(target)) {
					view.loadUrl(target);
				}
			} else if (url.startsWith(NATIVE_PLAYER) || url.startsWith(NATIVE_PLAYER_V29)) {
				mMovieState = new MovieState(url);
				showFullscreenVideo(mMovieState);
			} else if (url.startsWith(RELOAD_PAGE)) {

				// If the current page is an asset (such as the 404 page), retry the remembered
				// failing URL, else step back, else finish. Otherwise the current remote page is
				// prepared again, which also re-fetches the headers.
				String nowUrl = view.getUrl();
				if (nowUrl.startsWith(LOCAL_PAGE)) {
					// ローカルページの場合はリロードする前のページに戻す
					if (mFailingUrl != null) {
						webviewPrepare(mFailingUrl);
						mFailingUrl = null;
					} else {
						if (! goBack(view)) {
							// 履歴が無い場合はお手上げ
							getActivity().finish();
						}
					}
				} else {
					// ローカルページ以外はリロードする
					mFailingUrl = null;
					webviewPrepare(nowUrl);
				}
			} else if (! url.startsWith(SCHEMA)) {
				// Ordinary URLs load normally; the earlier branches catch every custom link.
				ret = false;
			}

			return ret;
		}
	}

	/**
	 * Any running player is replaced. The web UI is hidden, and a new player is added to the
	 * container with callbacks for orientation changes and for closing. The views must already
	 * exist.
	 */
	public void showFullscreenVideo(MovieState movieState) {

		// 再生中の場合は最初に停止させる
		if (mPlayFullScreenVideoView != null) {
			hideFullscreenVideo();
		}

		mWebViewOnestream.setVisibility(View.GONE);
		mTabBar.setVisibility(View.GONE);
		mBackButton.setVisibility(View.GONE);

		mPlayFullScreenVideoView = new PlayFullScreenVideoView(getActivity());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
		);
		layoutParams.gravity = Gravity.CENTER;

		// Orientation requests from the player go straight to the host activity; onClose returns
		// to the web view.
		mPlayFullScreenVideoView.playVideo(movieState, new PlayFullScreenVideoView.Listener() {
			@Override
			public int getOrientation() {
				return getActivity().getRequestedOrientation();
			}

			@Override
			public void requestOrientation(int orientation) {
				getActivity().setRequestedOrientation(orientation);
			}

			@Override
			public void onClose() {
				hideFullscreenVideo();
			}
		});

		mFullScreenContainer.setVisibility(View.VISIBLE);
		mFullScreenContainer.addView(mPlayFullScreenVideoView, layoutParams);
	}

	public void hideFullscreenVideo() {
	   	
			//再生の停止
			if (mPlayFullScreenVideoView != null) {
				mPlayFullScreenVideoView.stopVideo();
			}
			
			//webviewの表示
			mWebViewOnestream.setVisibility(View.VISIBLE);
			
			//タブバーの表示
			mTabBar.setVisibility(View.VISIBLE);
			
			//戻るボタンの表示
			mBackButton.setVisibility(View.VISIBLE);
			
			//動画再生エリアの非表示
			mFullScreenContainer.setVisibility(View.GONE);

			//画面回転の設定を戻す
			ActivityRotationUtil.setRotation(getActivity());

			//コンテナ上のビューの削除
			mFullScreenContainer.removeAllViews();

			//プレイヤーのクリア
			mPlayFullScreenVideoView = null;
		
	}

	/**
	 * The activated state, not the enabled state, is set, so it only selects which drawable from
	 * applyPalette is shown.
	 */
	public void setBackNextEnabled(boolean pBackEnabled,boolean pNextEnabled) {

		mWebBackButton.setActivated(pBackEnabled);

		mWebNextButton.setActivated(pNextEnabled);

	}

	/**
	 * Slides the tab bar out while pState is true and back when it is false; mIsShowing prevents
	 * repeating an animation already in effect.
	 */
	private static class OnWebTouchEventCallback implements TouchDispatchWebView.OnTouchEventCallback {

		private View mTabBar = null;

		private boolean mIsShowing = false;

		private float mTabBarY = 0;
		private int mTabBarHeight = 0;

		/**
		 * Called on each layout pass; the Y captured here is the resting position each animation
		 * resets to.
		 */
		public void setTabBar(View pTabBar) {
			mTabBar = pTabBar;
			mTabBarY = pTabBar.getY();
			mTabBarHeight = pTabBar.getHeight();
		}

		public void setShowing(boolean pIsShowing) {
			mIsShowing = pIsShowing;
		}

		@Override
		public void onTouchStateChanged(boolean pState) {

			LogUtils.LOGD(TAG,"state:" + pState);

			// Touches before the first layout pass are ignored because the bar is not known yet.
			if (mTabBar != null) {

				// タブバーの表示
				if (pState == false) {
					if (mIsShowing == false) {
						mTabBar.setY(mTabBarY);
						LogUtils.LOGD(TAG,"open animate");
						mIsShowing = true;
						// Slides the bar back up into place, e.g. with height 120 translationY
						// goes from 120 to 0 over 300 ms.
						ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mTabBar, "translationY", mTabBarHeight, 0);
						objectAnimator.setDuration(300);
						objectAnimator.start();
					}
				}
				// タブバーの非表示
				else {
					if (mIsShowing == true) {
						mTabBar.setY(mTabBarY);
						LogUtils.LOGD(TAG,"close animate");
						// Slides the bar down by its own height, e.g. translationY goes from 0 to
						// 120 for a 120 px bar.
						ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mTabBar, "translationY", 0, mTabBarHeight);
						objectAnimator.setDuration(300);
						objectAnimator.start();
						mIsShowing = false;
					}
				}

			}
		}
	}

	/**
	 * doInBackground looks up the login info off the main thread; onPostExecute then sets up the
	 * WebView on the main thread.
	 */
	private class WebViewPrepareAsyncTask extends AsyncTask<Void, Void, LoginUserInfo> {

		private TouchDispatchWebView mWebView;
		private Context mContext;
		private String mUrl;
		private TouchDispatchWebView.OnTouchEventCallback mWebOnTouchEventCallback;

		public WebViewPrepareAsyncTask(TouchDispatchWebView webView,String url,TouchDispatchWebView.OnTouchEventCallback webOnTouchEventCallback) {
			mWebView = webView;
			// The application context is used for the background lookup.
			mContext = mWebView.getContext().getApplicationContext();
			mUrl = url;
			mWebOnTouchEventCallback = webOnTouchEventCallback;
		}

		@Override
		protected LoginUserInfo doInBackground(Void... params) {
			LogUtils.LOGD(TAG, "webviewPrepare doInBackground");
			LoginUserInfo lInfo = null;
			try {
				// A RuntimeException here leaves null, which makes onPostExecute load the 404 page
				// instead of mUrl.
				lInfo = LoginUserInfo.getInstance(mContext);
			} catch (RuntimeException e) {
				// 取得に失敗した場合はnullのまま返す
			}
			return lInfo;
		}

		@Override
		protected void onPostExecute(final LoginUserInfo loginUserInfo) {

			LogUtils.LOGD(TAG, "webviewPrepare onPostExecute");

			mWebView.setOnTouchEventCallback(mWebOnTouchEventCallback);

			if (loginUserInfo != null) {
				LogUtils.LOGD(TAG, "webviewPrepare loginUserInfo!=null");
				// Extra request headers are copied into a map for loadUrl; a repeated header name
				// keeps the last value.
				Header[] header = RequestUtils.getAdditionalHeader(mWebView.getContext().getApplicationContext());

				Map<String, String> headers = new HashMap<>();
				for(Header aHeader : header){
					headers.put(aHeader.getName(),aHeader.getValue());
				}
				initializeWebView(mWebView, headers, mUrl, View.VISIBLE);
				mWebView.loadUrl(mUrl, headers);
			} else {
				LogUtils.LOGD(TAG, "webviewPrepare loginUserInfo==null");
				initializeWebView(mWebView, null, mUrl, View.VISIBLE);
				mWebView.loadUrl(NOT_FOUND_PAGE);
			}
		}

		/**
		 * Installs fresh client instances each time, which also resets CustomWebViewClient's
		 * remembered failing URL.
		 */
		private void initializeWebView(WebView _webview, Map<String,String> _headers,String _url,int _visible) {

			_webview.setWebViewClient(new CustomWebViewClient());
			_webview.setWebChromeClient(new CustomWebChromeClient());
			_webview.getSettings().setJavaScriptEnabled(true);
			_webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			_webview.getSettings().setBuiltInZoomControls(false);
			_webview.setVisibility(_visible);
		}
	}

	/**
	 * Uriのクエリから値を取得してdecode
	 *
	 * @param data Parameter
	 * @param key  Key
	 * @return value
	 */
	private static String getDecodedStringParam(Uri data, String key) {
		String param = null;
		try {
			String encodeKey = URLEncoder.encode(key, "UTF-8");
			param = URLDecoder.decode(data.getQueryParameter(encodeKey), "UTF-8");
		} catch (Exception ignore) {
		}
		return param;
	}

	/**
	 * Uriのクエリから値を取得してdecodeし、Intに変換
	 *
	 * @param data Parameter
	 * @param key  Key
	 * @return value
	 */
	private static int getDecodedIntParam(Uri data, String key) {
		String strParam = getDecodedStringParam(data, key);
		Integer param = null;
		try {
			param = Integer.valueOf(strParam);
		} catch (NumberFormatException ignore) {
		}
		return param == null ? 0 : param;
	}

	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	private static boolean enableHistoryItem(WebHistoryItem item) {
		boolean ret = false;
		String url = item.getUrl();
		String originalUrl = item.getOriginalUrl();
		if (! url.startsWith("file:///android_asset/")) {
			if (originalUrl.startsWith(WEB_ORIGINAL_START_HTTPS)) {
				ret = true;
			}
			else if (originalUrl.startsWith(WEB_ORIGINAL_START_HTTP)) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Scans from the entry before the current one down to index 0 and stops at the first eligible
	 * entry.
	 */
	private static boolean canGoBack(WebView webView){
		boolean ret = false;
		if (webView != null && webView.canGoBack()) {
			WebBackForwardList webList = webView.copyBackForwardList();
			int i = webList.getCurrentIndex();
			for (i--; 0 <= i; --i) {
				WebHistoryItem item = webList.getItemAtIndex(i);
				if (enableHistoryItem(item)) {
					return true;
				}
			}
		}
		return ret;
	}

	/**
	 * Scans from the entry after the current one to the end of the list for an eligible entry.
	 */
	private static boolean canGoForward(WebView webView){
		boolean ret = false;
		if (webView != null && webView.canGoForward()) {
			WebBackForwardList webList = webView.copyBackForwardList();
			int i = webList.getCurrentIndex();
			for (i++; i < webList.getSize(); ++i) {
				WebHistoryItem item = webList.getItemAtIndex(i);
				if (enableHistoryItem(item)) {
					return true;//あったときだけtrueにする
				}
			}
		}
		return ret;
	}

	/**
	 * Calls webView.goBack() once for each entry examined, so skipped asset entries are stepped
	 * over too. If no eligible entry is found, those steps have already been issued when false is
	 * returned.
	 */
	private static boolean goBack(WebView webView){

		boolean ret = false;

		if (webView != null && webView.canGoBack()) {
			WebBackForwardList webList = webView.copyBackForwardList();
			int i = webList.getCurrentIndex();
			for (i--; 0 <= i; --i) {
				webView.goBack();
				WebHistoryItem item = webList.getItemAtIndex(i);
				if (enableHistoryItem(item)) {
					return true;//あったときだけtrueにする
				}
			}
		}

		return ret;
	}

	/**
	 * Checks canGoForward first, so unlike goBack it issues no steps when there is no eligible
	 * entry ahead.
	 */
	private static boolean goForward(WebView webView) {

		boolean ret = false;

		if (canGoForward(webView)) {
			WebBackForwardList webList = webView.copyBackForwardList();
			int i = webList.getCurrentIndex();
			for (i++; i < webList.getSize(); ++i) {
				webView.goForward();
				WebHistoryItem item = webList.getItemAtIndex(i);
				if (enableHistoryItem(item)) {
					return true;//あったときだけtrueにする
				}
			}
		}

		return ret;
	}

}
