/*
 * Plays a movie in a square area sized to the screen width, with an optional second track (a
 * facecam video, or a voice stream behind the user icon) kept at the same position. The activity
 * implements the VideoControllerView callbacks. onResume builds fresh VideoViews and loads their
 * sources. Each player's prepared listener seeks to the shared mProgress, and its seek-complete
 * listener starts or holds the player based on the controller's button state. The controller
 * buttons, the orientation sensor and configuration changes all zoom the video, and two flags stop
 * the sensor from undoing a button choice. During the session, changes are stored as extras in the
 * activity's own launch intent, and finish() turns them into the result intent.
 */
package jp.co.dalrizo.openrec.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.entity.Spam;
import jp.co.dalrizo.openrec.model.CommentModel;
import jp.co.dalrizo.openrec.model.MovieDetail;
import jp.co.dalrizo.openrec.network.ErrorResponseException;
import jp.co.dalrizo.openrec.network.listener.CommentModelTaskListener;
import jp.co.dalrizo.openrec.response.Comment;
import jp.co.dalrizo.openrec.ui.widget.VideoControllerView;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.LruCacheSample;

import static jp.co.dalrizo.openrec.util.LogUtils.LOGD;

/**
 * The controller asks this activity for position, duration and playing state, and reports taps and
 * seek-bar drags back to it.
 */
public class PlayDefaultVideoActivity extends Activity implements VideoControllerView.OnControlListener {

    protected static final String TAG = "PlayDefaultVideoActivity";

    /**
     * The same key carries the serialized MovieDetail into the launch intent and back out in the
     * result intent.
     */
    protected static final String EXTRA_MOVIE = "jp.co.cyber_z.openrecviewapp.ui.PlayVideoActivity.extra.movie";
    // 保存した再生位置
    protected static final String STATE_CURRENT_POSITION = "current_position";
    // 再生開始時のいいね状態
    protected static final String START_EXISTS_COOL = "start_exists_cool";
    // 再生数が加算されたかのフラグ
    protected static final String CHANGE_VIEWS_COUNT = "change_views_count";
    // 遷移先のユーザーのURLが返ってきます
    public static final String RESPONSE_SHOW_URL = "response_show_url";
    // 変更後の現在のいいね状態が返ってきます
    public static final String RESPONSE_CHANGED_COOL = "response_changed_cool";
    // 再生数が変化した場合にtrueが返ってきます
    public static final String RESPONSE_CHANGED_VIEWS = "response_changed_views";

    /**
     * showCommentFragment uses this tag to find the comment dialog, so an existing instance is
     * reused instead of a new one being added.
     */
    private static final String TAG_FRAGMENT_COMMENT = "tag_comment";

    protected NetworkImageView userImageView = null;
    protected VideoControllerView mVideoControllerView = null;
    protected MovieInfoFragment mMovieInfoFragment = null;
    protected LinearLayout mWrapperLayout = null;
    protected FrameLayout mVideoLayout = null;
    protected FrameLayout mUserVideoLayout = null;

    protected RequestQueue mQueue = null;
    protected ImageLoader.ImageCache mImageCache = null;
    protected ImageLoader mImageLoader = null;

    protected CommentModel mCommentModel = null;


    // 再生する動画
    protected transient MovieDetail mMovie;

    /**
     * Playback position in milliseconds that both prepared listeners seek to. It is updated by
     * user drags, seeks, stops and state restore, and starts at 1 rather than 0.
     */
    private int mProgress = 1;
    /**
     * X position of the secondary layout, saved before zoomInVideo moves it off screen; 0 means
     * nothing is saved.
     */
    private float mUserVideoLayoutPosX = 0.0f;

    private VideoView mVideoView = null;
    private VideoView mUserVideoView = null;

    /**
     * Set once the main view has been sized from its first size report. It blocks later resizes
     * and gates both canZoom and the orientation sensor; createVideoView clears it.
     */
    private boolean mIsActiveVideo = false;

    /**
     * The same flag for the secondary view; initMovie sets it directly when there is no secondary
     * source, so zoom is not blocked forever.
     */
    private boolean mIsActiveUserVideo = false;
    /**
     * Set by the completion listener; startMovie checks it and reloads both sources before
     * seeking.
     */
    private boolean mIsVideoCompleted = false;

    /**
     * Cleared before every seek and set by each player's own seek-complete callback; the secondary
     * player starts only once both are true.
     */
    private boolean mVideoSeekCompleted = false;
    private boolean mUserVideoSeekCompleted = false;
    /**
     * These flags limit each player to one automatic reload per initMovie; initMovie resets them.
     */
    private boolean mVideoErrorReloaded = false;
    private boolean mUserVideoErrorReloaded = false;
    /**
     * Set by onZoom when the user zooms in or out with the button. A button zoom-in stops the
     * sensor from returning to portrait, and a button zoom-out stops it from going landscape,
     * until the sensor reaches the opposite pose.
     */
    private boolean mZoomedInFromButton = false;
    private boolean mZoomedOutFromButton = false;


