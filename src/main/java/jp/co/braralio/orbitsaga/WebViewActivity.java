/*
 * Shows the page at the launching intent's "URL" extra in a web view sized to 90% of the screen,
 * with JavaScript on and every followed link kept inside the view. A link with the "orbit" scheme
 * instead ends the activity with result code RESULT_HOST_REQUESTED and the full link in a "host"
 * extra, which the caller reads in onActivityResult.
 */
package jp.co.braralio.orbitsaga;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity {

    public static final String TAG = "WebViewActivity-Java";
    /**
     * Result code the caller compares against to know an orbit link was chosen rather than the
     * page being closed.
     */
    public static final int RESULT_HOST_REQUESTED = 9010;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        String url = intent.getStringExtra("URL");
        setContentView(R.layout.webview);

        WebView mWebView = (WebView) findViewById(R.id.mybrowser);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.setWebViewClient(new RedirectFixer(this));
        mWebView.loadUrl(url);

        //set window size (90% of screen)
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For a 1920 by 1080 pixel display this gives 1728 by 972; the int cast drops any
        // fraction.
        int height = (int) (metrics.heightPixels * 0.9);
        int width = (int) (metrics.widthPixels * 0.9);
        Log.d(TAG, "WebViewActivity onCreate height=" + height + " width=" + width);
        getWindow().setLayout(width, height);
        // Touches outside the window do not close it, so closeActivity or the back key are the
        // ways out.
        setFinishOnTouchOutside(false);
    }

    /**
     * Takes a View so it can serve as a click handler; it sets no result, so the caller receives
     * RESULT_CANCELED.
     */
    public void closeActivity(View view)
    {
        Log.d(TAG, "WebViewActivity closeActivity TID:"+Thread.currentThread().getId());
        finish();
    }

    private class RedirectFixer extends WebViewClient {

        private Activity activity;

        public RedirectFixer(Activity act) {
            activity = act;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // The scheme match is exact and case sensitive, so "Orbit" links load as ordinary
            // pages.
            if (scheme.equals("orbit")) {
                Log.d(TAG, "WebViewActivity shouldOverrideUrlLoading uri = " + url);
                Intent returnIntent = new Intent(activity, ScarletNativeActivity.class);
                Bundle b = new Bundle();
                b.putString("host", uri.toString());
                returnIntent.putExtras(b);
                // The result must be set before finish so it reaches the calling activity.
                activity.setResult(RESULT_HOST_REQUESTED, returnIntent);
                activity.finish();
            }
            else {
                // Loading the link here and returning true keeps navigation in this view instead
                // of handing it to another app.
                view.loadUrl(url);
            }
            return true;
        }
    }
}
