/*
 * Hosts two WebView tabs, a personal page and a movie list, both served from the api_host string
 * resource. Callers enter through the static showHomeView methods, which store launch settings in
 * RequestUtils and pass a conditions filter and a private flag as extras. onCreate wires the
 * header buttons. It then prepares the WebViews at once if the stored agreement flag is set, or
 * after AgreementActivity returns RESULT_OK. webviewPrepare loads login info in the background and
 * then loads the first tab, and links with the custom schema are intercepted to open video, icon
 * and reload actions. mPageLoading and the two loaded flags coordinate tab switching with page
 * loads.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.model.MovieDetail;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.CustomUncaughtExceptionHandler;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HomeActivity extends Activity {

    private static final String TAG = "HomeActivity";

    /**
     * Prefix of links that open TabWebViewActivity with a MovieDetail built from the whole link.
     */
    private static final String SHOWVIDEO = "schema://show_url";

    /**
     * Prefix of links whose decoded "url" query parameter is handed to TabWebViewActivity.
     */
    private static final String ONESTREAM = "schema://one_stream";

    /**
     * Matched with equals, not startsWith, so this link opens ChangeProfileIconActivity only when
     * it has no query or suffix.
     */
    private static final String CHANGEICON = "schema://user-setting";

    /**
     * Links starting with this asset path are not loaded; they trigger the refresh button's
     * handler instead.
     */
    private static final String RELOADPAGE = "file:///android_asset/reloadPage";

    private static final String SCHEMA = "schema://";

    /**
     * Links with this prefix leave the WebView and go to an external ACTION_VIEW intent.
     */
    private static final String YOUTUBE_URL_START_WITH = "https://www.youtube.com/watch";

    /**
     * Request codes are routed in onActivityResult; each code selects one result handler.
     */
    private static final int REQUEST_CODE_TAB_WEB_ACTIVITY = 1;

    private static final int REQUEST_CODE_AGREEMENT_ACTIVITY = 2;

    /**
     * Extra key for the filter string; a non-null value switches the screen into filtered mode.
     */
    private static final String ARG_CONDITIONS = "conditions";

    /**
     * Local asset loaded when the network check fails, on load errors, when login info is missing,
     * or when the filtered POST fails. It is also the failure marker returned by the background
     * HTTP task.
     */
    private static final String NOTFOUNDPAGE = "file:///android_asset/openrec_404.html";

    private static final int REQUEST_CODE_CHANGE_PROFILE_ICON_ACTIVITY = 100;
    private static final String ARG_PRIVATE_MODE = "private";

    /**
     * Both URLs stay empty until webviewPrepare's onPostExecute builds them from api_host.
     */
    private String mMyPage = "";
    private String mMoviePage = "";

    private WebView mWebViewMyPage;
    private WebView mWebViewMoviePage;
    /**
     * Filter conditions from the launch extras; mFiltered is true exactly when this is non-null.
     */
    private String mFilter;

    private boolean mFiltered = false;
    private LoadingFragment mLoadingFragment;
    /**
     * Run in the personal page after an icon upload to call the page's own update function.
     */
    private final String CHANGEICONSCRIPT = "javascript:phone_update_callback();";
    /**
     * Lazy-load flags: a tab loads on its first selection only, and later selections just toggle
     * visibility.
     */
    private boolean mMyPageLoaded = false;
    private boolean mMoviePageLoaded = false;
    private Button mMypageButton;
    private Button mMovieButton;
    private ImageView mRefreshButton;
    private ImageView mBackButton;
    private MovieDetail mMovieDetail;
    /**
     * Set true before the first page load and by the personal tab's first load, then cleared by
     * any onPageFinished; while true, tab button clicks return early.
     */
    private Boolean mPageLoading = false;
    /**
     * Guards against opening several video screens from repeated taps; cleared on launch and reset
     * in onResume.
     */
    private Boolean mVideoSelected = true;
    private boolean mIsPrivateMode = false;
    /**
     * Cache of decoded header icons keyed by resource name; entries are recycled and cleared in
     * onDestroy.
     */
    private HashMap<String, Bitmap> mLoadedBitmap = new HashMap<String, Bitmap>();

    /** このクラスのインスタンスを生成し、Activityを表示します。
     * @param context コールバックを受け取る側のActivityのContext
     * @param argument openREC側に渡すBundle
     * @deprecated {@link #showHomeView(android.app.Activity, android.os.Bundle)} を使用
     */
    @Deprecated
    public static void showHomeView(@NonNull Context context, @NonNull Bundle argument) {
        // The cast throws ClassCastException when the context is not an Activity.
        showHomeView((Activity)context, argument);
    }
    
    
    /** This method shows the HomeActivity
     * @param activity origin Activity
     * @param argument to send to HomeActivity
     */
    public static void showHomeView(@NonNull Activity activity, @NonNull Bundle argument) {
        // save current rotation
        ActivityRotationUtil.saveRotationInfo(activity);

        // Installs CustomUncaughtExceptionHandler as the process-wide default for threads that
        // have no handler of their own.
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler());

        // Launch values are stored through RequestUtils before the activity starts; a missing
        // "level" is stored as -1.
        RequestUtils.setAppKey(activity, argument.getString("dev_key"));
        RequestUtils.setPrefNickname(argument.getString("nickname"), activity);
        RequestUtils.setPrefLevel(argument.getInt("level", -1), activity);
        RequestUtils.setPrefPlayerId(argument.getString("player_id"), activity);

        // Null when absent, which leaves the new activity in unfiltered mode.
        String conditions = argument.getString("conditions", null);
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra(ARG_CONDITIONS, conditions);
        intent.putExtra(ARG_PRIVATE_MODE, argument.getBoolean("private", false));
        activity.startActivity(intent);
    }

    /** This method shows the HomeActivity
     * @param context origin context
     * @param privateMode whether to open in private mode
     */
    public static void showHomeViewInternal(Context context, boolean privateMode) {
        // Unlike showHomeView, this stores no keys or conditions and passes only the private flag,
        // so the screen always opens unfiltered.
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler());

        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(ARG_PRIVATE_MODE, privateMode);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        // Re-enables video link handling once the user comes back from the video screen.
        mVideoSelected = true;
        super.onResume();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any event with the back key code, whatever its action, notifies RequestUtils and
        // finishes. The event is still passed on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            RequestUtils.uiHidden();
            finish();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.LOGD(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // When setRotation reports true, the rest of setup is skipped, so no layout, buttons or
        // WebViews are created in this pass.
        if (ActivityRotationUtil.setRotation(this)) {
            return;
        }
        // Without extras the defaults stay in place: unfiltered and not private.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            mFilter = args.getString(ARG_CONDITIONS, null);
            mFiltered = mFilter != null;
            mIsPrivateMode = args.getBoolean(ARG_PRIVATE_MODE, false);
        }
        setContentView(R.layout.activity_home);
        RequestUtils.prepare(this);

        mBackButton = (ImageView) findViewById(R.id.header_return_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestUtils.uiHidden();
                finish();
            }
        });

        mMypageButton = (Button) findViewById(R.id.mypage_button);
        mMypageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores tab switches while a page load started by webviewPrepare or by this tab
                // is still in progress.
                synchronized (mPageLoading) {
                    if(mPageLoading){
                        return;
                    }
                }

                // マイページタブ選択後はソフトキーボードの表示を解除する
                try {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                    // Don't care for exception
                }

                // The selected state drives the tab icon's StateListDrawable and tells the refresh
                // button which tab to reload.
                mMypageButton.setSelected(true);
                mMovieButton.setSelected(false);
                mWebViewMyPage.setVisibility(View.VISIBLE);
                mWebViewMoviePage.setVisibility(View.GONE);
                // Only the first visit loads the page, and it sets mPageLoading so further tab
                // taps are ignored until onPageFinished.
                if (!mMyPageLoaded) {
                    synchronized (mPageLoading) {
                        mPageLoading = true;
                    }
                    mMyPageLoaded = true;
                    // Offline shows the error asset, but the tab is still marked loaded, so only
                    // the refresh button will retry.
                    if (RequestUtils.netWorkCheck(HomeActivity.this)) {
                        mWebViewMyPage.loadUrl(mMyPage);
                    } else {
                        mWebViewMyPage.loadUrl(NOTFOUNDPAGE);
                    }
                }
            }
        });

        mMovieButton = (Button) findViewById(R.id.movie_button);
        mMovieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (mPageLoading) {
                    if(mPageLoading){
                        return;
                    }
                }

                // ムービーページタブ選択後はソフトキーボードの表示を解除する
                try {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                    // Don't care for exception
                }

                mMovieButton.setSelected(true);
                mMypageButton.setSelected(false);
                mWebViewMoviePage.setVisibility(View.VISIBLE);
                mWebViewMyPage.setVisibility(View.GONE);
                // The first selection of the movie tab loads it; later selections keep the
                // existing page.
                if (!mMoviePageLoaded) {
                    mMoviePageLoaded = true;
                    if (RequestUtils.netWorkCheck(HomeActivity.this)) {
                        // Filtered mode POSTs the conditions as the form field "conditions", as the first load does.
                        if (mFiltered) {
                            // The filter is percent-encoded into a form body, e.g. "a b&c" becomes
                            // "conditions=a%20b%26c"; the result is plain ASCII, so getBytes
                            // yields the same bytes under any default charset.
                            mWebViewMoviePage.postUrl(mMoviePage, ("conditions=" + Uri.encode(mFilter)).getBytes());
                        } else {
                            mWebViewMoviePage.loadUrl(mMoviePage);
                        }
                    } else {
                        mWebViewMoviePage.loadUrl(NOTFOUNDPAGE);
                    }
                }
            }
        });

        mRefreshButton = (ImageView) findViewById(R.id.header_reload_button);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ページ読み込み時はソフトキーボードの表示を解除する
                try {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                    // Don't care for exception
                }

                // Refresh reloads whichever tab is selected, ignores mPageLoading, and marks that
                // tab loaded. Unlike webviewPrepare's first load, this loadUrl sends no additional
                // headers.
                if (mMypageButton.isSelected()) {
                    mMyPageLoaded = true;
                    if (RequestUtils.netWorkCheck(HomeActivity.this)) {
                        mWebViewMyPage.loadUrl(mMyPage);
                    } else {
                        mWebViewMyPage.loadUrl(NOTFOUNDPAGE);
                    }
                } else {
                    mMoviePageLoaded = true;
                    if (RequestUtils.netWorkCheck(HomeActivity.this)) {
                        if (mFiltered) {
                            // A filtered refresh POSTs through the WebView itself rather than
                            // through the HttpClient path used on the first load.
                            mWebViewMoviePage.postUrl(mMoviePage, ("conditions=" + Uri.encode(mFilter)).getBytes());
                        } else {
                            mWebViewMoviePage.loadUrl(mMoviePage);
                        }
                    } else {
                        mWebViewMoviePage.loadUrl(NOTFOUNDPAGE);
                    }
                }
            }
        });

        // One fragment instance is shared by showLoading and hideLoading for the activity's
        // lifetime.
        mLoadingFragment = new LoadingFragment();

        // If the agreement flag is unset, the WebViews are prepared only after AgreementActivity
        // returns RESULT_OK.
        SharedPreferences pref = getSharedPreferences("db_openrec", Activity.MODE_PRIVATE);
        boolean agreement = pref.getBoolean("agreement", false);
        if (agreement) {
            webviewPrepare();
        } else {
            Intent intent = AgreementActivity.createIntent(this, getRequestedOrientation(), false, mIsPrivateMode);
            startActivityForResult(intent, REQUEST_CODE_AGREEMENT_ACTIVITY);
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
        // Runs in both branches, so the header styling applies even while the agreement screen is
        // pending.
        applyPalette();
    }

    /**
     * Each header override applies only when an optional resource with that name exists, looked up
     * by name through FileUtils; otherwise the layout's defaults remain. tabBgColor falls back to
     * base_gray and is used as the tab button background.
     */
    private void applyPalette() {
        //ヘッダー部分の色
        int tabBgColor = getResources().getColor(R.color.base_gray);
        if (FileUtils.isResourceExists(this, "myOpenrecBackgroundColor", "color")) {
            findViewById(R.id.headertop).setBackgroundColor(getResources().getColor(FileUtils.getResourceId(this, "myOpenrecBackgroundColor", "color")));
            tabBgColor = getResources().getColor(FileUtils.getResourceId(this, "myOpenrecBackgroundColor", "color"));
            findViewById(R.id.header_tab).setBackgroundColor(tabBgColor);
        }
        
        if (FileUtils.isResourceExists(this, "my_openrec_globalheader_return", "drawable")) {
            ImageView header_return_button = ((ImageView)findViewById(R.id.header_return_button));
            header_return_button.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_globalheader_return", "drawable")));

            ViewGroup.LayoutParams lp = header_return_button.getLayoutParams();

            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            // dp values convert by display density, e.g. density 2.0 gives 90 by 300 px; the casts
            // truncate any fraction.
            float dpInPx_h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, dm);
            float dpInPx_w = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, dm);

            lp.height = (int) dpInPx_h;
            lp.width = (int) dpInPx_w;
        }

        if (FileUtils.isResourceExists(this, "my_openrec_globalheader_reload", "drawable")) {
            ImageView header_reload_button = ((ImageView)findViewById(R.id.header_reload_button));
            header_reload_button.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(this, "my_openrec_globalheader_reload", "drawable")));

            ViewGroup.LayoutParams lp = header_reload_button.getLayoutParams();

            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            // Square 45dp reload button, e.g. 135 px at density 3.0.
            float dpInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, dm);

            lp.height = (int) dpInPx;
            lp.width = (int) dpInPx;
        }

        getResources().getDisplayMetrics();

        //マイページボタンの色等
        if (FileUtils.isResourceExists(this, "my_openrec_globalheader_mypage_off", "drawable")) {
            Button mypage_button = ((Button)findViewById(R.id.mypage_button));
            // The parent's layout height is the target pixel height passed to getResourceBitmap
            // for both icon states.
            int btnHeight = ((View)mypage_button.getParent()).getLayoutParams().height;
            Bitmap on_icon = getResourceBitmap("my_openrec_globalheader_mypage_on", btnHeight);
            Bitmap off_icon = getResourceBitmap("my_openrec_globalheader_mypage_off", btnHeight);
            BitmapDrawable on_bitmapDrawable = new BitmapDrawable(getResources(),on_icon);
            BitmapDrawable off_bitmapDrawable = new BitmapDrawable(getResources(),off_icon);
            StateListDrawable stateListDrawable = new StateListDrawable();
            // StateListDrawable uses the first matching entry, so the selected icon wins. A button
            // that is pressed but not selected matches neither entry.
            stateListDrawable.addState(new int[]{ android.R.attr.state_selected }, on_bitmapDrawable);
            stateListDrawable.addState(new int[]{ -android.R.attr.state_selected, -android.R.attr.state_pressed}, off_bitmapDrawable);
            mypage_button.setBackgroundColor(tabBgColor);
            // Text is cleared so the top compound icon alone represents the tab.
            mypage_button.setText("");
            mypage_button.setCompoundDrawablesWithIntrinsicBounds(null, stateListDrawable, null, null);
        }

        //動画一覧ボタンの色等
        if (FileUtils.isResourceExists(this, "my_openrec_globalheader_videolist_off", "drawable")) {
            Button movie_button = ((Button)findViewById(R.id.movie_button));
            int btnHeight = ((View)movie_button.getParent()).getLayoutParams().height;
            Bitmap on_icon = getResourceBitmap("my_openrec_globalheader_videolist_on", btnHeight);
            Bitmap off_icon = getResourceBitmap("my_openrec_globalheader_videolist_off", btnHeight);
            BitmapDrawable on_bitmapDrawable = new BitmapDrawable(getResources(),on_icon);
            BitmapDrawable off_bitmapDrawable = new BitmapDrawable(getResources(),off_icon);
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{ android.R.attr.state_selected }, on_bitmapDrawable);
            stateListDrawable.addState(new int[]{ -android.R.attr.state_selected, -android.R.attr.state_pressed}, off_bitmapDrawable);
            movie_button.setBackgroundColor(tabBgColor);
            movie_button.setText("");
            movie_button.setCompoundDrawablesWithIntrinsicBounds(null, stateListDrawable, null, null);
        }

    }

    /**
     * Returns a cached bitmap unless it was recycled; otherwise it decodes the named drawable and
     * rescales it by changing its density rather than its pixels. just_height must be non-zero.
     */
    private Bitmap getResourceBitmap(String res, int just_height){
        Bitmap bitmap = null;

        if(mLoadedBitmap.containsKey(res)){
            bitmap = mLoadedBitmap.get(res);
            if (!bitmap.isRecycled()) {
                return bitmap;
            }
        }

        int resId = FileUtils.getResourceId(this, res, "drawable");
        bitmap = BitmapFactory.decodeResource(getResources(), resId);
        int bmp_height = bitmap.getHeight();
        // Drawn height = pixel height × target density / bitmap density. E.g. height 120, density
        // 480, just_height 90 gives density 480×120/90 = 640, so a 480 dpi screen draws it at
        // 120×480/640 = 90 px. Multiplying first avoids losing precision to integer division.
        int density = bitmap.getDensity()*bmp_height/just_height;
        bitmap.setDensity(density);
        // Replaces any recycled entry under the same key.
        mLoadedBitmap.put(res,bitmap);
        return bitmap;
    }

    /**
     * Recycles every cached bitmap not yet recycled, then empties the map. It runs in onDestroy,
     * so drawables built from these bitmaps must not be drawn afterwards.
     */
    private void removeAllResourceBitmap(){
        Object[] keys = mLoadedBitmap.keySet().toArray();
        for(Object key:keys){
            Bitmap bitmap = mLoadedBitmap.get(key);
            if(!bitmap.isRecycled()){
                bitmap.recycle();
            }
        }
        mLoadedBitmap.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // checkPlayVideoResult has an empty body, so returning from the video screen only triggers
        // what onResume does.
        switch (requestCode) {
            case REQUEST_CODE_TAB_WEB_ACTIVITY:
                checkPlayVideoResult();
                break;
            case REQUEST_CODE_CHANGE_PROFILE_ICON_ACTIVITY:
                checkChangeProfileIconResult(resultCode, data);
                break;
            case REQUEST_CODE_AGREEMENT_ACTIVITY:
                // Any result other than RESULT_OK, including backing out, closes this screen too.
                if (resultCode == RESULT_OK) {
                    webviewPrepare();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * On RESULT_OK the "data" extra is read as an image file path and passed to changeIcon; a
     * missing extra only shows a toast.
     */
    private void checkChangeProfileIconResult(int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {

            String file_name = data.getStringExtra("data");
            if (file_name == null) {
                Toast.makeText(this, "RESULT_OK but data null", Toast.LENGTH_LONG).show();
            } else {
                changeIcon(file_name);
            }

        }
    }

    private void checkPlayVideoResult() {
    }
    /**
     * Every finish, including those from the back key and the header button, plays the close
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    protected void onDestroy() {
        LogUtils.LOGD(TAG, "onDestroy");
        // The WebViews are destroyed and their fields nulled, so the pending callbacks in
        // loadFilteredMovieWithHeaders and updateIconFile see null and skip their work.
        super.onDestroy();
        destroyWebView(mWebViewMyPage);
        mWebViewMyPage = null;
        destroyWebView(mWebViewMoviePage);
        mWebViewMoviePage = null;
        removeAllResourceBitmap();
        RequestUtils.uiHidden();

    }

    /**
     * Tolerates null because the WebView fields are assigned only in webviewPrepare's
     * onPostExecute, which may never have run.
     */
    private void destroyWebView(WebView webView) {
        if (webView != null) {
            // Loading stops and the clients are detached before destroy, so no further page
            // callbacks reach this activity.
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            unregisterForContextMenu(webView);
            webView.destroy();
        }
    }

    /**
     * Loads LoginUserInfo off the UI thread, then builds URLs, sets up both WebViews and starts
     * the first load in onPostExecute on the UI thread.
     */
    private void webviewPrepare() {
        try {
            AsyncTask<Void, Void, LoginUserInfo> asyncTask = new AsyncTask<Void, Void, LoginUserInfo>() {
                @Override
                protected LoginUserInfo doInBackground(Void... params) {
                    LogUtils.LOGD(TAG, "webviewPrepare doInBackground");

                    LoginUserInfo lInfo = null;
                    try {
                        // A RuntimeException while loading leaves lInfo null, which onPostExecute
                        // turns into the error page.
                        lInfo = LoginUserInfo.getInstanceAndLoad(getApplicationContext(), mIsPrivateMode);
                    } catch (RuntimeException e) {
                    }
                    return lInfo;
                }

                @Override
                protected void onPostExecute(LoginUserInfo loginUserInfo) {
                    LogUtils.LOGD(TAG, "webviewPrepare onPostExecute");

                    mWebViewMyPage = (WebView) findViewById(R.id.web_view_my_page);
                    mWebViewMoviePage = (WebView) findViewById(R.id.web_view_movie_page);

                    // The path is appended to api_host with no separator added.
                    mMyPage = getString(R.string.api_host);
                    mMyPage += "community/ver2_7/mypage";
                    // Filtered mode uses the customized movies endpoint; otherwise the movie tab
                    // uses the regular list.
                    if (mFiltered) {
                        mMoviePage = getString(R.string.api_host);
                        mMoviePage += "community/customized_movies";
                    } else {
                        mMoviePage = getString(R.string.api_host);
                        mMoviePage += "community/ver2_7/playmovie";
                    }

                    // The initial tab is the movie tab in filtered mode and the personal page
                    // otherwise; the other tab stays hidden and unloaded.
                    mMypageButton.setSelected(!mFiltered);
                    mMovieButton.setSelected(mFiltered);
                    // Reset here so the hidden tab loads lazily on its first click.
                    mMyPageLoaded = false;
                    mMoviePageLoaded = false;

                    initializeWebView(mWebViewMyPage, mFiltered ? View.GONE : View.VISIBLE);
                    initializeWebView(mWebViewMoviePage, mFiltered ? View.VISIBLE : View.GONE);

                    if (loginUserInfo != null) {
                        LogUtils.LOGD(TAG, "webviewPrepare loginUserInfo!=null");

                        // Blocks tab switching until the first page, or the error page, reports
                        // onPageFinished.
                        synchronized (mPageLoading) {
                            mPageLoading = true;
                        }

                        if (mFiltered) {
                            mMoviePageLoaded = true;
                            // The filtered first load goes through HttpClient so that RequestUtils
                            // headers and cookies go with the POST; WebView.postUrl takes no
                            // headers.
                            loadFilteredMovieWithHeaders();
                        } else {
                            mMyPageLoaded = true;
                            // The unfiltered first load passes the RequestUtils headers as a map.
                            mWebViewMyPage.loadUrl(mMyPage, makeAdditionalHeaders());
                        }
                    } else {
                        LogUtils.LOGD(TAG, "webviewPrepare loginUserInfo==null");

                        synchronized (mPageLoading) {
                            mPageLoading = true;
                        }

                        if (mFiltered) {
                            mMoviePageLoaded = true;
                            // Without login info the first tab shows the error asset; its
                            // onPageFinished still clears mPageLoading.
                            mWebViewMoviePage.loadUrl(NOTFOUNDPAGE);
                        } else {
                            mMyPageLoaded = true;
                            mWebViewMyPage.loadUrl(NOTFOUNDPAGE);
                        }
                    }

                    // Called after the first load is started, and matched by uiHidden on back,
                    // header return and onDestroy.
                    RequestUtils.uiShown();
                }

                // Both WebViews get the same client setup; the clients share this activity's flags
                // and buttons.
                private void initializeWebView(WebView webView, int visibility) {
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                            // Runs for every page start in either WebView, including the error
                            // asset.
                            showLoading();
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            // A finished page in either WebView hides the spinner and clears
                            // mPageLoading.
                            hideLoading();

                            synchronized (mPageLoading) {
                                mPageLoading = false;
                            }

                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            super.onReceivedError(view, errorCode, description, failingUrl);
                            LogUtils.LOGD("WEBVIEW:onReceivedError", "errorCode:" + errorCode);
                            //-10 is the unsupported scheme error code
                            if (errorCode != -10) {
                                // The error page goes into the currently selected tab's WebView,
                                // which is then marked loaded.
                                if (mMypageButton.isSelected()) {
                                    mMyPageLoaded = true;
                                    mWebViewMyPage.loadUrl(NOTFOUNDPAGE);
                                } else {
                                    mMoviePageLoaded = true;
                                    mWebViewMoviePage.loadUrl(NOTFOUNDPAGE);
                                }
                            }
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            LogUtils.LOGD("WEBVIEW:url changed", url);
                            if (url.equals(CHANGEICON)) {
                                ChangeProfileIconActivity.startActivity(HomeActivity.this, REQUEST_CODE_CHANGE_PROFILE_ICON_ACTIVITY);
                                return true;
                            } else if (url.startsWith(SHOWVIDEO)) {
                                // ignore repeated taps until the screen is resumed
                                if (mVideoSelected) {
                                    mVideoSelected = false;
                                    // A MovieDetail is built from the full link text.
                                    TabWebViewActivity.startTabWebActivity(new MovieDetail(url), HomeActivity.this, REQUEST_CODE_TAB_WEB_ACTIVITY);
                                }
                                return true;
                            } else if (url.startsWith(RELOADPAGE)) {
                                // callOnClick runs the refresh handler at once, reloading the
                                // selected tab.
                                mRefreshButton.callOnClick();
                                return true;
                            } else if (url.startsWith(ONESTREAM)) {
                                // ignore repeated taps until the screen is resumed
                                if (mVideoSelected) {
                                    mVideoSelected = false;
                                    // The "url" parameter is decoded by MovieDetail before being
                                    // handed to the video screen.
                                    TabWebViewActivity.startTabWebActivity(MovieDetail.getDecodedStringParam(Uri.parse(url), "url"), HomeActivity.this, REQUEST_CODE_TAB_WEB_ACTIVITY);
                                }
                                return true;
                            } else if (url.startsWith(YOUTUBE_URL_START_WITH)) {
                                // A failure to start the viewer, such as no matching app, is
                                // printed; the link is consumed either way.
                                try {
                                    Uri uri = Uri.parse(url);
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(uri);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return true;
                            } else if (url.startsWith(SCHEMA)) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });

                    webView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                            return super.onJsAlert(view, url, message, result);
                        }
                    });

                    // JavaScript must stay enabled for the pages and for the javascript: callback
                    // run after an icon upload.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    webView.getSettings().setBuiltInZoomControls(false);
                    webView.setVisibility(visibility);
                }
            };
            asyncTask.execute();

        } catch (Exception e) {
            LogUtils.LOGE(TAG, "catch exception", e);
        }
    }

    /**
     * The fragment is added only if not yet added, so repeated onPageStarted calls don't stack
     * copies. commitAllowingStateLoss avoids an exception after the state has been saved.
     */
    private void showLoading() {
        mLoadingFragment.setCurrentMode(LoadingFragment.Mode.WEB_LOAD);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (!mLoadingFragment.isAdded()) {
            ft.add(R.id.webview_loading, mLoadingFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Removes the spinner on every page finish; commitAllowingStateLoss keeps a late callback from
     * throwing.
     */
    private void hideLoading() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(mLoadingFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Builds the POST on the UI thread and sends it in the background, with the WebView's cookies
     * and the RequestUtils headers. The response HTML is then rendered into the movie WebView.
     */
    private void loadFilteredMovieWithHeaders() {
        final HttpPost httpPost = new HttpPost(mMoviePage);

        HttpParams httpParams = new BasicHttpParams();
        httpPost.setParams(httpParams);

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            // UTF-8 form encoding writes spaces as "+", e.g. "a b" becomes "conditions=a+b",
            // unlike the %20 of the WebView postUrl path.
            nameValuePairs.add(new BasicNameValuePair("conditions", mFilter));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mWebViewMoviePage.loadUrl(NOTFOUNDPAGE);
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                final DefaultHttpClient httpClient = new DefaultHttpClient();
                // Starts as the failure marker, so an IOException leads to the error page.
                String result = NOTFOUNDPAGE;

                final CookieManager cookieManager = CookieManager.getInstance();
                final CookieStore cookieStore = httpClient.getCookieStore();

                String cookiestring = cookieManager.getCookie(getString(R.string.api_host));
                if (cookiestring != null) {
                    // Each "name=value" pair is split at the first "=". A cookie without "=" gets
                    // an empty value, and the leading space after ";" is trimmed from the name.
                    String [] Cookies = cookiestring.split(";");
                    // E.g. "sid=abc; tok=a=b" yields cookies sid="abc" and tok="a=b", each scoped
                    // to api_cookie_domain with path "/".
                    for (String cookie : Cookies) {
                        String [] substrings = cookie.split("=", 2);
                        String key = substrings[0].trim();
                        String value = substrings.length > 1 ? substrings[1] : "";
                        BasicClientCookie cookie_for_client_cookie = new BasicClientCookie(key, value);
                        cookie_for_client_cookie.setDomain(getString(R.string.api_cookie_domain));
                        cookie_for_client_cookie.setPath("/");
                        cookieStore.addCookie(cookie_for_client_cookie);
                    }
                }
                // setHeaders replaces any headers already on the request with the RequestUtils
                // set.
                httpPost.setHeaders(RequestUtils.getAdditionalHeader(HomeActivity.this));
                try {
                    result = httpClient.execute(httpPost, new ResponseHandler<String>() {
                        @Override
                        public String handleResponse(HttpResponse response) throws IOException {
                            // Only status 200 counts as success; any other status returns the
                            // failure marker and skips copying cookies back.
                            int status = response.getStatusLine().getStatusCode();

                            String result;
                            switch (status) {
                                case HttpStatus.SC_OK:
                                    // Every cookie in the client store, both those copied in and
                                    // those set by the response, is written back to the WebView
                                    // for api_host. Only name=value is passed on, so attributes
                                    // such as path or expiry are not carried.
                                    List<Cookie> cookies = httpClient.getCookieStore().getCookies();
                                    CookieManager cookieManager = CookieManager.getInstance();
                                    for (Cookie cookie : cookies) {
                                        String cookieString = cookie.getName() + "=" + cookie.getValue();
                                        cookieManager.setCookie(getString(R.string.api_host), cookieString);

                                        // Android 5 以降はCookieSyncManagerのsync()は不要
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                            CookieSyncManager.getInstance().sync();
                                        }
                                    }

                                    // The body is decoded as UTF-8 regardless of the charset the
                                    // response declares.
                                    result = EntityUtils.toString(response.getEntity(), "UTF-8");
                                    break;
                                default:
                                    result = NOTFOUNDPAGE;
                            }

                            return result;
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block shuts the connection manager down whether or not execute
                    // threw.
                    httpClient.getConnectionManager().shutdown();
                }

                return result;
            }

            @Override
            protected void onPostExecute(String data) {
                // The activity was destroyed while the request ran, so the result is dropped.
                if (mWebViewMoviePage == null) {
                    return;
                }
                // A null or failure-marker result loads the error asset instead of rendering the
                // marker string.
                if (data == null || data.equals(NOTFOUNDPAGE)) {
                    mWebViewMoviePage.loadUrl(NOTFOUNDPAGE);
                } else {
                    // The movie page URL is the base, so relative links in the returned HTML
                    // resolve against it.
                    mWebViewMoviePage.loadDataWithBaseURL(mMoviePage, data, "text/html", "UTF-8", null);
                }
            }
        }.execute();

    }

    /**
     * Converts the RequestUtils header array into the map form WebView.loadUrl accepts; for a
     * repeated header name the last value wins.
     */
    private Map<String, String> makeAdditionalHeaders() {
        Header[] headers = RequestUtils.getAdditionalHeader(getApplicationContext());
        Map<String, String> result = new HashMap<>();
        for (Header header : headers) {
            result.put(header.getName(), header.getValue());
        }
        return result;
    }

    /**
     * Turns the chosen image file into Base64 JPEG text and uploads it.
     */
    private void changeIcon(String file) {
        LogUtils.LOGD(TAG, "changeIcon");
        updateIconFile(encodeTobase64(file));
    }

    /**
     * Decodes the file and re-encodes it as JPEG at quality 100 on the caller's thread, the UI
     * thread when reached from onActivityResult. Base64.DEFAULT inserts line breaks every 76
     * characters.
     */
    public String encodeTobase64(String image) {
        Bitmap immagex = BitmapFactory.decodeFile(image);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        immagex.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
        return imageEncoded;
    }

    /**
     * The value passed in is the Base64 text built by changeIcon. After the upload, onPostExecute
     * asks the personal page to refresh its icon.
     */
    private void updateIconFile(final String iconPath) {

        try {
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    LogUtils.LOGD(TAG, "updateIconFile:doInBackground");
                    try {
                        // A NetworkException is only printed, so onPostExecute still runs the page
                        // callback even when the upload failed.
                        RequestUtils.updateUserIcon(getApplicationContext(), iconPath);
                    } catch (RequestUtils.NetworkException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    LogUtils.LOGD(TAG, "updateIconFile:onPostExecute");
                    if (mWebViewMyPage != null) {
                        // A javascript: URL runs the page's callback in place without navigating
                        // away.
                        mWebViewMyPage.loadUrl(CHANGEICONSCRIPT);
                    }
                }
            };

            asyncTask.execute();

        } catch (Exception e) {
            LogUtils.LOGE(TAG, "catch exception", e);
        }
    }
}