    /**
     * A null movie does nothing. The caller gets a RESULT_OK result through onActivityResult with
     * requestCode and the RESPONSE_* extras set by finish().
     */
    public static void startPlayVideoActivity(Activity activity, MovieDetail movie, int requestCode) {
        if (movie != null) {
            Intent intent = new Intent(activity, PlayDefaultVideoActivity.class);
            intent.putExtra(EXTRA_MOVIE, movie);
            activity.startActivityForResult(intent, requestCode);
            activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    }

    /**
     * Enabled in onResume and disabled in onPause, so sensor rotation only applies while the
     * activity is in the foreground.
     */
    OrientationEventListener orientationEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGD(TAG, "onCreate");

        // ステータスバー非表示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView; Android throws if a window feature
        // is requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        // The movie extra must be present, because the next lines dereference it without a check.
        mMovie = (MovieDetail) intent.getSerializableExtra(EXTRA_MOVIE);

        mCommentModel = new CommentModel(this);

        // 再生中の動画のいいね状態を取得
        boolean existsCool = MovieDetail.existsCool(this, mMovie.getMovieId());
        // The like state at creation is written into the activity's own intent as the baseline
        // that finish() compares against. This runs on every creation, so after a recreation the
        // baseline is the state at that moment.
        intent.putExtra(START_EXISTS_COOL, existsCool);

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_play_default_video);

        mQueue = Volley.newRequestQueue(this);
        mImageCache = new LruCacheSample();
        mImageLoader = new ImageLoader(mQueue, mImageCache);

        userImageView = (NetworkImageView) findViewById(R.id.play_video_user_image_view);
        mVideoControllerView = (VideoControllerView) findViewById(R.id.play_video_video_controller_view);
        mMovieInfoFragment = (MovieInfoFragment) getFragmentManager().findFragmentById(R.id.play_video_video_detail_view);

        mWrapperLayout = (LinearLayout) findViewById(R.id.play_video_wrapper_layout);
        mVideoLayout = (FrameLayout) findViewById(R.id.play_video_video_layout);
        mUserVideoLayout = (FrameLayout) findViewById(R.id.play_video_user_video_layout);

        // 動画サイズの指定をWindowサイズに合わせるためにかなり強引にLayout階層をいじっています…
        int windowWidth = getResources().getDisplayMetrics().widthPixels;
        // The layout params are edited in place before the first layout pass, making the area
        // square. For example, a 1080 px wide display gives a 1080×1080 video area.
        ViewGroup.LayoutParams layout = mVideoLayout.getLayoutParams();
        layout.width = windowWidth;
        layout.height = windowWidth;

