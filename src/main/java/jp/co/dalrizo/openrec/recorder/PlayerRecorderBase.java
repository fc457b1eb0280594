/*
 * Runs recording alongside a game screen. It picks one of three paths by which fields are
 * non-null: the camera preview first, then the voice recorder, else a capture method called by
 * name. Subclasses build and remove the overlay views through setViews and removeFrames. startRec
 * reads the immersive state, stores the listener, builds the views, shows a blinking rec icon and
 * starts recording; pauseRec and resumeRec toggle the icon and recording; stopRec stops, removes
 * the frames and may save the file path. Readiness and failure reach the caller through
 * PlayerRecorderListener, and a process-wide crash handler stops recording before passing the
 * crash on.
 */
package jp.co.dalrizo.openrec.recorder;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * mVoiceRecorder is only read in this class, so a subclass must assign it for the voice path to
 * run.
 */
abstract public class PlayerRecorderBase {
    // common initialize
    protected PlayerRecorderListener mListener = null;
    /**
     * Set by createRecIconFrame; while it is null, setIconVisible only cancels the blink timer.
     */
    protected ImageView mRecIconView = null;
    /**
     * Set by createCameraPreviewFrame; when non-null it takes priority over mVoiceRecorder in the
     * prepare, start, pause and stop branches.
     */
    protected PlayingRecordCameraViewBase mCameraPreview = null;
    protected VoiceRecorder mVoiceRecorder = null;
    /**
     * Non-null only while the icon is blinking; stopRecAnimation cancels it and resets it to null.
     */
    private Timer mRecNoticeAnimationTimer = null;
    /**
     * Bound to the looper of the thread that constructs the recorder, so the timer thread posts
     * every icon change through it.
     */
    private Handler mHandler;
    /**
     * Written only by startRec and never read in this class; it is left for subclasses.
     */
    protected boolean mOnImmersive = false;

    /**
     * initEnd reports that recording is ready; invalidRecordingNotify reports that preparing or
     * starting failed.
     */
    public interface PlayerRecorderListener {
        void initEnd();
        void invalidRecordingNotify();
    }

    /**
     * startRec passes its recordingMode here as faceCamera, one of the RECORDING_ constants.
     */
    protected abstract void setViews(Activity activity, int faceCamera, int gamePosition, boolean showRecFrame, int framePosition);

    protected abstract void removeFrames(Activity activity);

    protected PlayerRecorderBase(Context context) {
        // The previous global handler is captured so recording is stopped first and then the crash
        // is still passed on, if a handler was installed before.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The weak reference keeps the global handler from holding this recorder alive; once the
        // recorder is collected, the handler only forwards the crash.
        Thread.setDefaultUncaughtExceptionHandler(newStopRecHandler(new WeakReference<PlayerRecorderBase>(this), defaultHandler));
        // Handler() needs a Looper on the current thread, so the recorder must be built on such a
        // thread, such as the UI thread.
        mHandler = new Handler();
        // Every new recorder saves a fresh edit model and deletes older recording files.
        initMovieEditModel(context);
    }

