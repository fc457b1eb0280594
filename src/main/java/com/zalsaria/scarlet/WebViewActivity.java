/*
 * Shows the page named by the "URL" extra in a JavaScript-enabled WebView whose window is sized to
 * 90% of the screen. Links load inside the same view, except links with the "orbit" scheme. Such a
 * link finishes the activity with RESULT_HOST_REQUESTED and puts the full link in a "host" extra
 * for the caller.
 */
package com.zalsaria.scarlet;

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

public class WebViewActivity extends Activity
{
    public static final String TAG = "WebViewActivity-Java";
    /**
     * Result code that tells the caller an orbit link was chosen and a "host" extra is present.
     */
    public final static int RESULT_HOST_REQUESTED = 9010;

    private class RedirectFixer extends WebViewClient
    {
        private Activity activity;

        public RedirectFixer(Activity act)
        {
            activity = act;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Uri uri = Uri.parse(url);

            String scheme = uri.getScheme();
            if (scheme.equals("orbit"))
            {
                Log.d(TAG, "WebViewActivity shouldOverrideUrlLoading uri = " + url);

                Intent intent = new Intent(activity, ScarletNativeActivity.class);
                Bundle backpack = new Bundle();
                backpack.putString("host", uri.toString());
                intent.putExtras(backpack);

                activity.setResult(RESULT_HOST_REQUESTED, intent);
                activity.finish();
            }
            else
            {
                view.loadUrl(url);
            }
            return (true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        String url = intent.getStringExtra("URL");

        setContentView(R.layout.webview);

        WebView mWebView = (WebView) findViewById(R.id.mybrowser);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new RedirectFixer(this));
        mWebView.loadUrl(url);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Example: a 1080×1920 display gives a window 972 wide and 1728 high, with the casts
        // dropping any fraction.
        int height = (int)(metrics.heightPixels * 0.9);
        int width  = (int)(metrics.widthPixels  * 0.9);

        Log.d(TAG, "WebViewActivity onCreate height=" + height + " width=" + width);

        getWindow().setLayout(width, height);

        // Touches outside the 90% window do not finish the activity.
        setFinishOnTouchOutside(false);
    }

    /**
     * Finishes without setting a result, so the caller receives the default RESULT_CANCELED.
     */
    public void closeActivity(View v) {
        Log.d(TAG, "WebViewActivity closeActivity TID:" + Thread.currentThread().getId());
        finish();
    }
}
