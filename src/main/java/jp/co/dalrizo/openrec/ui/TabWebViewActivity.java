package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieDetail;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * Activity from opening a web page in the tab layout.
 */
public class TabWebViewActivity extends Activity {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Properties.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static final String TAG = TabWebViewActivity.class.getName();

    private static final String TAG_FRAGMENT_WEB = "tag_web";

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_MOVIE = "movie";

    private static final int REQUEST_CODE_PLAY_VIDEO_ACTIVITY = 1;

    private final String VIEW_COUNT_SCRIPT = "javascript:viewCount('%s');";
    private final String COOL_COUNT_SCRIPT = "javascript:coolCount('%s','%s');";

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Public methods.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Start TabWebViewActivity.
     * @param url url to open.
     * @param activity activity
     * @param requestCode Code to pass the result of startActivityForResult.
     */
    public static void startTabWebActivity(String url, Activity activity, int requestCode) {
        Intent intent = new Intent(activity, TabWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    /**
     * Start TabWebViewActivity to play the movie.
     * @param movieDetail MovieDetail
     * @param activity activity
     * @param requestCode Code to pass the result of startActivityForResult.
     */
    public static void startTabWebActivity(MovieDetail movieDetail, Activity activity, int requestCode) {
        Intent intent = new Intent(activity, TabWebViewActivity.class);
        intent.putExtra(EXTRA_MOVIE, movieDetail);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Protected overridden methods.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.LOGD(TAG , "onCreate");
        super.onCreate(savedInstanceState);
        // A restored instance is closed rather than rebuilt, so a process restart or recreation
        // returns straight to the caller instead of showing an empty screen.
        if(savedInstanceState != null) {
            finish();
        }else {
            ActivityRotationUtil.setRotation(this);
            setContentView(R.layout.activity_tab_web);
            Intent intent = getIntent();
            String url = intent.getStringExtra(EXTRA_URL);
            MovieDetail movieDetail = (MovieDetail) intent.getSerializableExtra(EXTRA_MOVIE);

            // Runs before either branch below, since both may send requests.
            RequestUtils.prepare(this);
            // Both extras may be present; the page is shown first and the movie flow then starts
            // on top of it.
            if (!TextUtils.isEmpty(url)) {
                showUrl(url);
            }
            if (movieDetail != null) {
                show2StreamVideo(movieDetail);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /** {@inheritDoc} */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        LogUtils.LOGD(TAG , "onDestroy");
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Private methods.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Currently the display side and the same as in the WebView.
     * Displays the same URL as the WebView when started.
     * @param url url to open.
     */
    private void showUrl(String url) {
        FragmentManager fm = getFragmentManager();
        Fragment web = fm.findFragmentByTag(TAG_FRAGMENT_WEB);
        if (web instanceof TabWebFragment) {
            ((TabWebFragment) web).showWebPage(url);
        }else {
            TabWebFragment.newInstance(url).show(fm, TAG_FRAGMENT_WEB);
        }
    }

    /**
     * Start a video streaming in movie detail firm.
     * @param movieDetail MovieDetail
     */
    private void start2StreamVideo(MovieDetail movieDetail) {
        PlayDefaultVideoActivity.startPlayVideoActivity(this, movieDetail, REQUEST_CODE_PLAY_VIDEO_ACTIVITY);
    }

    /**
     * Display video.
     * Does not get the size of the movie detail data, do bitmap analysis thumbnails.(Only if you need to acquire the orientation of the video will be downloaded)
     * @param movieDetail MovieDetail
     */
    public void show2StreamVideo(MovieDetail movieDetail) {
        Integer width = movieDetail.getWidth();
        Integer height = movieDetail.getHeight();

        // Null, zero or negative size means the orientation is read from the thumbnail instead,
        // which costs a download.
        if (width == null || height == null || width <= 0 || height <= 0 ) {
            // Width can not be acquired.
            try {
                new GetVideoOrientationAsyncTask(movieDetail).execute();
            } catch (Exception e) {
                LogUtils.LOGE(TAG , "catch exception", e);
            }
        }else {
            // Orientation 0 is used when taller than wide and 1 otherwise, so a square video
            // counts as 1; the thumbnail path applies the same rule.
            if (width < height) {
                movieDetail.setOrientation(0);
            }else {
                movieDetail.setOrientation(1);
            }
            // Playback starts at once here; on the other path it starts only after the async task
            // finishes.
            start2StreamVideo(movieDetail);
        }
    }

    /**
     * Callback after playing video is over.
     * Can change the number of playback, if the result is the number of coolness, to change the corresponding web.
     * @param requestCode Code to pass the result of startActivityForResult.
     * @param resultCode The results of the process.(RESULT_OK or RESULT_CANCEL)
     * @param data  Data of result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_PLAY_VIDEO_ACTIVITY) {
            if(resultCode == RESULT_OK && data != null) {
                Fragment web = getFragmentManager().findFragmentByTag(TAG_FRAGMENT_WEB);

                // -1 means no cool change was reported; any other value triggers the script.
                int resultChangedCool = data.getIntExtra("response_changed_cool", -1);
                boolean isChangedViews = data.getBooleanExtra("response_changed_views", false);
                String showUrl = data.getStringExtra("response_show_url");

                // With the web fragment present the counts are pushed into the page; without it
                // they are handed back to the caller as the result.
                if(web instanceof TabWebFragment) {
                    // This extra key belongs to the player activity and must stay in step with it.
                    MovieDetail movieDetail = (MovieDetail)data.getSerializableExtra("jp.co.cyber_z.openrecviewapp.ui.PlayVideoActivity.extra.movie");
                    if(resultChangedCool != -1) {
                        ((TabWebFragment)web).executeJavaScriptCoolChange(movieDetail.getMovieId(), "1" , COOL_COUNT_SCRIPT);
                    }
                    if(isChangedViews) {
                        ((TabWebFragment)web).executeJavaScriptFunction(movieDetail.getMovieId() , VIEW_COUNT_SCRIPT);
                    }
                    if (!TextUtils.isEmpty(showUrl)) {
                        // When there is a url to open the next, the call to show URL.
                        showUrl(showUrl);
                    }
                }else {
                    // A next URL keeps this activity open; only when none is given does it return
                    // the counts and close.
                    if (!TextUtils.isEmpty(showUrl)) {
                        // When there is a url to open the next, the call to show URL.
                        showUrl(showUrl);
                    }else {
                        Intent respIntent = new Intent();
                        respIntent.putExtra("response_changed_cool", resultChangedCool);
                        respIntent.putExtra("response_changed_views", isChangedViews);
                        setResult(RESULT_OK, respIntent);
                        finish();
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Private inner classes.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Get the contents of orientation.
     */
    private class GetVideoOrientationAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * The same object is updated with the orientation and then passed to the player.
         */
        private MovieDetail mMovieDetail;

        public GetVideoOrientationAsyncTask(MovieDetail movieDetail) {
            mMovieDetail = movieDetail;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            LogUtils.LOGD(TAG, "getVideoOrientation:doInBackground");

            URL url = null;
            try {
                url = new URL(mMovieDetail.getThumbnailUrl());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // Any failure to fetch or decode leaves the bitmap null, and playback still starts
            // without setting an orientation.
            Bitmap bmp = null;
            try {
                bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            LogUtils.LOGD(TAG, "getVideoOrientation:onPostExecute");
            if(bmp != null) {
                int videoOrientation;
                if (bmp.getWidth() < bmp.getHeight()) {
                    videoOrientation = 0;
                }else {
                    videoOrientation = 1;
                }
                mMovieDetail.setOrientation(videoOrientation);
            }
            // Called even when the bitmap is null, so playback is never blocked by a missing
            // thumbnail.
            start2StreamVideo(mMovieDetail);
        }
    }

}
