/*
 * Shows a terms-of-use page in a WebView and returns RESULT_OK when the user accepts, or
 * RESULT_CANCELED on the close button. createIntent extras choose between the site's own policy
 * and the Niconico rules and set the orientation. Each load runs a fresh background task that
 * fetches LoginUserInfo and then loads the page, or loads a bundled 404 page when that info or the
 * network is missing; the 404 page's reload link starts the task again. The accept button stays
 * disabled until AgreementWebViewClient sees a non-404 page finish with no error, and accepting
 * stores a flag in the db_openrec preferences.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

import org.apache.http.Header;

/**
 * 利用規約表示
 */
public class AgreementActivity extends Activity {
    private final static String TAG = "AgreementActivity";

    /**
     * Extra keys shared by createIntent and onCreate; changing one side alone makes onCreate fall
     * back to its defaults.
     */
    private static final String ACTIVITY_AGREEMENT_TYPE_REQUEST = "agreement_type_request";
    private static final String ACTIVITY_ORIENTATION_REQUEST = "orientation_request";
    private static final String ACTIVITY_PRIVATE_MODE_REQUEST = "private_mode_request";
    /**
     * Bundled page shown on any failure; a load whose address starts with it never enables the
     * accept button.
     */
    private final static String NOT_FOUND_PAGE = "file:///android_asset/openrec_404.html";
    /**
     * A link to this address is caught in shouldOverrideUrlLoading and starts a new load instead
     * of being opened.
     */
    private final static String RELOAD_PAGE = "file:///android_asset/reloadPage";

    private boolean mIsNicoAgree = false;
    /**
     * Overwritten in onCreate, where a missing extra gives false.
     */
    private boolean mIsPrivateMode = true;
    private WebView mWebView;
    /**
     * Created when the first load task completes and reused afterwards, so its failure flag
     * carries over between reloads.
     */
    private AgreementWebViewClient mWebViewClient = null;

    // 各Activityから呼び出す用
    public static Intent createIntent(Context context, int orientation, boolean isNico, boolean isPrivate) {
        Intent intent = new Intent(context, AgreementActivity.class);
        intent.putExtra(ACTIVITY_ORIENTATION_REQUEST, orientation);
        intent.putExtra(ACTIVITY_AGREEMENT_TYPE_REQUEST, isNico);
        intent.putExtra(ACTIVITY_PRIVATE_MODE_REQUEST, isPrivate);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which Android reads as an unspecified orientation;
            // setRequestedOrientation is called only when the value differs from the current
            // request.
            final int activityOrientationRequest = intent.getIntExtra(ACTIVITY_ORIENTATION_REQUEST, -1);
            final int nowOrientation = getRequestedOrientation();
            if (activityOrientationRequest != nowOrientation) {
                setRequestedOrientation(activityOrientationRequest);
            }
        }
        mIsNicoAgree = intent.getBooleanExtra(ACTIVITY_AGREEMENT_TYPE_REQUEST, false);
        mIsPrivateMode = intent.getBooleanExtra(ACTIVITY_PRIVATE_MODE_REQUEST, false);
        // The layout must be set before applyPalette and the findViewById calls below can find
        // their views.
        setContentView(R.layout.activity_agreement);
        applyPalette();

        if (mIsNicoAgree) {
            final TextView title = (TextView)findViewById(R.id.agreement_title_text);
            title.setText(getString(R.string.nico_agreement_title));
        }

        final TextView agreementYes = (TextView)findViewById(R.id.agreement_yes);
        // Stays disabled until a real terms page finishes loading, as decided in
        // AgreementWebViewClient.onPageFinished.
        agreementYes.setEnabled(false);
        agreementYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 利用規約の同意ステータスを保存
                final SharedPreferences sp = getSharedPreferences("db_openrec",Activity.MODE_PRIVATE);
                // The two agreement types use separate keys, so accepting one does not mark the
                // other as accepted.
                if (!mIsNicoAgree) {
                    sp.edit().putBoolean("agreement", true).apply();
                } else {
                    sp.edit().putBoolean("nico_agreement", true).apply();
                }

