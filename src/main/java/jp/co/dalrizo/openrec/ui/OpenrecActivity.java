/*
 * Previews a source video, lets the user pick a start and stop time on a range slider, and can
 * record a voice or camera clip while that range plays, then trims the results when the screen
 * closes. onCreate loads a MovieEditModel, attaches a retained EditVideoFragment and points the
 * main VideoView at the source; the prepared listener restores the saved position and range.
 * Recording runs onRecMovie or onRecVoice, then startCountDown, then a delayed CountDownTask that
 * starts the recorder fragment and playback together; a 200 ms timer watches playback and calls
 * onRecComplete at the stop time. The two loading flags and mCurrentStatus are shared by most
 * methods: while a video is loading, playback and recording requests are ignored and a loading
 * dialog stays up. finish() defers the real close to a background task that trims the files and
 * notifies the static TrimCallback list.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.ui.widget.SquareVideoView;
import jp.co.dalrizo.openrec.ui.widget.VideoRangeSliderView;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.MovieParser;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * Besides being the screen, this activity receives range slider moves, commands from the edit
 * fragment, alert dialog button presses and the recorder fragment's end-of-initialization signal,
 * all through the interfaces below.
 */
public class OpenrecActivity extends Activity
        implements VideoRangeSliderView.OnMoveListener,
                   EditVideoFragment.OnFragmentInteractionListener,
                   AlertDialogFragment.OnButtonClickListener,
                   RecFragmentBase.InitCallback {
    private static final String TAG = OpenrecActivity.class.getSimpleName();
    /**
     * Static, so it outlives any one activity instance; trim() and trimIconVideoIfNeeded() iterate
     * copies of it from background threads after each successful trim.
     */
    private static ArrayList<TrimCallback> sTrimCallbacks = new ArrayList<>();
    /**
     * Duplicates are not filtered, so a callback added twice is notified twice; remove drops only
     * one occurrence per call.
     */
    public static void addTrimCallback(TrimCallback callback) {
        sTrimCallbacks.add(callback);
    }
    public static void removeTrimCallback(TrimCallback callback) {
        sTrimCallbacks.remove(callback);
    }

    /**
     * Holds the recorder fragment's view (the camera preview for movie recording); its size is set
     * to a quarter of the shorter screen side in onCreate.
     */
    private View mIconLayout;
    /**
     * Kept so onPause can remove the pending countdown from mHandler before it fires.
     */
    private Runnable mCountDownTask;
    private CountDownFragment mCountDownFragment;
    /**
     * Request codes passed to AlertDialogFragment and routed back through onPositiveClick; the two
     * public ones are also visible to other classes.
     */
    private static final int ALERT_DIALOG_TYPE_CONFIRM_RESET = 10;
    private static final int ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_MOVIE = 11;
    private static final int ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_VOICE = 12;
    public static final int ALERT_DIALOG_TYPE_DELETE_INVALID_FILE = 13;
    public static final int ALERT_DIALOG_TYPE_INVALID_START_VIDEO = 14;
    /**
     * Bundle key under which onSaveInstanceState stores mCurrentStatus for restoration in
     * onCreate.
     */
    private static final String STATE_CURRENT_STATE = "current_state";
    private static final String TAG_FRAGMENT_EDIT_VIDEO = "fragment_edit_video";
    /**
     * The same full and reduced volume levels that startVideo applies as literals to the main
     * player.
     */
    public static final float VIDEO_VOLUME_LEVEL_ONLY = 1.0f;
    public static final float VIDEO_VOLUME_LEVEL_WITH_PLAY_REC = 0.2f;

    /**
     * Lets the inner runnables and the timer task call runOnUiThread on this activity.
     */
    private OpenrecActivity mSelf;
    private VideoView mVideoView;
    private SquareVideoView mIconVideoView;
    private View mIconVideoViewLayout;
    private RecFragmentBase mRecFragment = null;
    private ProgressDialogFragment mProgress = null;
    private EditVideoFragment mEditVideoFragment;
    private MovieEditModel mMovieEditModel;
    /**
     * Each flag is true from the moment a path is handed to its view until that view's prepared
     * listener runs; while either is set, startVideo, startCountDown and onRecResume return
     * without doing anything.
     */
    private boolean mVideoLoading = false;
    private boolean mIconVideoLoading = false;
    /**
     * Allows one automatic reload when the main video fails before it has ever been prepared.
     */
    private boolean mVideoFirstError = true;
    private Handler mHandler;
    /**
     * Image resources for the start/stop button, replaced by applyPalette when custom drawables
     * exist; the button's tag always holds the default play or pause id, so state checks read the
     * tag rather than the image.
     */
    private int mStartIconResId = R.drawable.edit_video_icon_play;
    private int mStopIconResId = R.drawable.edit_video_icon_pause;
    /**
     * Polls playback every 200 ms while the video plays; cancelled and nulled whenever playback
     * stops.
     */
    private Timer mVideoIntervalTimer;

    private View mRecNoticeView;
    private ImageView mRecNoticeImageView;
    /**
     * Drives the blinking of the recording notice image, one toggle per second.
     */
    private Timer mRecNoticeAnimationTimer;
    private ImageButton mStartStopButton;

    /**
     * IDLE, RECORDING or PAUSING; the start/stop button is made visible by stopVideo and the touch
     * listener only while this is IDLE.
     */
    private RecFragment.Status mCurrentStatus;

    // Player of the main video, set once it has been prepared
    private MediaPlayer mVideoMediaPlayer = null;
    /**
     * Runs each time the main VideoView finishes preparing: start then pause puts the player into
     * a paused state, which is then moved to the model's saved current time.
     */
    class OnVideoPrepareListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Stored so startVideo can set the volume, and so the error listener can tell whether
            // a prepare has ever succeeded.
            mVideoMediaPlayer = mp;
            mVideoLoading = false;
            mVideoFirstError = true;
            mVideoView.start();
            mVideoView.pause();
            mVideoView.seekTo(mMovieEditModel.getCurrentTime());
            // Only the first prepare derives the range from the duration; a range loaded from
            // saved state is kept as it is.
            if (!mMovieEditModel.isPrepared()) {
                mMovieEditModel.prepare(mp.getDuration());
            }
            // Shows the length of the selected range: each time is divided to whole seconds before
            // subtracting, e.g. start 1500 and stop 12900 give 12 - 1 = 11, shown as 0:11.
            setTimetable((mMovieEditModel.getStopTime() / 1000)
                       - (mMovieEditModel.getStartTime() / 1000));
            // The loading dialog closes only if the icon video has finished loading too.
            hideLoadingIfPossible();
        }
    }

    class OnVideoErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Retry loading once before the first successful prepare; on a second failure notify the user
            mp.reset();
            // Once a prepare has succeeded, every later error simply reloads the source with no
            // retry limit.
            if (mVideoMediaPlayer == null) {
                if (mVideoFirstError) {
                    mVideoFirstError = false;
                    setInitialVideo();
                } else {
                    // The dialog's positive button maps to ALERT_DIALOG_TYPE_INVALID_START_VIDEO,
                    // which closes the screen.
                    invalidStartVideoNotify(getString(R.string.edit_video_invalid_start_video));
                }
            } else {
                setInitialVideo();
            }
            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog.
            return true;
        }
    }
    private OnVideoErrorListener mVideoErrorListener = new OnVideoErrorListener();

    private OnVideoPrepareListener mVideoPrepareListener = new OnVideoPrepareListener();

    /**
     * Called by a movie recorder fragment once its camera setup has finished (showRecFragment
     * registers this callback only for movie recording). With a working camera it starts the same
     * 4 second countdown that startCountDown starts directly for voice; otherwise it hides the
     * preview area and no recording begins.
     */
    @Override
    public void initEnd() {
        if (mRecFragment != null && mRecFragment.isInitializedCamera()) {
            mEditVideoFragment.hide();
            mStartStopButton.setVisibility(View.GONE);
            mCountDownFragment = new CountDownFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.edit_video_wrapper, mCountDownFragment);
            ft.commit();
            mCountDownTask = new CountDownTask(MovieEditModel.RecType.MOVIE);
            // The countdown overlay is shown for 4000 ms before recording and playback start.
            mHandler.postDelayed(mCountDownTask, 4000);
        } else {
            mIconLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posted with a delay on mHandler; skips all work if the activity was destroyed during the
     * countdown.
     */
    class CountDownTask implements Runnable {
        MovieEditModel.RecType mRecType;
        CountDownTask(MovieEditModel.RecType recType) {
            mRecType = recType;
        }
        @Override
        public void run() {
            if (!isDestroyed()) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // Marks the model as recorded before anything starts, so onResume will
                        // show the completed state even if recording is interrupted.
                        mEditVideoFragment.changeRecording(true);
                        mMovieEditModel.setRecorded(true);

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.remove(mCountDownFragment);
                        ft.commit();
                        mCountDownFragment = null;

                        mEditVideoFragment.hide();
                        mStartStopButton.setVisibility(View.GONE);
                        mRecNoticeView.setVisibility(View.VISIBLE);

                        // The recorder starts before playback so the recording covers the range
                        // from its first frame; startVideo still returns early if a video is
                        // loading.
                        startRec();
                        mEditVideoFragment.changeState(EditVideoFragment.Status.RECORDING);

                        startVideo();
                    }
                };
                mSelf.runOnUiThread(r);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelf = this;

        // Rotation is applied before the layout is chosen, because the layout depends on the
        // current orientation.
        ActivityRotationUtil.setRotation(OpenrecActivity.this);

        synchronized (mFinishTaskLock) {
            mFinishTask = null;
        }

        mHandler = new Handler();

        mVideoLoading = false;
        mIconVideoLoading = false;

        if (ActivityRotationUtil.isLandscape(this)) {
            setContentView(R.layout.activity_edit_video_land);
        } else {
            setContentView(R.layout.activity_edit_video);
        }
        applyPalette();
        mMovieEditModel = new MovieEditModel();
        mMovieEditModel.load(this);
        // A reset flag stored in preferences is consumed once: the saved range is discarded and
        // the flag is cleared.
        if (RequestUtils.getPrefModelReset(getApplicationContext())) {
            mMovieEditModel.resetRange();
            RequestUtils.setPrefModelReset(false, getApplicationContext());
        }
        // On first creation the edit fragment is created and retained; after recreation the
        // retained instance is found again by tag and the recording status comes back from the
        // bundle.
        if (savedInstanceState == null) {
            mEditVideoFragment = new EditVideoFragment();
            mEditVideoFragment.setRetainInstance(true);

            Bundle args = new Bundle();
            args.putString("jp.co.dalrizo.openrec_android.extra.video_path", MovieEditModel.getVideoPath(this));
            args.putBoolean("jp.co.dalrizo.openrec_android.extra.is_one_stream", getIntent().getBooleanExtra("IS_ONE_STREAM", false));
            mEditVideoFragment.setArguments(args);

            getFragmentManager().beginTransaction().add(R.id.container, mEditVideoFragment, TAG_FRAGMENT_EDIT_VIDEO).commit();
            mCurrentStatus = RecFragment.Status.IDLE;
        } else {
            mEditVideoFragment = (EditVideoFragment) getFragmentManager().findFragmentByTag(TAG_FRAGMENT_EDIT_VIDEO);
            mCurrentStatus = (RecFragment.Status) savedInstanceState.getSerializable(STATE_CURRENT_STATE);
        }

        mRecNoticeView = findViewById(R.id.edit_video_rec_notice);
        mRecNoticeImageView = (ImageView)findViewById(R.id.edit_video_rec_notice_image);

        mVideoView = (VideoView)findViewById(R.id.edit_video_video);
        mVideoFirstError = true;
        mVideoView.setOnErrorListener(mVideoErrorListener);
        mStartStopButton = (ImageButton)findViewById(R.id.edit_video_start_stop_button);

        // The square size is a quarter of the shorter screen side, e.g. 1080x1920 px gives 270 px,
        // applied to the preview container, the icon video layout and the icon video view.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int videoSize;

        if (dm.widthPixels <= dm.heightPixels) {
            videoSize = dm.widthPixels/4;
        } else {
            videoSize = dm.heightPixels/4;
        }

        mIconLayout = findViewById(R.id.edit_video_icon_layout);
        ViewGroup.LayoutParams ilParams = mIconLayout.getLayoutParams();
        ilParams.height = videoSize;
        ilParams.width = videoSize;

        mIconVideoViewLayout = findViewById(R.id.edit_video_icon_video_layout);
        ViewGroup.LayoutParams ivlParams = mIconVideoViewLayout.getLayoutParams();
        ivlParams.height = videoSize;
        ivlParams.width = videoSize;

        mIconVideoView = (SquareVideoView)findViewById(R.id.edit_video_icon_video);
        ViewGroup.LayoutParams ivParams = mIconVideoView.getLayoutParams();
        ivParams.height = videoSize;
        ivParams.width = videoSize;

        // The prepared listener is attached before setInitialVideo assigns the path, so the first
        // prepare is always handled.
        mVideoView.setOnPreparedListener(mVideoPrepareListener);
        setInitialVideo();

        mVideoView.setOnTouchListener(mVideoTouchListener);
        mStartStopButton.setOnClickListener(mStartStopListener);
        // The tag starts at the play icon to match the paused state.
        mStartStopButton.setTag(R.drawable.edit_video_icon_play);
    }

    /**
     * Looks up optional drawables by name at runtime; when present, they replace the play image
     * right away and the pause image used by startVideo.
     */
    private void applyPalette() {
        if(FileUtils.isResourceExists(this, "my_openrec_edit_video_play", "drawable")) {
            ImageView edit_video_start_stop_button = (ImageView) this.findViewById(R.id.edit_video_start_stop_button);
            mStartIconResId = FileUtils.getResourceId(this, "my_openrec_edit_video_play", "drawable");
            edit_video_start_stop_button.setImageDrawable(getResources().getDrawable(mStartIconResId));
        }
        if(FileUtils.isResourceExists(this, "my_openrec_edit_video_pause", "drawable")) {
            mStopIconResId = FileUtils.getResourceId(this, "my_openrec_edit_video_pause", "drawable");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The main video view is shown only after the opening animation has had time to run.
        showVideoViewDelayed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A recording that already exists puts the edit fragment into the completed state and
        // reloads the recorded clip into the icon view.
        if (mMovieEditModel.isRecorded()) {
            mEditVideoFragment.changeState(EditVideoFragment.Status.RECORD_COMPLETE);
            mEditVideoFragment.show();
            showIconVideoIfNeeded();
        }
        // The model is reloaded from storage and its positions pushed to the slider only once a
        // range exists.
        if (mMovieEditModel.isPrepared()) {
            mMovieEditModel.load(this);
            mEditVideoFragment.preparePosition(mMovieEditModel);
        }
        showLoadingIfNeeded();
    }

    /**
     * Stops playback and abandons any recording in progress or pending, since a recording cannot
     * continue in the background; the model is saved last so the current range survives.
     */
    @Override
    protected void onPause() {
        stopVideo();

        // A recording that was running is paused and then fully discarded by resetRec, not kept.
        if (mCurrentStatus == RecFragment.Status.RECORDING) {
            onRecPause();
            resetRec();

            mEditVideoFragment.show();
        }

        if (mCountDownFragment != null) {
            // The pending countdown is removed first so it cannot start recording after the
            // overlay is gone.
            mHandler.removeCallbacks(mCountDownTask);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(mCountDownFragment);
            ft.commit();
            mCountDownFragment = null;
            mEditVideoFragment.show();
            resetRec();
        }

        mMovieEditModel.save(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_CURRENT_STATE, mCurrentStatus);
    }

    /**
     * Ensures repeated finish() calls start only one finish task; guarded by mFinishTaskLock.
     */
    private EditVideoActivityFinishTask mFinishTask = null;
    private Object mFinishTaskLock = new Object();
    @Override
    public void finish() {
        synchronized (mFinishTaskLock) {
            if(mFinishTask == null) {
                mFinishTask = new EditVideoActivityFinishTask(this);
                mFinishTask.execute();
            }
        }
    }

    /**
     * Static so it holds the activity only through its field; it shows a progress dialog around
     * the background trim.
     */
    private static class EditVideoActivityFinishTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialogFragment mProgress = null;
        private OpenrecActivity mActivity;

        public EditVideoActivityFinishTask(OpenrecActivity activity) {
            mActivity = activity;
        }

        /**
         * If the slider moved and nothing was recorded, the source and any icon recording are
         * trimmed to the range; if the slider did not move and nothing was recorded, the saved
         * game path and facecam file are cleared. The result is RESULT_OK if the slider moved or
         * the fragment reports a trim, else RESULT_CANCELED.
         */
        @Override
        public Integer doInBackground(Void... params) {
            mActivity.mEditVideoFragment.changeRecording(false);
            if (mActivity.mEditVideoFragment.isSliderChanged()) {
                if (!mActivity.mMovieEditModel.isRecorded()) {
                    String playingRecFilepath = MovieEditModel.getOutputFilePath(mActivity, MovieEditModel.RecType.MOVIE_PLAYING);
                    File in = new File(playingRecFilepath);
                    if (in.exists()) {
                        LogUtils.LOGD(TAG, "IconVideo:exit");
                        // Set before trim() starts, so the callbacks that trim() notifies report
                        // that an icon video exists.
                        PostVideoActivity.sHasIconVideo = true;
                    }
                    mActivity.trim();
                    mActivity.trimIconVideoIfNeeded();
                }
            } else {
                if (!mActivity.mMovieEditModel.isRecorded()) {
                    MovieEditModel.clearGamePath(mActivity);

                    mActivity.clearIconVideoIfNeeded();
                }
            }

            int result;
            if (mActivity.mEditVideoFragment.isSliderChanged() || mActivity.mEditVideoFragment.isTrimmed()) {
                result = Activity.RESULT_OK;
            } else {
                result = Activity.RESULT_CANCELED;
            }

            // The saved position goes back to the range start, so the next visit opens at the
            // start of the range.
            mActivity.mMovieEditModel.setCurrentTime(mActivity.mMovieEditModel.getStartTime());
            try {
                // Holds the result for 500 ms before onPostExecute closes the screen.
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            // Hides the start/stop button and shows a progress dialog while the background work
            // runs.
            if(mProgress != null) {
                mProgress.getDialog().dismiss();
            }
            mActivity.mStartStopButton.setVisibility(View.GONE);
            mProgress = ProgressDialogFragment.newInstance(null, null);
            mProgress.show(mActivity.getFragmentManager(), "openrec_progress_dialog");
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Any exception from dismissing, such as a dialog already gone, is ignored so the
            // screen still closes.
            try {
                mProgress.getDialog().dismiss();
            } catch(Exception ignored) {
            }
            mProgress = null;
            mActivity.superFinish(result);
        }
    }

    /**
     * Sets the result, performs the real Activity.finish and replaces the transition with the
     * close animations.
     */
    private void superFinish(int result) {
        setResult(result);
        super.finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    /**
     * When the left handle moved, the play position jumps to it; otherwise, when the right handle
     * moved, it jumps there, and the seek is forced if the position changed. Example: stored start
     * 2000, stop 10000, current 5000; dragging left to 3000 sets slider to 3000, stores range
     * 3000..10000 with current 3000, seeks both views to 3000 and shows 0:03.
     */
    @Override
    public void onChange(VideoRangeSliderView view, int left, int right, int slider, boolean moveSeek) {
        // Any playback is paused first, so the polling timer does not overwrite the position being
        // chosen.
        if (mVideoView.isPlaying()) {
            stopVideo();
        }

        int beforeLeft = mMovieEditModel.getStartTime();
        int beforeRight = mMovieEditModel.getStopTime();
        int beforeSlider = mMovieEditModel.getCurrentTime();

        if (beforeLeft != left) {
            slider = left;
            if (beforeSlider != slider) {
                mEditVideoFragment.notifyVideoPosition(slider);
                moveSeek = true;
            }
        } else if (beforeRight != right) {
            slider = right;
            if (beforeSlider != slider) {
                mEditVideoFragment.notifyVideoPosition(slider);
                moveSeek = true;
            }
        }

        // Before the first prepare there is no range to update, so only the seek is applied.
        if (mMovieEditModel.isPrepared()) {
            mMovieEditModel.setRange(left, right, slider);
        }

        if (moveSeek) {
            int seek = (int)Math.floor(slider);
            mVideoView.seekTo(seek);
            seekToIconVideoView(seek);
            // Integer division truncates to whole seconds before formatting.
            setTimetable(slider / 1000);
        }
    }

    /**
     * The edit fragment's done action stops playback and goes through the deferred finish.
     */
    @Override
    public void onComplete() {
        if (mVideoView.isPlaying()) {
            stopVideo();
        }
        finish();
    }

    /**
     * An earlier recording made during playback must be confirmed for removal before a new voice
     * recording; otherwise the countdown starts at once.
     */
    @Override
    public void onRecVoice() {
        String videoPath = MovieEditModel.getOutputFilePath(this, MovieEditModel.RecType.MOVIE_PLAYING);
        File out = new File(videoPath);
        if (out.exists()) {
            confirmRemovePlayingVideo(MovieEditModel.RecType.VOICE);
        } else {
            startCountDown(MovieEditModel.RecType.VOICE);
        }
    }

    /**
     * Same as onRecVoice, but for a camera recording.
     */
    @Override
    public void onRecMovie() {
        String videoPath = MovieEditModel.getOutputFilePath(this, MovieEditModel.RecType.MOVIE_PLAYING);
        File out = new File(videoPath);
        if (out.exists()) {
            confirmRemovePlayingVideo(MovieEditModel.RecType.MOVIE);
        } else {
            startCountDown(MovieEditModel.RecType.MOVIE);
        }
    }

    /**
     * Pauses recording and playback, then asks whether to discard the recording; the negative
     * answer does nothing, so the recording stays paused.
     */
    @Override
    public void onRecStop() {
        stopRecAnimation();
        stopVideo();
        mRecFragment.pauseRec();
        mEditVideoFragment.pauseRec();

        mRecNoticeView.setVisibility(View.GONE);
        confirmReset();

        mEditVideoFragment.changeRecording(false);
        mCurrentStatus = RecFragment.Status.PAUSING;
    }

    /**
     * Pauses the recorder, the edit fragment's recording state and playback, and hides the notice.
     */
    @Override
    public void onRecPause() {
        stopRecAnimation();
        stopVideo();
        mRecFragment.pauseRec();
        mEditVideoFragment.pauseRec();

        mRecNoticeView.setVisibility(View.GONE);
        mCurrentStatus = RecFragment.Status.PAUSING;
    }

    /**
     * Ignored while a video is loading; otherwise the recorder resumes first and playback restarts
     * only if that succeeded.
     */
    @Override
    public void onRecResume() {
        if (mVideoLoading || mIconVideoLoading) {
            return;
        }

        startRecAnimation();
        mEditVideoFragment.resumeRec();
        // A failed resume rolls back to the pre-recording state and shows the error dialog.
        if (!mRecFragment.resumeRec()) {
            stopVideo();
            onRecPause();
            resetRec();

            mEditVideoFragment.show();

            invalidRecordingNotify(getString(R.string.edit_video_rec_invalid_start));
            return;
        }

        mRecNoticeView.setVisibility(View.VISIBLE);
        startVideo();
        mCurrentStatus = RecFragment.Status.RECORDING;
    }

    /**
     * Stops the recorder off the main thread behind a progress dialog; the listener then restores
     * the editing screen on the main thread.
     */
    private static class RecordCompleteTask extends AsyncTask<Void, Void, Boolean> {
        private OpenrecActivity mActivity;
        private RecFragmentBase mRecFragment;
        private RecordCompleteTaskListener mListener;
        private ProgressDialogFragment mProgress = null;

        public RecordCompleteTask(OpenrecActivity activity,
                                  RecFragmentBase recFragment,
                                  RecordCompleteTaskListener listener) {
            mActivity = activity;
            mRecFragment = recFragment;
            mListener = listener;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // ret is true only if stopRec returns without throwing.
            Boolean ret;
            // A failed stop is reported to the user in onPostExecute
            try {
                mRecFragment.stopRec();
                ret = true;
            } catch(Exception e) {
                ret = false;
            }
            return ret;
        }

        /**
         * Hides the start/stop button and shows the progress dialog before the stop begins.
         */
        @Override
        protected void onPreExecute() {
            if(mProgress != null) {
                mProgress.getDialog().dismiss();
            }
            mActivity.mStartStopButton.setVisibility(View.GONE);
            mProgress = ProgressDialogFragment.newInstance(null, null);
            mProgress.show(mActivity.getFragmentManager(), "openrec_progress_dialog");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The listener runs before the dialog is dismissed and before any failure notice, so
            // the screen is restored even when stopping failed.
            mActivity.mStartStopButton.setVisibility(View.VISIBLE);
            mListener.RecordCompleteEnd();
            try {
                mProgress.getDialog().dismiss();
            } catch(Exception ignored) {
            }
            mProgress = null;
            if (!result) {
                mActivity.invalidRecordingNotify(mActivity.getString(R.string.edit_video_rec_invalid_reset));
            }
        }
    }

    /**
     * Lets RecordCompleteTask call back into this activity without being an inner class.
     */
    private interface RecordCompleteTaskListener {
        void RecordCompleteEnd();
    }
    /**
     * Guards mRecordCompleteTask; both the onRecComplete runnable and the listener below take this
     * lock.
     */
    private Object mRecordCompleteTaskLockObject = new Object();
    private RecordCompleteTask mRecordCompleteTask = null;
    /**
     * Runs after the recorder has stopped. It finishes the recorder, resets the button, shows the
     * completed edit state, removes the recorder fragment, returns to IDLE, clears the task so a
     * later completion can run, and reloads both videos from the range start.
     */
    private RecordCompleteTaskListener mRecordCompleteTaskListener = new RecordCompleteTaskListener() {
        @Override
        public void RecordCompleteEnd() {
            synchronized (mRecordCompleteTaskLockObject) {
                mRecFragment.stopRecPost();

                mStartStopButton.setImageResource(mStartIconResId);
                mStartStopButton.setTag(R.drawable.edit_video_icon_play);
                mStartStopButton.setVisibility(View.VISIBLE);

                mIconLayout.setVisibility(View.INVISIBLE);
                mIconVideoViewLayout.setVisibility(View.GONE);

                mEditVideoFragment.changeState(EditVideoFragment.Status.RECORD_COMPLETE);
                if (mMovieEditModel.isPrepared()) {
                    mEditVideoFragment.preparePosition(mMovieEditModel);
                }
                mEditVideoFragment.show();
                // Rewinds before the reload and again afterwards.
                resetSeek();

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(mRecFragment);
                ft.commit();
                mRecFragment = null;

                mCurrentStatus = RecFragment.Status.IDLE;

                mRecordCompleteTask = null;
                stopVideo();
                setInitialVideo();
                showIconVideoIfNeeded();
                resetSeek();
            }
        }
    };
    /**
     * Reached from the recorder or from the playback timer when the stop time is hit; the work is
     * posted to the main thread, and a second call while a stop task exists is ignored.
     */
    @Override
    public void onRecComplete() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mRecordCompleteTaskLockObject) {
                    if(mRecordCompleteTask == null) {
                        mEditVideoFragment.changeRecording(false);
                        mIconLayout.setOnTouchListener(null);
                        stopRecAnimation();
                        mMovieEditModel.setRecorded(true);

                        // The recorder's pre-stop step runs on the main thread before the blocking
                        // stop moves to the background task.
                        mRecFragment.stopRecPre();

                        mRecNoticeView.setVisibility(View.GONE);

                        mVideoView.pause();
                        mIconVideoView.pause();
                        // The polling timer is cancelled so it cannot call onRecComplete again
                        // during the stop.
                        if (mVideoIntervalTimer != null) {
                            mVideoIntervalTimer.cancel();
                            mVideoIntervalTimer = null;
                        }

                        mRecordCompleteTask = new RecordCompleteTask(OpenrecActivity.this,
                                                                     mRecFragment,
                                                                     mRecordCompleteTaskListener);
                        mRecordCompleteTask.execute();
                    }
                }
            }
        });
    }

    /**
     * Picks which recorded file to load into the icon view and loads it; nothing happens while an
     * icon load is in progress or when no recording exists.
     */
    private void showIconVideoIfNeeded() {
        if (mIconVideoLoading) {
            return;
        }
        String videoPath;
        String setPath = null;
        MovieEditModel.RecType recType = null;
        // A playing recording takes precedence over a movie recording; a voice recording overrides both
        videoPath = MovieEditModel.getOutputFilePath(this, MovieEditModel.RecType.MOVIE_PLAYING);
        File out = new File(videoPath);
        if (out.exists()) {
            setPath = videoPath;
            recType = MovieEditModel.RecType.MOVIE_PLAYING;
        }

        videoPath = MovieEditModel.getOutputFilePath(this, MovieEditModel.RecType.MOVIE);
        out = new File(videoPath);
        if (out.exists()) {
            if (setPath == null) {
                setPath = videoPath;
                recType = MovieEditModel.RecType.MOVIE;
            } else {
                // A movie recording is deleted when a playing recording exists, so only one of the
                // two is kept.
                new File(videoPath).delete();
            }
        }

        videoPath = MovieEditModel.getOutputFilePath(this, MovieEditModel.RecType.VOICE);
        out = new File(videoPath);
        if (out.exists()) {
            setPath = videoPath;
            recType = MovieEditModel.RecType.VOICE;
        }

        if (setPath != null) {
            // Places the icon layout in the parent's top-right corner, inside the padding plus
            // margin. Example: parent 1080 wide with no padding, margin 4, width 270: left is 1080
            // - 4 - 270 = 806, top 4, right margin 1080 - 270 - 806 = 4.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mIconVideoViewLayout.getLayoutParams();
            MovingListener movingListener = new MovingListener(this);
            View parentLayout = (View)mIconVideoViewLayout.getParent();
            int margin = movingListener.getMargin();
            int top = parentLayout.getPaddingTop() + margin;
            int left = parentLayout.getWidth() - parentLayout.getPaddingRight() - margin - params.width;
            int pw = parentLayout.getWidth();
            int ph = parentLayout.getHeight();
            params.setMargins(left, top, pw - params.width - left, ph - params.height - top);
            parentLayout.requestLayout();
            mIconVideoViewLayout.setOnTouchListener(movingListener);

            // When the recorded clip is ready it is paused at the matching position and the
            // loading dialog closes if the main video is ready too.
            mIconVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mIconVideoLoading = false;
                    mIconVideoView.start();
                    mIconVideoView.pause();
                    seekToIconVideoView(mMovieEditModel.getCurrentTime());
                    hideLoadingIfPossible();
                }
            });
            if (recType != null) {
                switch (recType) {
                    case MOVIE:
                        mIconVideoViewLayout.setVisibility(View.VISIBLE);
                        break;
                    case VOICE:
                        mIconVideoViewLayout.setVisibility(View.INVISIBLE);
                        break;
                    case MOVIE_PLAYING:
                        // Playing recording type 1 is shown, any other is hidden;
                        // trimIconVideoIfNeeded treats 1 as movie and 2 as voice.
                        if (MovieEditModel.getPlayingRecType(getApplicationContext()) == 1) {
                            mIconVideoViewLayout.setVisibility(View.VISIBLE);
                        } else {
                            mIconVideoViewLayout.setVisibility(View.INVISIBLE);
                        }
                        break;
                    default:
                        mIconVideoViewLayout.setVisibility(View.GONE);
                        break;
                }
            }
            // Set before the path so the prepared callback always clears it.
            mIconVideoLoading = true;
            try {
                mIconVideoView.setVideoPath(setPath);
            } catch (RuntimeException re) {
                // A clip that cannot be opened produces the invalid recording dialog, whose OK
                // discards the recording.
                LogUtils.LOGD(TAG, "exception trapped");
                re.printStackTrace();

                invalidRecordingNotify( getString(R.string.edit_video_rec_invalid_reset) );
                return;
            }
            if (recType != null) {
                // Stores which kind of recording is now loaded.
                MovieEditModel.savePath(this, recType);
            }
            showLoadingIfNeeded();
        }
    }

    @Override
    public void onRecReset() {
        confirmReset();
    }

    /**
     * Called when the edit controls hide: while playing, the button image is blanked; the tag
     * stays pause, so a touch brings the image back.
     */
    @Override
    public void onHide() {
        int resId = (int) mStartStopButton.getTag();
        if (resId == R.drawable.edit_video_icon_pause) {
            mStartStopButton.setImageResource(0);
        }
    }

    /**
     * Every branch that discards a recording goes through resetRec; the two remove-playing-video
     * answers then start the chosen countdown.
     */
    @Override
    public void onPositiveClick(int requestCode) {
        switch (requestCode) {
        case ALERT_DIALOG_TYPE_CONFIRM_RESET:
            resetRec();
            break;
        case ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_MOVIE:
            resetRec();
            startCountDown(MovieEditModel.RecType.MOVIE);
            break;
        case ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_VOICE:
            resetRec();
            startCountDown(MovieEditModel.RecType.VOICE);
            break;
        case ALERT_DIALOG_TYPE_DELETE_INVALID_FILE:
            resetRec();
            break;
        case ALERT_DIALOG_TYPE_INVALID_START_VIDEO:
            finish();
            break;
        default:
        }
    }

    /**
     * Every dialog's negative answer is ignored.
     */
    @Override
    public void onNegativeClick(int requestCode) {
        switch (requestCode) {
        default:
        }
    }

    /**
     * Ignored while a video is loading. Stops playback, rewinds to the range start, trims the
     * source to the range in the background and adds the recorder fragment; for voice the
     * countdown starts here, for movie it starts from initEnd once the camera is ready.
     */
    private void startCountDown(MovieEditModel.RecType recType) {
        if (mVideoLoading || mIconVideoLoading) {
            return;
        }
        stopVideo();
        resetSeek();
        trim();
        showRecFragment(recType);

        if (recType == MovieEditModel.RecType.VOICE) {
            mEditVideoFragment.hide();
            mStartStopButton.setVisibility(View.GONE);
            mCountDownFragment = new CountDownFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.edit_video_wrapper, mCountDownFragment);
            ft.commit();
            mCountDownTask = new CountDownTask(recType);
            mHandler.postDelayed(mCountDownTask, 4000);
        }
    }

    public interface TrimCallback {
        void processComplete(boolean hasIconVideo);
    }

    /**
     * Clears sCanPostVideo and sets sTrimmedDuration to the range length in ms before the
     * asynchronous trim, e.g. 3000 to 13000 gives 10000. Any old output is deleted first. A
     * canonical path failure is rethrown unchecked; a trim failure is only logged, with no
     * callback and no saved path.
     */
    private void trim() {
        LogUtils.LOGD(TAG, "trim:start");
        PostVideoActivity.sCanPostVideo = false;
        PostVideoActivity.sTrimmedDuration = mMovieEditModel.getStopTime() - mMovieEditModel.getStartTime();
        final String inputFile;
        final String outputFile;
        try {
            final String videoPath = MovieEditModel.getVideoPath(this);
            inputFile = new File(videoPath).getCanonicalPath();
            File out = new File(MovieEditModel.getGameOutputFilePath(this));
            outputFile = out.getCanonicalPath();
            if (out.exists()) {
                out.delete();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    MovieParser.trimVideo(inputFile, outputFile,
                            mMovieEditModel.getStartTime(),
                            mMovieEditModel.getStopTime());
                    // The game path is saved only after the trim succeeds.
                    MovieEditModel.saveGamePath(OpenrecActivity.this.getApplicationContext());
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                // The callbacks run on the background thread, over a copy of the static list, so
                // a callback may remove itself.
                for (TrimCallback callback : new ArrayList<>(sTrimCallbacks)) {
                    if (callback != null) {
                        callback.processComplete(PostVideoActivity.sHasIconVideo);
                    }
                }
                return null;
            }
        };
        asyncTask.execute();
    }

    /**
     * Maps the stored playing recording type to an output kind (2 voice, 1 movie, any other value
     * does nothing), then trims the playing recording to the same range into that kind's path.
     */
    private void trimIconVideoIfNeeded() {
        MovieEditModel.RecType recType;
        String path;
        final String outputFile;

        int playingRecType = MovieEditModel.getPlayingRecType(getApplicationContext());
        if (playingRecType == 2) {
            recType = MovieEditModel.RecType.VOICE;
        } else if (playingRecType == 1) {
            recType = MovieEditModel.RecType.MOVIE;
        } else {
            return;
        }

        try {
            String playingVideoPath = MovieEditModel.getOutputFilePath(this, MovieEditModel.RecType.MOVIE_PLAYING);
            File in = new File(playingVideoPath);
            if (!in.exists()) {
                return;
            }
            path = in.getCanonicalPath();

            String videoPath = MovieEditModel.getOutputFilePath(this, recType);
            File out = new File(videoPath);

            outputFile = out.getCanonicalPath();
            if (out.exists()) {
                out.delete();
            }
        } catch (IOException e) {
            // Path errors skip the icon trim silently.
            return;
        }
        // The path is recorded before the background trim runs.
        MovieEditModel.savePath(this, recType);

        final String inputFile = path;

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    MovieParser.trimVideo(inputFile, outputFile,
                            mMovieEditModel.getStartTime(),
                            mMovieEditModel.getStopTime());
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                // After a successful icon trim, the callbacks are told no separate icon video
                // remains.
                PostVideoActivity.sHasIconVideo = false;
                for (TrimCallback callback : new ArrayList<>(sTrimCallbacks)) {
                    if (callback != null) {
                        callback.processComplete(PostVideoActivity.sHasIconVideo);
                    }
                }
                return null;
            }
        };
        asyncTask.execute();
    }

    /**
     * Deletes the facecam file recorded in the preferences, and its key, only when no recording
     * was made in this session.
     */
    private void clearIconVideoIfNeeded() {
        SharedPreferences sp = getSharedPreferences("db_openrec", MODE_PRIVATE);
        String path = sp.getString("openrec_facecam_movie_path", null);
        if (path != null) {
            if (!mMovieEditModel.isRecorded()) {
                File out = new File(path);
                out.delete();

                SharedPreferences.Editor editor = sp.edit();
                editor.remove("openrec_facecam_movie_path");
                // apply writes the preference removal asynchronously.
                editor.apply();
            }
        }
    }

    /**
     * Waits for the delay stored as an integer string resource, then shows the main view and loads
     * any recorded clip, unless the activity was destroyed meanwhile.
     */
    private void showVideoViewDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) {
                    return;
                }
                mVideoView.setVisibility(View.VISIBLE);
                showIconVideoIfNeeded();
            }
        }, Integer.parseInt(getString(R.string.activity_animation_duration)));
    }

    /**
     * Marks the main video as loading; the prepared or error listener runs next.
     */
    private void setInitialVideo() {
        final String videoPath = MovieEditModel.getVideoPath(this);
        mVideoLoading = true;
        mVideoView.setVideoURI(Uri.parse(videoPath));
    }

    /**
     * Formats seconds as m:ss, e.g. 75 gives min 1 and sec 15, shown as 1:15; callers pass whole
     * seconds.
     */
    private void setTimetable(float time) {
        int min = (int)Math.floor(time / 60);
        int sec = (int)Math.floor(time % 60);
        String timeStr = String.format(Locale.getDefault(), "%d:%02d", min, sec);
        mEditVideoFragment.setTimeText(timeStr);
    }

    /**
     * Toggles playback of the range from the start/stop button.
     */
    View.OnClickListener mStartStopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtils.LOGD(TAG, "mStartStopListener onClick");
            if (mVideoView.isPlaying()) {
                stopVideo();
            } else {
                startVideo();
            }
        }
    };

    /**
     * Any touch-down on the video shows the edit controls with fresh slider positions; the button
     * is shown only when IDLE, and its image is set from the default resource id stored in its
     * tag. Returning true consumes the whole gesture.
     */
    View.OnTouchListener mVideoTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mMovieEditModel.isPrepared()) {
                    mEditVideoFragment.preparePosition(mMovieEditModel);
                }
                mEditVideoFragment.show();
                if (mCurrentStatus == RecFragment.Status.IDLE) {
                    mStartStopButton.setVisibility(View.VISIBLE);
                }
                int resId = (int)mStartStopButton.getTag();
                mStartStopButton.setImageResource(resId);
            }
            return true;
        }
    };

    /**
     * Ignored while a video is loading. Starts both views, switches the button to pause and starts
     * the polling timer.
     */
    private void startVideo() {
        if (mVideoLoading || mIconVideoLoading) {
            return;
        }
        // Lower the main video volume while the icon video is shown
        try {
            // The catch also covers a player that has not been prepared yet.
            if (mIconVideoViewLayout.getVisibility() == View.GONE) {
                mVideoMediaPlayer.setVolume(1f, 1f);
            } else {
                mVideoMediaPlayer.setVolume(0.2f, 0.2f);
            }
        } catch (Exception ignored) {
        }

        mVideoView.start();
        mIconVideoView.start();

        mStartStopButton.setImageResource(mStopIconResId);
        mStartStopButton.setTag(R.drawable.edit_video_icon_pause);
        // With the controls hidden, the image is blanked but the tag still records pause.
        if (!mEditVideoFragment.isShow()) {
            mStartStopButton.setImageResource(0);
        }

        // Any earlier polling timer is replaced, so only one runs.
        if (mVideoIntervalTimer != null) {
            mVideoIntervalTimer.cancel();
        }
        mVideoIntervalTimer = new Timer();
        // Every 200 ms from now, on the timer thread: reads the position, posts the label update
        // to the main thread, and updates the slider. When playback stopped or reached the stop
        // time (e.g. stop 10000, position 10120) it pauses and stops the timer, then on the main
        // thread completes the recording or rewinds and reloads.
        mVideoIntervalTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                final int current = mVideoView.getCurrentPosition();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setTimetable(current / 1000);
                    }
                });
                mEditVideoFragment.notifyVideoPosition(current);
                if (!mVideoView.isPlaying() || (current >= mMovieEditModel.getStopTime())) {
                    mVideoView.pause();
                    if (mVideoIntervalTimer != null) {
                        mVideoIntervalTimer.cancel();
                        mVideoIntervalTimer = null;
                    }

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            if (mRecFragment != null) {
                                onRecComplete();
                            } else {
                                stopVideo();
                                setInitialVideo();
                                showIconVideoIfNeeded();
                                resetSeek();
                            }
                        }
                    };
                    mSelf.runOnUiThread(r);
                }
            }
        }, 0, 200);
    }

    /**
     * Negative start times are clamped to 0; both views, the model, the label and the slider move
     * to the range start.
     */
    private void resetSeek() {
        int start = mMovieEditModel.getStartTime();
        if (start < 0) {
            start = 0;
        }
        mMovieEditModel.setCurrentTime(start);
        mVideoView.seekTo(start);
        seekToIconVideoView(start);
        setTimetable(start / 1000);
        mEditVideoFragment.notifyVideoPosition(start);
    }

    /**
     * A playing recording shares the source's timeline and takes the same position; other
     * recordings begin at the range start, so the position is offset: start 3000 and msec 5000
     * seek to 2000, msec 2000 gives -1000, clamped to 0.
     */
    private void seekToIconVideoView(int msec) {
        String videoPath;
        videoPath = MovieEditModel.getOutputFilePath(this, MovieEditModel.RecType.MOVIE_PLAYING);
        File out = new File(videoPath);
        int seek;

        if (out.exists()) {
            seek = msec;
        } else {
            seek = msec - mMovieEditModel.getStartTime();
            if (seek < 0) {
                seek = 0;
            }
        }

        mIconVideoView.seekTo(seek);
    }

    /**
     * runOnUiThread runs this at once on the main thread and posts it from any other thread.
     */
    private void stopVideo() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mVideoView.pause();
                mIconVideoView.pause();

                mStartStopButton.setImageResource(mStartIconResId);
                mStartStopButton.setTag(R.drawable.edit_video_icon_play);
                if (mCurrentStatus == RecFragment.Status.IDLE) {
                    mStartStopButton.setVisibility(View.VISIBLE);
                }
                if (mVideoIntervalTimer != null) {
                    mVideoIntervalTimer.cancel();
                    mVideoIntervalTimer = null;
                }
            }
        };
        mSelf.runOnUiThread(r);
    }

    /**
     * For movie recording the preview area is placed top-right, made draggable and shown, and the
     * camera fragment version depends on the OS level; voice uses RecFragment without an init
     * callback. The fragment is added into the preview container.
     */
    private void showRecFragment(MovieEditModel.RecType recType) {
        if (recType == MovieEditModel.RecType.MOVIE) {
            View movingLayout = mIconLayout;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) movingLayout.getLayoutParams();
            MovingListener movingListener = new MovingListener(this);
            View parentLayout = (View) movingLayout.getParent();
            int margin = movingListener.getMargin();
            int top = parentLayout.getPaddingTop() + margin;
            int left = parentLayout.getWidth() - parentLayout.getPaddingRight() - margin - params.width;
            int pw = parentLayout.getWidth();
            int ph = parentLayout.getHeight();
            params.setMargins(left, top, pw - params.width - left, ph - params.height - top);
            parentLayout.requestLayout();
            movingLayout.setOnTouchListener(movingListener);
            mIconLayout.setVisibility(View.VISIBLE);
        }

        if (recType == MovieEditModel.RecType.MOVIE) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Camera2-based recording is used from Lollipop onward.
                mRecFragment = MovieRecFragment.newInstance(RecFragmentBase.DEFAULT_GRAVITY, MovieEditModel.getOutputFilePath(this, recType));
                mRecFragment.setInitCallback(this);
            } else {
                mRecFragment = MovieRec2Fragment.newInstance(RecFragmentBase.DEFAULT_GRAVITY, MovieEditModel.getOutputFilePath(this, recType));
                mRecFragment.setInitCallback(this);
            }
        } else {
            mRecFragment = RecFragment.newInstance(MovieEditModel.getOutputFilePath(this, recType));
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.edit_video_icon_layout, mRecFragment);
        ft.commit();
    }

    /**
     * The status is set to RECORDING before the recorder starts; if start fails the recording is
     * rolled back and the error dialog appears, whose OK calls resetRec again.
     */
    private void startRec() {
        startRecAnimation();
        mCurrentStatus = RecFragment.Status.RECORDING;
        if (!mRecFragment.startRec()) {
            stopVideo();
            onRecPause();
            resetRec();

            mEditVideoFragment.show();

            invalidRecordingNotify(getString(R.string.edit_video_rec_invalid_start));
        }
    }

    /**
     * Replaces any dialog already shown under the shared alert_dialog tag; OK discards the
     * recording.
     */
    private void confirmReset() {
        String text = getString(R.string.edit_video_rec_confirm_reset);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment asyncAlert = AlertDialogFragment.newInstance(text,
                ALERT_DIALOG_TYPE_CONFIRM_RESET,
                R.layout.fragment_alert_dialog, false, false);
        asyncAlert.show(ft, "alert_dialog");
    }

    /**
     * Single-button dialog; its OK discards the recording.
     */
    private void invalidRecordingNotify(String text) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment asyncAlert = AlertDialogFragment.newInstance(text,
                ALERT_DIALOG_TYPE_DELETE_INVALID_FILE,
                R.layout.fragment_alert_dialog_singlebutton,
                true, false);
        asyncAlert.show(ft, "alert_dialog");
    }

    /**
     * Single-button dialog; its OK closes the screen.
     */
    private void invalidStartVideoNotify(String text) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment asyncAlert = AlertDialogFragment.newInstance(text,
                ALERT_DIALOG_TYPE_INVALID_START_VIDEO,
                R.layout.fragment_alert_dialog_singlebutton,
                true, false);
        asyncAlert.show(ft, "alert_dialog");
    }

    /**
     * The request code records the chosen kind, so onPositiveClick starts that kind of countdown
     * after discarding.
     */
    private void confirmRemovePlayingVideo(MovieEditModel.RecType recType) {
        String text = getString(R.string.edit_video_rec_confirm_remove_playing_video);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        int requestType;
        if (recType == MovieEditModel.RecType.MOVIE) {
            requestType = ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_MOVIE;
        } else {
            requestType = ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_VOICE;
        }
        DialogFragment asyncAlert = AlertDialogFragment.newInstance(text,
                requestType, R.layout.fragment_alert_dialog, false, false);
        asyncAlert.show(ft, "alert_dialog");
    }

    /**
     * Discards everything recorded: unmarks the model, prepares it again with the main video's
     * duration, rewinds, stops the icon playback, deletes the fragment's recording, removes the
     * fragment, deletes the recording files, and returns the controls to the pre-recording state.
     * The icon loading flag is cleared because the icon playback is stopped here.
     */
    private void resetRec() {
        mEditVideoFragment.changeRecording(false);
        mIconVideoLoading = false;
        mMovieEditModel.setRecorded(false);
        mMovieEditModel.prepare(mVideoView.getDuration());
        resetSeek();

        mIconVideoView.stopPlayback();
        mEditVideoFragment.changeState(EditVideoFragment.Status.PRE_RECORDING);

        if (mRecFragment != null) {
            mRecFragment.deleteRec();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(mRecFragment);
            ft.commit();
            mRecFragment = null;
        }
        mIconLayout.setVisibility(View.INVISIBLE);
        MovieEditModel.deleteRecFiles(this);
        mIconVideoViewLayout.setVisibility(View.GONE);
        mStartStopButton.setVisibility(View.VISIBLE);
    }

    /**
     * After 1 s, toggles the notice image every second, posted to the main thread through
     * mHandler.
     */
    private void startRecAnimation() {
        mRecNoticeAnimationTimer = new Timer();
        mRecNoticeAnimationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRecNoticeImageView.getVisibility() == View.VISIBLE) {
                            mRecNoticeImageView.setVisibility(View.INVISIBLE);
                        } else {
                            mRecNoticeImageView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    private void stopRecAnimation() {
        if (mRecNoticeAnimationTimer != null) {
            mRecNoticeAnimationTimer.cancel();
            mRecNoticeAnimationTimer = null;
        }
    }

    /**
     * Shows a loading dialog while either video loads or the icon view reports no path, but only
     * if no dialog is already shown; the button is hidden meanwhile.
     */
    private void showLoadingIfNeeded() {
        if ((mVideoLoading || mIconVideoLoading || mIconVideoView.getVideoPath() == null) && mProgress == null) {
            mStartStopButton.setVisibility(View.GONE);
            mProgress = ProgressDialogFragment.newInstance(null, null);
            mProgress = new FinishOnBackProgressDialogFragment();
            mProgress.setArguments(new Bundle());
            mProgress.show(getFragmentManager(), "openrec_loading_fragment");
        }
    }

    /** The loading dialog whose back key closes the screen; a fragment must be a public static class. */
    public static class FinishOnBackProgressDialogFragment extends ProgressDialogFragment {
                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    // Other keys return false, so they keep their default handling.
                    Dialog dialog = super.onCreateDialog(savedInstanceState);

                    // Back key finishes the activity
                    dialog.setOnKeyListener(
                        new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
                                    getActivity().finish();
                                    return true;
                                }else{
                                    return false;
                                }
                            }
                        });
                    return dialog;
                }
    }

    /**
     * Only once both videos are ready: shows the button, dismisses the dialog and redraws the
     * video views.
     */
    private void hideLoadingIfPossible() {
        if (mVideoLoading || mIconVideoLoading) {
            return;
        }
        mStartStopButton.setVisibility(View.VISIBLE);
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        if (mVideoView != null) {
            mVideoView.invalidate();
        }
        if (mIconVideoView != null) {
            mIconVideoView.invalidate();
            if (mIconVideoViewLayout != null) {
                mIconVideoViewLayout.invalidate();
            }
        }
    }

    /**
     * Drags a view by rewriting its margins, keeping it inside the parent's padding plus a 2 dp
     * margin (e.g. 6 px at density 3).
     */
    private static class MovingListener implements View.OnTouchListener
    {
        private int mOldx = 0;
        private int mOldy = 0;
        private int mMargin = 0;

        public MovingListener(Context context) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            mMargin = (int)(2f * dm.density);
        }
        public int getMargin() {
            return mMargin;
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            int x = (int)event.getRawX();
            int y = (int)event.getRawY();

            // Any event other than a move, such as down or up, records the touch point, so the
            // next move is measured from it.
            if (action != MotionEvent.ACTION_MOVE) {
                mOldx = x;
                mOldy = y;
            } else {
                // Drag the view, keeping it inside the parent's padding plus margin
                View parent = (View)v.getParent();
                int t = parent.getPaddingTop() + mMargin;
                int l = parent.getPaddingLeft() + mMargin;
                int b = parent.getHeight() - parent.getPaddingBottom() - mMargin;
                int r = parent.getWidth() - parent.getPaddingRight() - mMargin;
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
                int w = params.width;
                int h = params.height;
                // Example: leftMargin 100, finger moves from x 500 to 530, so left is 130; in a
                // 1080-wide parent with r = 1074 and width 270, a left of 810 would pass r, so it
                // is clamped to 804.
                int left = params.leftMargin + (x - mOldx);
                if (left < l) {
                    left = l;
                } else if (left + w >= r) {
                    left = r - w;
                }
                int top = params.topMargin + (y - mOldy);
                if (top < t) {
                    top = t;
                } else if (top + h >= b) {
                    top = b - h;
                }
                int pw = parent.getWidth();
                int ph = parent.getHeight();
                // The right and bottom margins take the remaining space, so the view keeps its w
                // by h size.
                params.setMargins(left, top, pw - w - left, ph - h - top);
                parent.requestLayout();
                mOldx = x;
                mOldy = y;
            }
            // Returning true keeps the gesture's later move events coming to this listener.
            return true;
        }
    }
}
