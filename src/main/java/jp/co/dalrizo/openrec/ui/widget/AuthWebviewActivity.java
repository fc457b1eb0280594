/*
 * Shows a login page in a WebView and watches each navigation for a callback URL taken from the
 * launching intent. The WebView is built in code and added to the layout, and a loading fragment
 * covers it until a page finishes loading. When a navigation URL starts with the callback URL, the
 * full URL goes to RequestUtils.setPrefAuthcode, the result is set to RESULT_OK and the activity
 * finishes. Leaving through the action bar back button finishes without setting a result, so the
 * caller gets the default RESULT_CANCELED. The WebView is torn down in onDestroy.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.ui.LoadingFragment;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * Webview上に直接ニコニコ動画のログイン画面を表示して、ユーザーのログインを取得するためのActivity
 */
public class AuthWebviewActivity extends BaseAuthWebViewActivity {
    /**
     * Prefix of the callback URL, read from the "nico_callback_url" extra near the end of
     * onCreate, before loadUrl starts any navigation.
     */
    private String mAuthCodeUrl = null;

    /**
     * A single instance: showLoading adds it and hideLoading removes it.
     */
    private LoadingFragment mLoadingFragment;
    /**
     * Held so that onDestroy can stop and destroy the WebView.
     */
    private WebView mWebView = null;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_webview);

        // Loding用Fragment
        mLoadingFragment = new LoadingFragment();
        // WebView作成
        WebView webview = new WebView(this);
        mWebView = webview;
        LinearLayout wrapper = (LinearLayout) findViewById(R.id.wrapper);
        wrapper.addView(webview);

        // Showが終わるまではWebViewの読み込み処理の優先度は低めにしてもいいかも
        showLoading();

        // The client must be set before loadUrl so that the first page load and all later
        // navigations pass through it.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Runs after every finished page, not just the first. The cookie sync writes
                // session cookies set by the login page to storage.
                hideLoading();
                CookieSyncManager.getInstance().sync();

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean finishFlg = false;
                LogUtils.LOGD("WEBVIEW:url changed", url);
                // コールバックURLに到達したらauthcodeを取得して終了
                if (url.startsWith(mAuthCodeUrl)) {
                    // The whole callback URL is passed on, not just a parsed part of it.
                    RequestUtils.setPrefAuthcode(url, getApplicationContext());
                    finishFlg = true;
                    // ログイン完了の通知
                    setResult(RESULT_OK);
                    finish();
                }

                // For other URLs the default handling is kept. Returning true for the callback URL
                // stops the WebView from loading it.
                if (!finishFlg) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return true;
            }
        });

        WebSettings s = webview.getSettings();
        s.setJavaScriptEnabled(true);

        // Replaces the back button action with a plain finish, which sets no result.
        setOnClickBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without extras, no URL is loaded and the loading fragment stays shown.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAuthCodeUrl = extras.getString("nico_callback_url");
            String htmlString = extras.getString("data", null);
            // The "data" extra is loaded as a URL, not as HTML markup.
            webview.loadUrl(htmlString);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
        // The title is set again on every resume, after the base class has built the custom action
        // bar.
        setActionBarTitle("ニコニコ動画");
    }
    
    /** {@inheritDoc} */
    @Override
    public void finish() {
        super.finish();
        // Plays the closing animation on every exit, including the exit after a successful login.
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyWebView(mWebView);
    }

    /**
     * WebViewの破棄(リーク対策)
     */
    private void destroyWebView(WebView webView) {

        // Stops loading and detaches both clients before destroy, so that callbacks such as
        // onPageFinished no longer reach this activity.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            unregisterForContextMenu(webView);
            webView.destroy();
        }
    }

    private void showLoading() {
        mLoadingFragment.setCurrentMode(LoadingFragment.Mode.WEB_LOAD);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.webview_loading, mLoadingFragment);

        // Committed right away in onCreate; hideLoading later removes the same instance.
        ft.commit();
    }

    private void hideLoading() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(mLoadingFragment);
        ft.commit();
    }

}
