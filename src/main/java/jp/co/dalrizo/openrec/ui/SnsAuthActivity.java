/*
 * Runs a Twitter or Facebook login inside an in-app WebView and hands the outcome back to the
 * calling activity as its result. On each resume, the URL and share type from the launching intent
 * go through RequestUtils.requestSns on a background thread, and the returned URL is loaded while
 * a loading fragment covers the view until a page finishes. The WebViewClient intercepts
 * navigations: a reload URL restarts the same load, and a URL containing "login_callback" records
 * success or failure and finishes the activity. The back button also reports failure.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * SNSの認証Activity
 */
public class SnsAuthActivity extends BaseActionbarActivity {

    private static final String TAG = "SnsAuthActivity";

    public final static String EXTRA_WEB_URL = "jp.co.dalrizo.openrec_android.EXTRA_WEB_URL";
    public final static String EXTRA_SHARE_TYPE = "jp.co.dalrizo.openrec_android.EXTRA_SHARE_TYPE";

    public final static String SHARE_TWITTER = "TW";
    public final static String SHARE_FACEBOOK = "FB";

    /**
     * Local asset loaded when the request yields no URL or the network check fails.
     */
    private static final String NOT_FOUND_PAGE = "file:///android_asset/openrec_404.html";

    /**
     * Any navigation whose URL starts with this prefix is intercepted and restarts the load
     * instead of being followed.
     */
    private static final String RELOAD_PAGE = "file:///android_asset/reloadPage";

    public static final String TAG_LOADING_DIALOG_FRAGMENT = "loading_dialog";

    private WebView mWebView;

    private LoadingFragment mLoadingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sns_auth);

        if (ActivityRotationUtil.setRotation(this)) {
        }

        // A single fragment instance is shown and hidden repeatedly; showLoading checks isAdded so
        // it is never added twice.
        mLoadingFragment = new LoadingFragment();

        mWebView = (WebView) findViewById(R.id.sns_auth_web_view);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself; only the last
                // branch leaves the decision to the default handling.
                boolean returnVal = true;
                if (url.startsWith(RELOAD_PAGE)) {
                    // Re-runs loadFromIntent with the original extras, which resets the title, the
                    // overlay and the request.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadFromIntent(getIntent());
                        }
                    });
                } else if (url.contains("login_callback")) {

                    // A "false" anywhere in the callback URL counts as failure, e.g.
                    // "login_callback?result=false&type=FB" calls onFailLogin("FB"); a URL without
                    // "FB" is treated as Twitter in both branches.
                    if (url.contains("false")) {
                        if (url.contains(SHARE_FACEBOOK)) {
                            onFailLogin(SHARE_FACEBOOK);
                        } else {
                            onFailLogin(SHARE_TWITTER);
                        }
                    } else {
                        if (url.contains(SHARE_FACEBOOK)) {
                            onSuccessLogin(SHARE_FACEBOOK);
                        } else {
                            onSuccessLogin(SHARE_TWITTER);
                        }
                    }
                    // The result is already set by onSuccessLogin or onFailLogin, so the caller
                    // receives it when the activity closes.
                    finish();
                } else {
                    returnVal = super.shouldOverrideUrlLoading(view, url);
                }

                return returnVal;
            }

            // Hides the overlay after every finished page, including the not-found page.
            public void onPageFinished(WebView view, String url) {
                hideLoading();
            }
        });

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);

        setOnClickBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share type may be null if the extra was never set; it is passed through
                // unchanged.
                String shareType = getIntent().getStringExtra(EXTRA_SHARE_TYPE);
                onFailLogin(shareType);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen restarts authentication from the first
        // page.
        loadFromIntent(getIntent());
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the close animation on every finish path, including the callback and the back
        // button.
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyWebView(mWebView);
    }

    /**
     * Clients are detached before destroy so no WebView callbacks reach the finished activity.
     */
    private void destroyWebView(final WebView webView) {
        if (webView != null) {
            // 読み込みを停止
            webView.stopLoading();
            // ChromeClientを削除
            webView.setWebChromeClient(null);
            // ViewClientを削除
            webView.setWebViewClient(null);
            // コンテキストメニューを削除
            unregisterForContextMenu(webView);
            // webViewを破棄
            webView.destroy();
        }
    }

    private void loadFromIntent(Intent intent) {
        final String webUrl = intent.getStringExtra(EXTRA_WEB_URL);
        final String shareType = intent.getStringExtra(EXTRA_SHARE_TYPE);

        // shareType must not be null or equals throws; values other than TW or FB leave the title
        // unchanged.
        if (shareType.equals(SHARE_TWITTER)) {
            setActionBarTitle("Twitter");
        } else if (shareType.equals(SHARE_FACEBOOK)) {
            setActionBarTitle("Facebook");
        }

        showLoading();
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String url = null;
                try {
                    // Any exception turns into a null URL, which onPostExecute handles like a
                    // missing page.
                    url = RequestUtils.requestSns(SnsAuthActivity.this, webUrl, shareType);
                } catch (Exception e) {
                }
                return url;
            }

            protected void onPostExecute(String result) {
                // On null the overlay is hidden at once; on a failed network check the not-found
                // page's onPageFinished hides it instead.
                if (result == null) {
                    mWebView.loadUrl(NOT_FOUND_PAGE);
                    hideLoading();
                } else if (RequestUtils.netWorkCheck(SnsAuthActivity.this)) {
                    mWebView.loadUrl(result);
                } else {
                    mWebView.loadUrl(NOT_FOUND_PAGE);
                }
            }
        }.execute();
    }

    private void showLoading() {
        LogUtils.LOGD(TAG, "showLoading");
        // Flushes committed but pending transactions so isAdded reflects a recent add or remove.
        getFragmentManager().executePendingTransactions();
        if (mLoadingFragment.isAdded()) {
            return;
        }
        mLoadingFragment.setCurrentMode(LoadingFragment.Mode.WEB_LOAD);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.webview_loading, mLoadingFragment);
        ft.commit();
    }

    private void hideLoading() {
        LogUtils.LOGD(TAG, "hideLoading");
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The removal is committed asynchronously, so a showLoading that follows flushes it before
        // checking isAdded.
        ft.remove(mLoadingFragment);
        ft.commit();
    }

    private void onSuccessLogin(String shareType) {
        LoginUserInfo loginUserInfo = LoginUserInfo.getInstance(getApplicationContext());
        // Persists the flag through the shared LoginUserInfo instance; any value other than FB
        // marks Twitter.
        if (shareType.equals(SHARE_FACEBOOK)) {
            loginUserInfo.setAuthFacebook(getApplicationContext(), true);
        } else {
            loginUserInfo.setAuthTwitter(getApplicationContext(), true);
        }
        setResult(Activity.RESULT_OK);
    }

    private void onFailLogin(String shareType) {
        Intent intent = new Intent();
        // Returning the share type tells the caller which login was cancelled or failed.
        intent.putExtra(EXTRA_SHARE_TYPE, shareType);
        setResult(Activity.RESULT_CANCELED, intent);
    }
}