    /**
     * Returns a handler that stops the blink timer and the active recorder, then hands the same
     * thread and throwable to the previous handler.
     */
    private static Thread.UncaughtExceptionHandler newStopRecHandler(final WeakReference<PlayerRecorderBase> recorderRef, final Thread.UncaughtExceptionHandler defaultHandler) {
        return new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread thread, Throwable ex) {
                PlayerRecorderBase recorder = recorderRef.get();
                if (recorder != null) {
                    recorder.stopRecInternal();
                }
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                }
            }
        };
    }

    /**
     * Views are built before the icon and recording start, because setIconVisible needs
     * mRecIconView and startRecInternal picks its path by mCameraPreview.
     */
    public void startRec(Activity activity, int recordingMode, int cameraViewPosition, boolean needRecordStatus, int statusViewPosition, PlayerRecorderListener listener) {
        // immersive mode check
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            // Only the two immersive bits are kept; if both are set, the result matches neither
            // constant alone, so mOnImmersive becomes false.
            visibility = visibility & (View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            mOnImmersive = visibility == View.SYSTEM_UI_FLAG_IMMERSIVE || visibility == View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        mListener = listener;
        setViews(activity, recordingMode, cameraViewPosition, needRecordStatus, statusViewPosition);
        setIconVisible(View.VISIBLE);
        startRecInternal(activity);
    }

    /**
     * The path is saved only when the caller allows it and the active recorder reports a
     * successful stop; with no recorder, stopRecInternal returns true.
     */
    public void stopRec(Activity activity, boolean isEnableRecord) {
        boolean stopped = stopRecInternal();
        if(!stopped) isEnableRecord = false;
        // hide rec-frame
        removeFrames(activity);
        // record file save
        if(isEnableRecord) {
            // Runs after removeFrames, so the overlay is gone before the file is recorded as the
            // playing movie.
            MovieEditModel.savePath(activity, MovieEditModel.RecType.MOVIE_PLAYING);
        }
    }

    /**
     * Reuses the recorder chosen by startRec without rebuilding views; a voice recording restarts
     * with a path from getRecordFilePath.
     */
    public void resumeRec(Context context) {
        setIconVisible(View.VISIBLE);
        startRecInternal(context);
    }

    /**
     * The camera is paused but the voice recorder is fully stopped. With neither recorder only the
     * icon is hidden, and hiding it with GONE also ends the blink timer.
     */
    public void pauseRec(Context context) {
        setIconVisible(View.GONE);
        if(mCameraPreview != null) {
            mCameraPreview.pauseRec();
        }
        if(mVoiceRecorder != null) {
            mVoiceRecorder.stopRec();
        }
    }

    /**
     * Builds a transparent frame holding a square icon of recIconSize pixels, and keeps the
     * ImageView so the blink code can swap its image.
     */
    protected View createRecIconFrame(Context context, int recIconSize) {
        // ----------------------------------------
        //  Rec icon.
        // ----------------------------------------
        FrameLayout recIconFrame = new FrameLayout(context);
        //noinspection deprecation
        recIconFrame.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

        ImageView recIcon = new ImageView(context);
        recIcon.setImageResource(R.drawable.icon_gamescreen_rec_on01);

        FrameLayout.LayoutParams recIconSizeLayoutParams = new FrameLayout.LayoutParams(recIconSize, recIconSize);
        recIconFrame.addView(recIcon, recIconSizeLayoutParams);
        mRecIconView = recIcon;
        return recIconFrame;
    }

    /**
     * Wraps the preview in a padded white frame and picks the camera view class by API level.
     * mRecordingCameraListener lets that view ask for its size and file path.
     */
    protected View createCameraPreviewFrame(Context context, View.OnTouchListener l) {
        // ----------------------------------------
        //  Root - Camera preview
        // ----------------------------------------
        FrameLayout cameraFrame = new FrameLayout(context);
        // padding
        int padding = (int) context.getResources().getDimension(R.dimen.openrec_face_camera_padding_size);
        cameraFrame.setPadding(padding, padding, padding, padding);
        // bg
        cameraFrame.setBackgroundColor(context.getResources().getColor(android.R.color.white));
        // touch event
        cameraFrame.setOnTouchListener(l);
        // camera preview
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            mCameraPreview = PlayingRecordCameraView.setCameraPreview(cameraFrame, mRecordingCameraListener);
        } else {
            mCameraPreview = PlayingRecordCamera2View.setCameraPreview(cameraFrame, mRecordingCameraListener);
        }
        return cameraFrame;
    }

    /**
     * Recording modes passed through startRec to setViews.
     */
    public static final int RECORDING_NONE = 0;
    public static final int RECORDING_FACECAM = 1;
    public static final int RECORDING_VOICE = 2;

    /**
     * Example: at density 3.0 this gives 60 pixels.
     */
    protected static int getRecIconSize(Context context) {
        // status bar icon適正サイズ (20dpくらい)
        return (int)(20 * context.getResources().getDisplayMetrics().density);
    }
    /**
     * Compares only the vertical gravity bits: BOTTOM sits 10dp above the bottom edge,
     * CENTER_VERTICAL is centred, anything else is 10dp from the top. Example: height 1920,
     * density 3 and view 60 give 1920 - 30 - 60 = 1830 for BOTTOM.
     */
    protected static int getTopPosition(
            Context context,
            int verticalGravity,
            int viewHeight,
            boolean supportHiddenNav
    ) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the full display size without subtracting system decorations such
        // as the navigation bar; getMetrics may report less.
        if(supportHiddenNav) {
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        }
        int displayHeight = metrics.heightPixels;

        int marginTop = (int)(10 * metrics.density);// 10dp margin
        if((verticalGravity & 0xf0) == Gravity.BOTTOM) {
            return displayHeight - marginTop - viewHeight;
        } else if((verticalGravity & 0xf0) == Gravity.CENTER_VERTICAL) {
            return (displayHeight - viewHeight) / 2;
        } else return marginTop;
    }

    /**
     * LEFT gives the 10dp margin and CENTER_HORIZONTAL centres the view; any other value,
     * including no horizontal gravity, puts the view against the right edge. Example: width 1080,
     * density 3 and view 60 give 1080 - 30 - 60 = 990.
     */
    protected static int getRecIconLeftPosition(
            Context context,
            int horizontalGravity,
            int viewWidth,
            boolean supportHiddenNav
    ) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        if(supportHiddenNav) {
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        }
        int displayWidth = metrics.widthPixels;

        int marginLeft = (int)(10 * metrics.density);// 10dp margin
        if((horizontalGravity & 0xf) == Gravity.LEFT) {
            return marginLeft;
        } else if((horizontalGravity & 0xf) == Gravity.CENTER_HORIZONTAL) {
            return (displayWidth - viewWidth) / 2;
        } else return displayWidth - marginLeft - viewWidth;
    }

    /**
     * Mirrors getRecIconLeftPosition but defaults to the left, so with no horizontal gravity the
     * preview sits at the left and the icon at the right.
     */
    protected static int getPreviewLeftPosition(
            Context context,
            int horizontalGravity,
            int viewWidth,
            boolean supportHiddenNav
    ) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        if(supportHiddenNav) {
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        }
        int displayWidth = metrics.widthPixels;

        int marginLeft = (int)(10 * metrics.density);// 10dp margin
        if((horizontalGravity & 0xf) == Gravity.RIGHT) {
            return displayWidth - marginLeft - viewWidth;
        } else if((horizontalGravity & 0xf) == Gravity.CENTER_HORIZONTAL) {
            return (displayWidth - viewWidth) / 2;
        } else return marginLeft;
    }

    /**
     * Only the camera path prepares asynchronously and answers through mRecordPreparedListener;
     * the voice and capture paths report initEnd at once. An exception from prepareRec becomes
     * invalidRecordingNotify.
     */
    protected void preparedRec() {
        try {
            if (mCameraPreview != null) {
                mCameraPreview.prepareRec(mRecordPreparedListener);
            } else if (mVoiceRecorder != null) {
                if (mListener != null) {
                    mListener.initEnd();
                }
            } else {
                if (mListener != null) {
                    mListener.initEnd();
                }
            }
        } catch (Exception e) {
            if (mListener != null) {
                mListener.invalidRecordingNotify();
            }
        }
    }

    // common rec method start, stop
    //--------------------------------------------------------
    protected void startRecInternal(Context context) {
        // Uses the same priority as preparedRec. An exception from any path is reported to the
        // listener and does not propagate to the caller.
        try {
            if (mCameraPreview != null) {
                mCameraPreview.startRec(context);
            } else if (mVoiceRecorder != null) {
                String outputFilePath = getRecordFilePath(context);
                mVoiceRecorder.startRec(outputFilePath);
            } else {
                PlayerRecorderBase.startCaptureInternal();
            }
        } catch (Exception e) {
            if(mListener != null) {
                mListener.invalidRecordingNotify();
            }
        }
    }

    /**
     * Stops the blink timer first, then returns the active recorder's result; the capture path has
     * nothing to stop here and reports true. The crash handler calls this too.
     */
    protected boolean stopRecInternal() {
        stopRecAnimation();
        if (mCameraPreview != null) {
            return mCameraPreview.stopRec();
        } else if (mVoiceRecorder != null) {
            return mVoiceRecorder.stopRec();
        } else {
            return true;
        }
    }
    //rec
    //--------------------------------------------------------

    protected void invalidRecordingNotify() {
        if(mListener != null) {
            mListener.invalidRecordingNotify();
        }
    }

    // rec-icon animation
    //--------------------------------------------------------
    protected void setIconVisible(final int visible) {
        // Even with no icon, a running timer is still cancelled.
        if(mRecIconView == null) {
            stopRecAnimation();
            return;
        }
        try {
            if(visible == View.VISIBLE) {
                // The first blink tick comes one second after this.
                startRecAnimation();
            } else {
                stopRecAnimation();
            }
            // Posted so the visibility change runs on the handler's thread even when called from
            // another thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRecIconView.setVisibility(visible);
                }
            });
        } catch (Exception e) {
            stopRecAnimation();
        }
    }

    /**
     * Each tick runs on the timer thread and posts to mHandler. The icon tag holds the phase: null
     * or true shows a transparent image and stores false; false restores the rec image and stores
     * true. createRecIconFrame sets no tag, so the first tick hides the image and the icon then
     * alternates every second.
     */
    private void startRecAnimation() {
        mRecNoticeAnimationTimer = new Timer();
        mRecNoticeAnimationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mRecIconView == null) return;
                        try {
                            // A GONE icon ends the timer from inside its own tick.
                            if(mRecIconView.getVisibility() == View.GONE) {
                                stopRecAnimation();
                                return;
                            }
                            Object tag = mRecIconView.getTag();
                            if(tag == null) {
                                mRecIconView.setImageResource(android.R.color.transparent);
                                mRecIconView.setTag(false);
                            } else if(tag instanceof Boolean) {
                                if((Boolean)tag) {
                                    mRecIconView.setImageResource(android.R.color.transparent);
                                    mRecIconView.setTag(false);
                                } else {
                                    mRecIconView.setImageResource(R.drawable.icon_gamescreen_rec_on01);
                                    mRecIconView.setTag(true);
                                }
                                mRecIconView.invalidate();
                            }
                        } catch (Exception e) {
                            stopRecAnimation();
                        }
                    }
                });
            }
        }, 1000L, 1000L);
    }

    /**
     * Does nothing when no timer runs. A tick already posted to mHandler can still run once after
     * the timer is cancelled.
     */
    private void stopRecAnimation() {
        if(mRecNoticeAnimationTimer != null) {
            mRecNoticeAnimationTimer.cancel();
            mRecNoticeAnimationTimer = null;
        }
    }