                // 戻す
                final Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
            }
        });

        final ImageView agreementNo = (ImageView)findViewById(R.id.agreement_no);
        agreementNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 戻す
                final Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
                overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
            }
        });

        mWebView = (WebView)findViewById(R.id.agreement_view);
        // Starts the first asynchronous load; the web view client is attached only when that task
        // completes.
        webViewPrepare();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyWebView(mWebView);
    }

    /**
     * Stops any load and detaches both clients before destroy so late callbacks no longer reach
     * this activity; a null view is skipped.
     */
    private void destroyWebView(final WebView webView) {
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            unregisterForContextMenu(webView);
            webView.destroy();
        }
    }

    /**
     * Each override is applied only when a resource with that name exists at run time, otherwise
     * the layout's own look stays. The accept button gets a state list: the custom text colour
     * while enabled and a fixed colour while disabled.
     */
    private void applyPalette(){
        // Background
        if(FileUtils.isResourceExists(this, "myOpenrecBackgroundColor", "color")) {
            findViewById(R.id.agreement_root).setBackgroundColor(
                    getResources().getColor(FileUtils.getResourceId(this, "myOpenrecBackgroundColor", "color")));
        }

        // Text
        if(FileUtils.isResourceExists(this, "myOpenrecTextColor", "color")) {
            int rid = FileUtils.getResourceId(this, "myOpenrecTextColor", "color");

            TextView agreement_text = (TextView) findViewById(R.id.agreement_title_text);
            agreement_text.setTextColor(getResources().getColor(rid));

            TextView yes_text = (TextView) findViewById(R.id.agreement_yes);

            ColorStateList textStateList = new ColorStateList(
                    new int[][] { new int[] { android.R.attr.state_enabled }, new int[] { -android.R.attr.state_enabled } },
                    new int[] { getResources().getColor(rid), Color.parseColor("#80ffffff") });
            yes_text.setTextColor(textStateList);
        }

        // Cancel button
        if(FileUtils.isResourceExists(this, "my_openrec_terms_cancel", "drawable")) {
            ImageView agreement_no = (ImageView) findViewById(R.id.agreement_no);
            agreement_no.setImageDrawable(
                    getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_terms_cancel", "drawable")));
            agreement_no.setScaleX(1.5f);
            agreement_no.setScaleY(1.5f);
        }
    }

    /**
     * Re-disables accept as well, so a button enabled by an earlier page does not stay enabled
     * over the error page.
     */
    private void loadNotFoundPage() {
        mWebView.loadUrl(NOT_FOUND_PAGE);
        findViewById(R.id.agreement_yes).setEnabled(false);
    }

    private class AgreementWebViewClient extends WebViewClient {
        private LoginUserInfo mInfo;
        /**
         * Example: a failed policy load sets this flag and shows the 404 page, onPageFinished for
         * the failed address then skips enabling, and only the start of a later non-404 load
         * clears it.
         */
        private boolean mLoadFailed = false;

        public AgreementWebViewClient(LoginUserInfo info) {
            mInfo = info;
        }

        public void setLoginUserInfo(LoginUserInfo info) {
            mInfo = info;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A page other than the 404 page starts without the last load's failure.
            if (!url.startsWith(NOT_FOUND_PAGE)) {
                mLoadFailed = false;
            }
            // The base class receives the address rewritten by cancelNotFoundPage, while the flag
            // check above uses the real address.
            super.onPageStarted(view, cancelNotFoundPage(mInfo, url), favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mLoadFailed = true;

            // エラーの場合、404ページを表示
            loadNotFoundPage();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean st;
            // Returning true consumes the link, so the web view never tries to open the reload
            // address itself.
            if (url.startsWith(RELOAD_PAGE)) {
                webViewPrepare();
                st = true;
            } else {
                st = super.shouldOverrideUrlLoading(view, url);
            }
            return st;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // 404ページ以外の読み込みが完了した場合は「同意する」を有効化 (a failed load also
            // reports finished, with its own address)
            if (!url.startsWith(NOT_FOUND_PAGE) && !mLoadFailed) {
                findViewById(R.id.agreement_yes).setEnabled(true);
            }
        }
    }

    // url読み込みとログイン状態のチェック (an AsyncTask runs once: each load makes its own)
    private AsyncTask<Void, Void, LoginUserInfo> newLoadUrlAndGetLoginUserInfoTask() {
        return new AsyncTask<Void, Void, LoginUserInfo>() {
        @Override
        protected LoginUserInfo doInBackground(Void... params) {
            // Any exception leaves info null, which onPostExecute turns into the 404 page.
            LoginUserInfo info = null;

            try {
                info = LoginUserInfo.getInstanceAndLoad(getApplicationContext(), mIsPrivateMode);
            } catch (Exception e) {}

            return info;
        }

        @Override
        protected void onPostExecute(LoginUserInfo info) {
            // The client is attached only here so that it starts with this load's info; later
            // loads just replace that info.
            if (mWebViewClient == null) {
                mWebViewClient = new AgreementWebViewClient(info);
                mWebView.setWebViewClient(mWebViewClient);
            } else {
                mWebViewClient.setLoginUserInfo(info);
            }

            if (info != null && RequestUtils.netWorkCheck(AgreementActivity.this) ) {
                if (!mIsNicoAgree) {
                    // The site's policy is requested with the app's extra headers, copied from
                    // Header objects into the map that loadUrl expects; the Niconico rules get no
                    // extra headers.
                    final Header[] header = RequestUtils.getAdditionalHeader(getApplicationContext());
                    final Map<String, String> headers = new HashMap<>();
                    for (Header aHeader : header) {
                        headers.put(aHeader.getName(), aHeader.getValue());
                    }
                    mWebView.loadUrl(getString(R.string.api_host) + "policy_view", headers);
                } else {
                    mWebView.loadUrl(getString(R.string.nico_rule_url));
                }

            } else {
                loadNotFoundPage();
            }
        }
    };
    }

    /**
     * Returns NOT_FOUND_PAGE when the network check fails, when url already is that page, or when
     * info is non-null; url comes back unchanged only with a network, a null info and any other
     * address.
     */
    private String cancelNotFoundPage(LoginUserInfo info, String url) {
        String st = url;

        if(!RequestUtils.netWorkCheck(AgreementActivity.this) || url.equals(NOT_FOUND_PAGE)){
            st = NOT_FOUND_PAGE;
        } else if (info != null) {
            st = NOT_FOUND_PAGE;
        }
        return st;
    }

    /**
     * Exceptions thrown while starting the task are only logged, and the page stays as it was.
     */
    private void webViewPrepare() {
        try {
            newLoadUrlAndGetLoginUserInfoTask().execute();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "catch exception", e);
        }
    }

}
