/*
 * Defines the abstract camera preview surface that recorders build on. It is a TextureView whose
 * subclasses implement preparing, starting, pausing and stopping a recording. This base class
 * supplies shared encoder constants and asks the RecordingCameraListener for the preview size and
 * output path. Constructing a view replaces the process-wide default uncaught exception handler,
 * so a crash first stops the recording and then passes the exception to the default handler that
 * was installed before.
 */
package jp.co.dalrizo.openrec.recorder;

import android.content.Context;
import android.os.Handler;
import android.view.TextureView;

import java.lang.ref.WeakReference;

public abstract class PlayingRecordCameraViewBase extends TextureView {

    public static interface RecordPreparedListener {
        void onPrepared();

        void onError();
    }

    public static interface RecordingCameraListener {
        int getPreviewSize(Context context);

        String getFilePath(Context context);
    }

    protected static final int VIDEO_BIT_RATE = 512 * 1000;

    protected static final int VIDEO_FRAME_RATE = 30;

    protected static final int AUDIO_SAMPLING_RATE = 22050;

    protected static final int AUDIO_BIT_RATE = 64 * 1024;

    protected Handler mHandler = null;

    protected RecordingCameraListener mListener;

    protected RecordPreparedListener mPreparedListener = null;

    protected PlayingRecordCameraViewBase(Context context, RecordingCameraListener listener) {
        super(context);
        // The no-argument Handler binds to the looper of the thread running the constructor, so
        // the view must be created on a thread that has one, normally the main thread.
        mHandler = new Handler();
        this.mListener = listener;

        // Only a weak reference is captured, so the global handler does not keep a discarded view
        // alive, and each construction wraps the handler installed by the previous one.
        Thread.setDefaultUncaughtExceptionHandler(newStopRecHandler(new WeakReference<PlayingRecordCameraViewBase>(this)));
    }

    private static Thread.UncaughtExceptionHandler newStopRecHandler(final WeakReference<PlayingRecordCameraViewBase> viewRef) {
        return new Thread.UncaughtExceptionHandler() {
            // This is set when the handler object is created, before
            // setDefaultUncaughtExceptionHandler replaces the default, so it holds the earlier
            // default rather than this handler itself.
            private final Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                PlayingRecordCameraViewBase view = viewRef.get();
                if (view != null) {
                    view.stopRec();
                }
                mDefaultHandler.uncaughtException(thread, ex);
            }
        };
    }

    public abstract void prepareRec(RecordPreparedListener listener);

    public abstract void startRec(Context context) throws Exception;

    public abstract boolean stopRec();

    public abstract void pauseRec();

    public abstract boolean isEnableRecorder();

    protected int getPreviewSize(Context context) {
        // Returns 0 when no listener was supplied; getFilePath likewise returns an empty string in
        // that case.
        int result = 0;
        if (mListener != null) {
            result = mListener.getPreviewSize(context);
        }
        return result;
    }

    protected String getFilePath(Context context) {
        String result = "";
        if (mListener != null) {
            result = mListener.getFilePath(context);
        }
        return result;
    }
}