//rec-icon animation
    //--------------------------------------------------------


    // movie-file init
    protected void initMovieEditModel(Context context) {
        // A fresh model is saved before the old recording files are deleted.
        MovieEditModel model = new MovieEditModel();
        model.save(context);
        // delete old record file
        MovieEditModel.deleteRecFiles(context);
    }

    //more file-access
    protected int getCameraPreviewSize(Context context) {
        // Takes a quarter of the shorter display side; example: 1080 x 1920 gives 270.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // プレビュサイズ値をとりあえずハード値
        int previewSize = metrics.widthPixels <= metrics.heightPixels ? metrics.widthPixels / 4 : metrics.heightPixels / 4 ;
        return previewSize;
    }

    /**
     * Both the voice path and the camera view, through mRecordingCameraListener, take their output
     * path from here.
     */
    protected String getRecordFilePath(Context context) {
        String outputFilePath = MovieEditModel.getOutputFilePath(context, MovieEditModel.RecType.MOVIE_PLAYING);
        return outputFilePath;
    }
//more file-access
    //--------------------------------------------------------


    //----------------------------------------------------------
    //  for record prepared
    //----------------------------------------------------------
    private PlayingRecordCameraViewBase.RecordPreparedListener mRecordPreparedListener = new PlayingRecordCameraViewBase.RecordPreparedListener() {
        // preparedRec passes this listener to prepareRec; camera readiness becomes initEnd.
        @Override public void onPrepared() {
            if (mListener != null) {
                mListener.initEnd();
            }
        }
        // An error reports invalidRecordingNotify, so the caller learns that preparation failed.
        @Override public void onError() {
            if (mListener != null) {
                mListener.invalidRecordingNotify();
            }
        }
    };

    //----------------------------------------------------------
    //  for camera preview size and record file path
    //----------------------------------------------------------
    private PlayingRecordCameraViewBase.RecordingCameraListener mRecordingCameraListener = new PlayingRecordCameraViewBase.RecordingCameraListener() {
        // Routes the camera view's requests to the overridable methods, so a subclass that
        // overrides them also changes the preview size and file path.
        @Override public int getPreviewSize(Context context) { return getCameraPreviewSize(context); }
        @Override public String getFilePath(Context context) { return getRecordFilePath(context); }
    };

    //etc
    //--------------------------------------------------------
    public static void startCaptureInternal() {
        // Looks up the capture method by class and method name at run time. If it throws while
        // called from startRecInternal, that catch reports invalidRecordingNotify.
        RequestUtils.invokeMethod(
                "jp.co.dalrizo.openrec.Openrec",
                "startCaptureInternal",
                null
        );
    }
}