        // コメント表示エリアを動的に作成
        FrameLayout commentLayout = new FrameLayout(this);
        // The id lets this full-screen overlay, added on top of the inflated layout, be found as a
        // container by id.
        commentLayout.setId(R.id.comment_layout);
        addContentView(commentLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // VideoController初期化
        mVideoControllerView.setOnControlListener(this);
        mVideoControllerView.showLoading();


        // 初回起動時は強制再生、再生成の場合currentPositionをSeekして再生はしない
        if (savedInstanceState == null) {
            // The seek-complete listeners read the controller's playing state, so a fresh start
            // plays after the first seek and a recreated activity stays paused at the restored
            // position.
            mVideoControllerView.setPlaying(true);
        } else {
            mVideoControllerView.setPlaying(false);
        }

        // On a fresh start the view count is incremented asynchronously; mAddViewsCountListener
        // records success in the intent and replaces mMovie.
        if (savedInstanceState == null) {
            // 初回アクセス時は再生数を加算
            MovieDetail.addViewsCount(this, mMovie, mAddViewsCountListener);
        } else {
            // 再生位置を復元し、準備完了時にSeekさせる
            int position = savedInstanceState.getInt(STATE_CURRENT_POSITION);
            // The saved position is applied later, when onResume loads the players and their
            // prepared listeners seek to mProgress.
            mProgress = position;

            // コンフィグ取得
            Configuration config = getResources().getConfiguration();
            // A recreation in landscape is pushed back to portrait, so the unzoomed square layout
            // from onCreate matches the screen again.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        setMovie();
        // ユーザー顔サムネ指定
        userImageView.setDefaultImageResId(R.drawable.thum_playvideo_face_01);
        // The icon loads through the shared ImageLoader and its LRU cache, with the default
        // drawable shown until the image arrives or if it fails.
        userImageView.setImageUrl(mMovie.getUserIcon(), mImageLoader);


        // 端末の向きに合わせて動画の画面を回転させる
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Sensor readings are ignored until the main video is sized, and when the device
                // lies flat (ORIENTATION_UNKNOWN).
                if(mIsActiveVideo && orientation != ORIENTATION_UNKNOWN) {
                    // Angles 0–20 and 340–359 count as upright, 70–110 and 250–290 as sideways,
                    // and any other angle changes nothing. For example, 95 gives reverse
                    // landscape, 270 gives landscape, 10 gives portrait and 180 is ignored.
                    // Portrait movies are never rotated by the sensor.
                    if (orientation > 20 && orientation < 340) {
                        if (orientation >= 70 && orientation <= 110) {
                            // 逆向きの横になった
                            if (!isVideoPortrait() && !mZoomedOutFromButton) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                mZoomedInFromButton = false;
                                mVideoControllerView.setZoomButtonState(true);
                            }
                        } else if (orientation <= 290 && orientation >= 250) {
                            // 横になった
                            if (!isVideoPortrait() && !mZoomedOutFromButton) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                mZoomedInFromButton = false;
                                mVideoControllerView.setZoomButtonState(true);
                            }
                        }
                    } else if (!isVideoPortrait() && !mZoomedInFromButton) {
                        // 縦に戻った
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        // Reaching upright clears a button zoom-out, so the sensor can rotate to
                        // landscape again on the next sideways reading.
                        mZoomedOutFromButton = false;
                        mVideoControllerView.setZoomButtonState(false);
                    }
                }
            }
        };
    }

    @Override
    protected void onResume() {
        LOGD(TAG, "onResume");
        super.onResume();

        // onPause stops playback on both views, so every resume builds new views and reloads.
        // initMovie must come after the create calls, because it sets the URIs on the new views.
        mVideoControllerView.showLoading();
        createVideoView();
        createUserVideoView();
        initMovie();

        // createVideoView adds the new VideoView as the last child of mVideoLayout, covering the
        // controller; this listener moves the controller back to the top after each layout pass.
        mVideoLayout.getViewTreeObserver().addOnGlobalLayoutListener(mVideoLayoutOnGlobalLayoutListener);

        // For the orientationEventListener
        orientationEventListener.enable();
    }

    @Override
    protected void onPause() {
        LOGD(TAG, "onPause");
        super.onPause();

        // Forcing portrait and undoing any zoom before stopping means the next resume starts from
        // the unzoomed square. zoomOutVideo is harmless when nothing was zoomed, because the
        // saved-size tags are then null.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        zoomOutVideo();

        // stopMovie copies the main player's position into mProgress before stopPlayback drops the
        // player, so the next resume seeks back there.
        stopMovie();

        mVideoControllerView.show();

        // removeGlobalOnLayoutListener is the name before API 16; any exception from the removal
        // is ignored.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mVideoLayout.getViewTreeObserver().removeGlobalOnLayoutListener(mVideoLayoutOnGlobalLayoutListener);
            } else {
                mVideoLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mVideoLayoutOnGlobalLayoutListener);
            }
        } catch (Exception e) {
        }

        // The stopped views stay in the layout until createVideoView removes and replaces them on
        // the next resume.
        mVideoView.stopPlayback();
        mUserVideoView.stopPlayback();

        orientationEventListener.disable();
    }

    @Override
    public void finish() {
        // 動画の終了帰還処理
        Intent intent = getIntent();
        // Only changes made during the session go into the result, each read from extras this
        // activity wrote into its own launch intent.
        Intent respIntent = new Intent();

        // Check the current Cool and return its cool
        boolean existsCool = MovieDetail.existsCool(this, mMovie.getMovieId());
        // If the baseline extra is missing, the current state becomes the default, so the like
        // state counts as unchanged. For example, liked at launch (true) and unliked now (false)
        // returns RESPONSE_CHANGED_COOL = 0.
        boolean startExistsCool = intent.getBooleanExtra(START_EXISTS_COOL,
                existsCool);
        if (existsCool != startExistsCool) {
            int resultCool;
            if (existsCool) {
                resultCool = 1;
            } else {
                resultCool = 0;
            }
            // 開始時のいいね状態から変化した場合のみ返す
            respIntent.putExtra(RESPONSE_CHANGED_COOL, resultCool);
        }

        // This flag is set only by a successful view-count increment in mAddViewsCountListener.
        boolean changeViewsCount = intent.getBooleanExtra(CHANGE_VIEWS_COUNT, false);
        if (changeViewsCount) {
            // 再生数が変化した場合のみ返す
            respIntent.putExtra(RESPONSE_CHANGED_VIEWS, true);
        }

        // 映したい人の画面へ遷移させる処理
        String url = intent.getStringExtra(RESPONSE_SHOW_URL);
        // selectComment writes this URL into the intent just before it calls finish().
        if (!TextUtils.isEmpty(url)) {
            respIntent.putExtra(RESPONSE_SHOW_URL, url);
        }

        // The current movie is always returned, and it may be the copy a server response replaced.
        // Every finish reports RESULT_OK.
        respIntent.putExtra(EXTRA_MOVIE, mMovie);
        setResult(Activity.RESULT_OK, respIntent);
        super.finish();
        // The closing animation is set after super.finish(), mirroring the open animation in
        // startPlayVideoActivity.
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }


    /**
     * This saves the playing position, or the kept position when stopped, so onCreate can restore it into mProgress.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CURRENT_POSITION, mVideoView.isPlaying() ? mVideoView.getCurrentPosition() : mProgress);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape movies follow the screen orientation here, zooming in when landscape and
        // out when portrait; portrait movies zoom only through onZoom.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LOGD(TAG, "onConfigurationChanged ORIENTATION_LANDSCAPE");
            if (!isVideoPortrait()) {
                zoomInVideo();
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            LOGD(TAG, "onConfigurationChanged ORIENTATION_PORTRAIT");
            if (!isVideoPortrait()) {
                zoomOutVideo();
            }
        }
    }

    @Override
    protected void onDestroy() {
        LOGD(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * The stored width and height decide first, and a square or missing width falls through.
     * The orientation then decides, as MovieDetail's constants: ORIENTATION_PORTRAIT means portrait and
     * ORIENTATION_LANDSCAPE landscape. Any other value falls back to the current VideoView shape.
     */
    private boolean isVideoPortrait() {
        boolean isPortrait = false;
        Integer movieWidth = mMovie.getWidth();
        Integer movieHeight = mMovie.getHeight();

        // For example, a stored size of 1280×720 returns false and 720×1280 returns true, while
        // 720×720 goes on to the orientation field.
        if (movieWidth != null) {
            if (movieWidth > movieHeight) {
                // 横画面
                return false;
            } else if (movieWidth < movieHeight) {
                // 縦画面
                return true;
            }
        }
        // サイズで判定できない場合は向きの情報で判定
        int orientation = mMovie.getOrientation();
        switch (orientation) {
            case MovieDetail.ORIENTATION_PORTRAIT:
                isPortrait = true;
                break;
            case MovieDetail.ORIENTATION_LANDSCAPE:
                isPortrait = false;
                break;
            default:
                // Before layout, the VideoView measures 0×0; 0 < 0 is false, so the fallback
                // reports landscape.
                if (mVideoView.getWidth() < mVideoView.getHeight()) {
                    isPortrait = true;
                } else {
                    isPortrait = false;
                }
                break;
        }
        return isPortrait;
    }

    /**
     * Equal width and height count as portrait here, unlike the no-argument overload, which falls
     * through on a square size.
     */
    private boolean isVideoPortrait(int width, int height) {
        boolean isPortrait = false;

        if (width > height) {
            // 横画面
            isPortrait = false;
        } else {
            // 縦画面
            isPortrait = true;
        }
        return isPortrait;
    }

    /**
     * Fits the reported video size into the square area while keeping its aspect ratio. For
     * example, in a 1080×1080 area a 1280×720 video becomes 1080 wide and 720·1080/1280 = 607
     * high, and a 720×1280 video becomes 607 wide and 1080 high.
     */
    private void updateVideoViewSize(int width, int height) {
        ViewGroup.LayoutParams vvParams = mVideoView.getLayoutParams();
        ViewGroup.LayoutParams vlParams = mVideoLayout.getLayoutParams();

        if (isVideoPortrait(width, height)) {
            vvParams.height = vlParams.height;
            vvParams.width = (int) (width * (float) vlParams.height / height);
            mVideoView.setY(0.5f);
        } else {
            vvParams.width = vlParams.width;
            vvParams.height = (int) (height * (float) vlParams.width / width);
            mVideoView.setX(0.5f);
        }
        mVideoLayout.requestLayout();

        // Marks the main view as sized, so later size reports are ignored and zoom and sensor
        // rotation become available.
        mIsActiveVideo = true;
        // Lets the surface follow the new layout size instead of a fixed size.
        mVideoView.getHolder().setSizeFromLayout();
    }

    /**
     * Clearing mIsActiveVideo means the next size report from the new player resizes the new view.
     */
    protected void createVideoView() {
        mIsActiveVideo = false;

        // The old view is removed first, so mVideoLayout holds one VideoView at a time.
        if (mVideoView != null) {
            mVideoLayout.removeView(mVideoView);
        }
        mVideoView = new VideoView(this);

        mVideoView.setOnCompletionListener(mCompletionListener);
        mVideoView.setOnPreparedListener(mPreparedListener);
        mVideoView.setOnErrorListener(mErrorListener);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Added last, the view sits above the controller until the global layout listener raises
        // the controller again.
        mVideoLayout.addView(mVideoView, params);


    }

    /**
     * The secondary view gets no completion listener, so only the main movie's end stops playback
     * and marks it completed.
     */
    protected void createUserVideoView() {
        mIsActiveUserVideo = false;

        if (mUserVideoView != null) {
            mUserVideoLayout.removeView(mUserVideoView);
        }
        mUserVideoView = new VideoView(this);

        mUserVideoView.setOnPreparedListener(mUserVideoPreparedListener);
        mUserVideoView.setOnErrorListener(mUserVideoErrorListener);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // The view is centered by gravity, and updateUserViewSize then offsets it further to
        // center the cropped overflow.
        mUserVideoLayout.addView(mUserVideoView, params);


    }

    /**
     * Scales the secondary view to cover its layout, keeping aspect and letting one side overflow
     * equally on both ends. The aspect comes from the view's current size, not from the reported
     * video size. For example, a 300×300 layout with a 400×300 view keeps 400×300 and shifts x by
     * -50.
     */
    private void updateUserViewSize() {
        ViewGroup.LayoutParams uvParams = mUserVideoView.getLayoutParams();

        int videoWidth = mUserVideoView.getWidth();
        int videoHeight = mUserVideoView.getHeight();
        int uvlWidth = mUserVideoLayout.getWidth();
        int uvlHeight = mUserVideoLayout.getHeight();
        float widthRatio = (float) videoWidth / videoHeight;
        float viewRatio = (float) uvlWidth / uvlHeight;

        // A wider-than-layout video fills the height and overflows horizontally.
        if (widthRatio > viewRatio) {
            float heightRatio = (float) uvlHeight / videoHeight;
            uvParams.width = (int) (videoWidth * heightRatio);
            uvParams.height = (int) (videoHeight * heightRatio);
            int diff = (uvlWidth - uvParams.width) / 2;
            mUserVideoView.setX(diff);
        } else {
            // Otherwise the width is filled. For example, a 200×400 view in a 300×300 layout
            // scales by 1.5 to 300×600 and shifts y by (300-600)/2 = -150.
            float widthRatio2 = (float) uvlWidth / videoWidth;
            uvParams.width = (int) (videoWidth * widthRatio2);
            uvParams.height = (int) (videoHeight * widthRatio2);
            int diff = (uvlHeight - uvParams.height) / 2;
            mUserVideoView.setY(diff);
        }

        // Unlike updateVideoViewSize, the params are set back explicitly so the new size takes
        // effect on the next layout.
        mUserVideoView.setLayoutParams(uvParams);
        mVideoLayout.invalidate();
        mUserVideoLayout.requestLayout();

        mIsActiveUserVideo = true;
        mUserVideoView.getHolder().setSizeFromLayout();
    }

    /**
     * Resets the per-load flags, then sets the sources; setVideoURI opens the stream and
     * preparation finishes later in the prepared listeners.
     */
    protected void initMovie() {
        mIsVideoCompleted = false;

        mVideoSeekCompleted = false;
        mUserVideoSeekCompleted = false;
        mVideoErrorReloaded = false;
        mUserVideoErrorReloaded = false;

        // mMovie.getUrl() must not be null, because Uri.parse is called on it directly.
        mVideoView.setVideoURI(Uri.parse(mMovie.getUrl()));

        // A facecam URL takes priority over a voice URL. A voice source plays through the same
        // secondary view while its layout is hidden and the user icon is shown instead.
        if (mMovie.getFacecamUrl() != null && !mMovie.getFacecamUrl().equals("")) {
            mUserVideoLayout.setVisibility(View.VISIBLE);
            userImageView.setVisibility(View.GONE);
            mUserVideoView.setVideoURI(Uri.parse(mMovie.getFacecamUrl()));
        } else if (mMovie.getVoiceUrl() != null && !mMovie.getVoiceUrl().equals("")) {
            mUserVideoLayout.setVisibility(View.GONE);
            userImageView.setVisibility(View.VISIBLE);
            mUserVideoView.setVideoURI(Uri.parse(mMovie.getVoiceUrl()));
        } else {
            // With no secondary source, the view gets no URI and never reports a seek, so only the
            // main player is started.
            mIsActiveUserVideo = true;
            mUserVideoLayout.setVisibility(View.GONE);
            userImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onProgressChanged(int progress, boolean fromUser) {
        // Only user drags update mProgress and the time label; the actual seek waits for the
        // release in onStopTrackingTouch.
        if (fromUser) {
            mProgress = progress;
            mVideoControllerView.setCurrentTime(progress, true);
        }
    }

    @Override
    public boolean canZoom() {
        // Zoom stays unavailable until both views are sized, or until initMovie finds no secondary
        // source.
        return mIsActiveVideo && mIsActiveUserVideo;
    }

    @Override
    public void onZoom(boolean fullScreen) {
        // Taps are ignored until canZoom allows them, which also leaves the zoom flags unchanged.
        if (canZoom()) {
            if (fullScreen) {
                if (!isVideoPortrait()) {
                    // Landscape movies zoom by rotating the activity rather than resizing here;
                    // onConfigurationChanged then calls zoomInVideo for landscape. If the
                    // requested orientation is still portrait after the rotation helper, landscape
                    // is forced.
                    ActivityRotationUtil.setRotation(this);
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            || getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                } else {
                    // Portrait movies are enlarged in place, with no rotation.
                    zoomInVideo();
                }
                // Recording the button choice stops the sensor listener from reverting it; see the
                // flag fields.
                mZoomedOutFromButton = false;
                mZoomedInFromButton = true;
            } else {
                if (!isVideoPortrait()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    zoomOutVideo();
                }
                mZoomedInFromButton = false;
                mZoomedOutFromButton = true;
            }
        }
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public int getCurrentPosition() {
        // The controller's time, duration and playing state all come from the main player; the
        // secondary player is never queried.
        return mVideoView.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    @Override
    public int getDuration() {
        return mVideoView.getDuration();
    }

    /**
     * Enlarges the video area to fill its parent, moves the secondary layout off screen and hides
     * the icon. The original sizes are saved as Point tags to be restored by zoomOutVideo.
     */
    private void zoomInVideo() {
        ViewGroup.LayoutParams vlParams = mVideoLayout.getLayoutParams();
        ViewGroup.LayoutParams vvParams = mVideoView.getLayoutParams();
        // The size is saved only when no tag exists, so a second zoom-in does not overwrite the
        // saved size with MATCH_PARENT.
        if (mVideoLayout.getTag() == null) {
            Point p = new Point();
            p.x = vlParams.width;
            p.y = vlParams.height;
            mVideoLayout.setTag(p);
        }
        if (mVideoView.getTag() == null) {
            Point p = new Point();
            p.x = vvParams.width;
            p.y = vvParams.height;
            mVideoView.setTag(p);
        }
        // The secondary layout is moved far off screen rather than hidden, and tag 0 marks that it
        // was moved. Its x is saved only when none is stored yet.
        if (mUserVideoLayout.getVisibility() == View.VISIBLE) {
            if (mUserVideoLayoutPosX == 0.0f) {
                mUserVideoLayoutPosX = mUserVideoLayout.getX();
            }
            mUserVideoLayout.setX(-5000);
            mUserVideoLayout.setTag(0);
        }
        // The tag marks that the zoom hid the icon, so zoomOutVideo shows it again only in that
        // case.
        if (userImageView.getVisibility()== View.VISIBLE) {
            userImageView.setTag(0);
            userImageView.setVisibility(View.INVISIBLE);
        }

        vlParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        vlParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        mVideoView.setX(0);
        mVideoView.setY(0);

        vvParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        vvParams.height = FrameLayout.LayoutParams.MATCH_PARENT;

        mWrapperLayout.requestLayout();
        mVideoLayout.requestLayout();

        mVideoView.getHolder().setSizeFromLayout();

        // The controller is shown and then scheduled to hide, just as after a zoom-out.
        mVideoControllerView.show();
        mVideoControllerView.postHide();
    }

    /**
     * Restores the sizes saved by zoomInVideo. When nothing was saved, it only re-applies offsets
     * and requests layout, which lets onPause call it unconditionally.
     */
    private void zoomOutVideo() {
        Point p = (Point)mVideoLayout.getTag();
        // The tag is cleared after restoring, so the next zoom-in records the current size again.
        if (p != null) {
            ViewGroup.LayoutParams vlParams = mVideoLayout.getLayoutParams();
            vlParams.width = p.x;
            vlParams.height = p.y;
            mVideoLayout.setTag(null);
        }
        // Applies the same offset that updateVideoViewSize sets for the movie's orientation.
        if (isVideoPortrait()) {
            mVideoView.setY(0.5f);
        } else {
            mVideoView.setX(0.5f);
        }

        p = (Point)mVideoView.getTag();
        if (p != null) {
            ViewGroup.LayoutParams vvParams = mVideoView.getLayoutParams();
            vvParams.width = p.x;
            vvParams.height = p.y;
            mVideoLayout.setTag(null);
        }

        // The icon is shown again only if zoomInVideo hid it; an icon that was already hidden
        // stays hidden.
        if (userImageView.getTag() != null) {
            userImageView.setTag(null);
            userImageView.setVisibility(View.VISIBLE);
        }

        mWrapperLayout.requestLayout();
        mVideoLayout.requestLayout();

        // レイアウト確定後にユーザー動画の位置を戻す
        mWrapperLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // This runs on the pre-draw after the relayout, so the saved x is applied once
                // layout is settled. The tag set by zoomInVideo decides whether anything was
                // moved.
                if (mUserVideoLayout.getTag() != null) {
                    if (mUserVideoLayoutPosX != 0.0f) {
                        mUserVideoLayout.setX(mUserVideoLayoutPosX);
                    }
                    mUserVideoLayoutPosX = 0.0f;
                    mUserVideoLayout.setTag(null);
                    mUserVideoLayout.setVisibility(View.VISIBLE);
                }
                // The listener removes itself, so it runs for a single frame, and it returns true
                // so that frame is drawn.
                mWrapperLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

        // The surface picks up the restored layout size.
        mVideoView.getHolder().setSizeFromLayout();

        mVideoControllerView.show();
        mVideoControllerView.postHide();

    }

    @Override
    public void onStopTrackingTouch(int progress) {
        // The loading indicator stays until the main player's seek completes and calls
        // hideLoading.
        mVideoControllerView.showLoading();
        startMovie(progress);

    }

    /**
     * Play, drag release and restart all go through here. mProgress is set before any reload, so
     * the prepared listeners seek a reloaded player to the same position.
     */
    protected void startMovie(int pos) {
        LOGD(TAG, "startMovie progress:" + pos);
        mProgress = pos;

        // After completion, both sources are reloaded and their prepared listeners repeat the seek
        // to mProgress.
        if (mIsVideoCompleted) {
            initMovie();
        }

        // Both flags are cleared before seeking, so the secondary player starts only after both of
        // these seeks complete.
        mVideoSeekCompleted = false;
        mUserVideoSeekCompleted = false;

        mVideoView.seekTo(pos);
        mUserVideoView.seekTo(pos);

        // Setting the controller to playing is what makes the seek-complete listeners keep the
        // players running instead of pausing them again.
        mVideoControllerView.setCurrentTime(pos, false);
        mVideoControllerView.setPlaying(true);

        LOGD(TAG, "startMovie end currentpos:" + mVideoView.getCurrentPosition());

    }

    protected void stopMovie() {
        LOGD(TAG, "stopMovie");

        // Each player is paused only if it is playing, which keeps the call harmless when nothing
        // plays or there is no secondary source.
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }
        if (mUserVideoView.isPlaying()) {
            mUserVideoView.pause();
        }

        mVideoControllerView.setPlaying(false);

        // The stop position becomes mProgress, which onSaveInstanceState and the next prepare use.
        mProgress = mVideoView.getCurrentPosition();
        LOGD(TAG, "progress:" + mProgress);
    }


    /**
     * Runs after each load of the main source, including an error reload. It sets the controller
     * times, registers the size and seek listeners on the new MediaPlayer and seeks to mProgress.
     */
    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            LOGD(TAG, "onPrepared VideoView");
            mVideoControllerView.setTotalTime(mp.getDuration());
            mVideoControllerView.setCurrentTime(mp.getCurrentPosition(), false);

            // Only the first size report after createVideoView resizes the view, because
            // updateVideoViewSize sets mIsActiveVideo.
            mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    LOGD(TAG, "onVideoSizeChanged pos: " + mp.getCurrentPosition() + ", " + width + ":" + height);

                    if (!mIsActiveVideo) {
                        updateVideoViewSize(width, height);
                    }

                }
            });
            mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    LOGD(TAG, "Video seek complete: " + mp.getCurrentPosition());
                    mVideoSeekCompleted = true;

                    // If the secondary player finished seeking first, it is started here.
                    // Otherwise its own seek-complete listener starts it once this flag is set.
                    if(mUserVideoSeekCompleted) {

                        mUserVideoView.start();

                        if (mVideoControllerView.getCurrentButtonState() != VideoControllerView.StartStopState.PAUSE) {
                            mUserVideoView.pause();
                        }
                    }

                    // The player is always started and then paused again unless the controller
                    // button is in the PAUSE state, so the controller's state decides whether
                    // playback continues.
                    mVideoView.start();

                    if (mVideoControllerView.getCurrentButtonState() != VideoControllerView.StartStopState.PAUSE) {
                        mVideoView.pause();
                    }
                    mVideoControllerView.setCurrentTime(mp.getCurrentPosition(), false);
                    // This pairs with the showLoading calls in onCreate, onResume,
                    // onStopTrackingTouch and onClickRestart.
                    mVideoControllerView.hideLoading();
                }
            });
            mp.setVolume(0.2f, 0.2f);
            // A start followed by a pause lets the player report a current position before the
            // seek, as the inline note says.
            mVideoView.start(); // For updating currentPosition
            mVideoView.pause();

            mVideoSeekCompleted = false;

            // The seek leads to onSeekComplete, which decides whether playback actually continues.
            mVideoView.seekTo(mProgress);
        }
    };

    MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            LOGD(TAG, "onCompletion");

            // stopMovie records the end position and sets the controller to not playing before the
            // completed flag and ended state are set.
            stopMovie();
            mIsVideoCompleted = true;
            mVideoControllerView.setEnded();
        }
    };

    MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // The source is reloaded once per load; a repeated error ends playback with an error.
            if (mVideoErrorReloaded) {
                mVideoControllerView.hideLoading();
                return false;
            }
            mVideoErrorReloaded = true;
            // After a server-died or unknown error the player is reset. An unknown error with
            // extra -1004 (MediaPlayer.MEDIA_ERROR_IO) is reported as handled without a reload;
            // any other error reloads the main source.
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                LOGD(TAG, "GameVideo:MediaPlayer.MEDIA_ERROR_SERVER_DIED");
                mp.reset();
            } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                LOGD(TAG, "GameVideo:MediaPlayer.MEDIA_ERROR_UNKNOWN");
                mp.reset();
                if (extra == -1004) {
                    return true;
                }
            }

            // 動画を再設定して再読み込み
            mVideoView.setVideoURI(Uri.parse(mMovie.getUrl()));
            // The listeners are set again on the view after the reload; the new player's prepared
            // callback then seeks back to mProgress.
            mVideoView.setOnErrorListener(mErrorListener);
            mVideoView.setOnCompletionListener(mCompletionListener);
            mVideoView.setOnPreparedListener(mPreparedListener);

            return true;
        }
    };

    /**
     * Mirrors mPreparedListener for the secondary view but leaves the controller alone, so loading
     * and time display follow only the main player.
     */
    MediaPlayer.OnPreparedListener mUserVideoPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            LOGD(TAG, "onPrepared UserVideoView");
            mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    LOGD(TAG, "UserVideo onVideoSizeChanged pos: " + mp.getCurrentPosition() + ", " + width + ":" + height);
                    // Only the first size report after createUserVideoView resizes the view, since
                    // updateUserViewSize sets mIsActiveUserVideo.
                    if (!mIsActiveUserVideo) {
                        updateUserViewSize();
                    }
                }
            });

            mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    LOGD(TAG, "User video seek complete: " + mp.getCurrentPosition());
                    mUserVideoSeekCompleted = true;

                    // The secondary player starts only once the main seek is also complete, then
                    // keeps or drops playback by the same button rule as the main player.
                    if(mVideoSeekCompleted) {
                        mUserVideoView.start();

                        if (mVideoControllerView.getCurrentButtonState() != VideoControllerView.StartStopState.PAUSE) {
                            mUserVideoView.pause();
                        }
                    }
                }
            });

            // The same start-then-pause step as the main player, before seeking to the shared
            // position.
            mUserVideoView.start(); // For updating currentPosition
            mUserVideoView.pause();

            mUserVideoSeekCompleted = false;

            mUserVideoView.seekTo(mProgress);
        }
    };

    /**
     * Same one-reload rule as the main player, but a second error does not touch the loading
     * indicator.
     */
    MediaPlayer.OnErrorListener mUserVideoErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mUserVideoErrorReloaded) {
                return false;
            }
            mUserVideoErrorReloaded = true;
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                LOGD(TAG, "UserVideo:MediaPlayer.MEDIA_ERROR_SERVER_DIED");
                mp.reset();
            } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                LOGD(TAG, "UserVideo:MediaPlayer.MEDIA_ERROR_UNKNOWN");
                mp.reset();
                // MEDIA_ERROR_IO is reported as handled without a reload, as for the main player.
                if (extra == -1004) {
                    return true;
                }
            }

            // ユーザー動画を再設定して再読み込み
            mUserVideoView.setVideoURI(Uri.parse(!TextUtils.isEmpty(mMovie.getFacecamUrl()) ? mMovie.getFacecamUrl() : mMovie.getVoiceUrl()));
            // The reload takes the facecam URL when it is non-empty and the voice URL otherwise,
            // the same priority as initMovie.
            mUserVideoView.setOnErrorListener(mUserVideoErrorListener);
            mUserVideoView.setOnPreparedListener(mUserVideoPreparedListener);

            return true;
        }
    };

    @Override
    public void onClickStart() {
        // Resumes from the main player's position and seeks both players to it, which also
        // re-aligns the secondary track.
        startMovie(mVideoView.getCurrentPosition());
    }

    @Override
    public void onClickStop() {
        stopMovie();
    }

    @Override
    public void onClickRestart() {
        // mProgress is reset before the seek, so a reload triggered by a completed movie also
        // starts from 0.
        mVideoControllerView.showLoading();
        mProgress = 0;
        startMovie(0);
    }

    @Override
    public void onStartTrackingTouch() {
        // Both players are held still while the user drags; the release in onStopTrackingTouch
        // seeks and resumes them.
        mVideoView.pause();
        mUserVideoView.pause();
    }

    // 再生数加算のリスナー
    protected MovieDetail.MovieDetailListener mAddViewsCountListener = new MovieDetail.MovieDetailListener() {

        // A successful view-count increment is recorded in the intent for finish(), and the
        // returned movie refreshes the controller and the info fragment. Failures are ignored.
        @Override
        public void postObject(MovieDetail obj) {
            //返されてきたMovieとそのデータを設定し直す
            getIntent().putExtra(CHANGE_VIEWS_COUNT, true);
            mMovie = obj;
            setMovie();
        }

        @Override
        public void postException(ErrorResponseException e) {
        }
    };

    // いいね変更のリスナー
    protected MovieDetail.MovieDetailListener mChangeCoolListener = new MovieDetail.MovieDetailListener() {

        // The info fragment gets this listener through setMovie. The like state finish() reports
        // comes from MovieDetail.existsCool, not from this listener.
        @Override
        public void postObject(MovieDetail obj) {
            // 返されてきたMovieとそのデータを設定し直す
            mMovie = obj;
            setMovie();
            mMovieInfoFragment.updateShowCool();
        }

        @Override
        public void postException(ErrorResponseException e) {
        }
    };

    // スパム報告のリスナー
    protected MovieDetail.SpamListener mSpamListener = new MovieDetail.SpamListener() {

        // Passed to the controller through setMovie; both the success and failure callbacks are
        // empty.
        @Override
        public void postObject(Spam obj) {
        }

        @Override
        public void postException(ErrorResponseException e) {
        }
    };

    /**
     * Pushes the current mMovie to the controller and the info fragment. It runs in onCreate and
     * after each server update to mMovie.
     */
    protected void setMovie() {
        mVideoControllerView.setMovie(mMovie, mSpamListener);
        mMovieInfoFragment.setMovie(mMovie, mImageLoader, mChangeCoolListener);
    }

    // コントローラーを常に最前面に表示する
    private ViewTreeObserver.OnGlobalLayoutListener mVideoLayoutOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        // Registered in onResume and removed in onPause, so it only runs while the views it
        // reorders exist.
        @TargetApi(16)
        @Override
        public void onGlobalLayout() {
            // bringChildToFront always asks for a new layout, so only move it when it is not on top
            if (mVideoLayout.getChildAt(mVideoLayout.getChildCount() - 1) != mVideoControllerView) {
                mVideoLayout.bringChildToFront(mVideoControllerView);
            }
        }
    };

    /**
     * Comment
     * */
    // commentFragmentが閉じた時に呼ばれる
    public void onCommentFragmentDismissed(boolean commentDel) {
        // A deleted comment triggers a full refresh of the list; otherwise the list is only
        // updated.
        getFragmentManager().findFragmentByTag(TAG_FRAGMENT_COMMENT);
        if (commentDel) {
            mMovieInfoFragment.refreshCommentList();
        } else {
            mMovieInfoFragment.updateCommentList();
        }
    }

    // コメント選択時
    public void selectComment(Comment data) {
        // A null comment or an empty profile URL does nothing. Otherwise the URL is stored in the
        // intent, and finish() copies it into the result under RESPONSE_SHOW_URL.
        if (data != null) {
            // ユーザー設定
            String url = data.getProfileUrl();

            // セレクトユーザーを設定
            if (!TextUtils.isEmpty(url)) {
                Intent intent = getIntent();
                // 遷移先のユーザーのURLの設定
                intent.putExtra(RESPONSE_SHOW_URL, url);
                finish();
            }
        }
    }

    // comment投稿のため、コメントを開く
    public void showCommentFragment(long movieId) {
        // The fragment manager is searched by tag first, so an existing comment dialog is reused
        // instead of a duplicate being created.
        FragmentManager fm = getFragmentManager();
        CommentFragment commentFragment = (CommentFragment) fm.findFragmentByTag(TAG_FRAGMENT_COMMENT);
        if (fm.findFragmentByTag(TAG_FRAGMENT_COMMENT) == null) {
            commentFragment = CommentFragment.newInstance(movieId);
        }
        commentFragment.show(fm, TAG_FRAGMENT_COMMENT);
    }

    // CommentModel
    public void getCommentList(long movieId, String sort, String lastTimeStamp, CommentModelTaskListener commentListener) {
        // Pass-through to the CommentModel built in onCreate; the result is delivered to the given
        // listener.
        mCommentModel.fetchCommentList(movieId, sort, lastTimeStamp, commentListener);
    }

    /**
     * Deletes through the shared CommentModel and reports the outcome to the given listener.
     */
    public void delComment(long commentId, CommentModelTaskListener commentListener) {
        mCommentModel.delComment(commentId, commentListener);
    }

    /**
     * Reports the comment through the shared CommentModel, with the outcome sent to the given
     * listener.
     */
    public void reportComment(long commentId, CommentModelTaskListener commentListener) {
        mCommentModel.reportComment(commentId, commentListener);
    }

    /**
     * Exposes the loader and its LRU cache, which the user icon and the info fragment also use.
     */
    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
