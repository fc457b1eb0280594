/*
 * Shows the recording overlays as separate system windows through the activity's WindowManager,
 * rather than inside the activity's own views. setViews first clears any earlier windows. For mode
 * 1 it adds a draggable camera preview window, for mode 2 it creates a VoiceRecorder, and it can
 * also add a record-status icon window. Both added views are kept in fields so that removeFrames
 * can take them out again. MovingListener moves the preview window by rewriting its
 * WindowManager.LayoutParams and clamping it inside the display.
 */
package jp.co.dalrizo.openrec.recorder;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class PlayingRecorderNative extends PlayerRecorderBase {

    private View mCameraFrame;
    private View mRecIconFrame;

    public PlayingRecorderNative(Context context) {
        super(context);
    }

    @Override
    protected void setViews(Activity activity, int recordingMode, int cameraViewPosition, boolean needRecordStatus,
            int statusViewPosition) {
        // Runs first so that a second call does not leave the earlier overlay windows on screen.
        removeFrames(activity);

        // 1: video with camera preview, 2: voice only
        if (recordingMode == 1) {
            try {
                setPreview(activity, cameraViewPosition);
            } catch (Exception e) {
                // The status icon is not added when the preview fails, because the method returns
                // here.
                invalidRecordingNotify();
                return;
            }
        } else if (recordingMode == 2) {
            mVoiceRecorder = new VoiceRecorder();
        }

        if (needRecordStatus) {
            setRecIcon(activity, statusViewPosition);
        }
    }

    private void setRecIcon(Activity activity, int statusViewPosition) {
        // TYPE_PHONE makes a floating window above the app. FLAG_NOT_FOCUSABLE keeps key input
        // with the activity, and FLAG_NOT_TOUCH_MODAL lets touches outside the small window reach
        // the windows behind it.
        LayoutParams layout = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        int dimension = getRecIconSize(activity);

        layout.y = getTopPosition(activity, statusViewPosition, dimension, mOnImmersive);
        layout.x = getRecIconLeftPosition(activity, statusViewPosition, dimension, mOnImmersive);
        // With TOP|LEFT gravity, x and y are pixel offsets from the screen's top-left corner, the
        // same space that the position helpers and MovingListener work in.
        layout.gravity = Gravity.TOP | Gravity.LEFT;

        View rec = createRecIconFrame(activity, dimension);
        mRecIconFrame = rec;

        WindowManager mng = activity.getWindowManager();
        mng.addView(rec, layout);
    }

    private void setPreview(Activity activity, int cameraViewPosition) throws Exception {
        LayoutParams layout = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        int previewSize = getCameraPreviewSize(activity);

        layout.y = getTopPosition(activity, cameraViewPosition, previewSize, mOnImmersive);
        layout.x = getPreviewLeftPosition(activity, cameraViewPosition, previewSize, mOnImmersive);
        layout.gravity = Gravity.TOP | Gravity.LEFT;

        MovingListener movingListener = new MovingListener(activity, mOnImmersive);
        View frame = createCameraPreviewFrame(activity, movingListener);

        WindowManager mng = activity.getWindowManager();
        mng.addView(frame, layout);
        // Kept only once added, so removeFrames never removes a window that addView refused.
        mCameraFrame = frame;
    }

    @Override
    protected void removeFrames(Activity activity) {
        WindowManager mng = activity.getWindowManager();
        if (mCameraFrame != null) {
            mng.removeView(mCameraFrame);
        }
        // The fields are cleared even when nothing was attached, so repeated calls do nothing.
        mCameraFrame = null;
        if (mRecIconFrame != null) {
            mng.removeView(mRecIconFrame);
        }
        mRecIconFrame = null;
    }

    /**
     * Drags a window by the raw screen distance between consecutive touch events, keeping it
     * inside the display minus a 2dp margin on each side.
     */
    private static class MovingListener implements OnTouchListener {

        public MovingListener(Context context, boolean isDisplayFullUsed) {
            int marginDp = 2;

            WindowManager mng =
                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();

            Display disp = mng.getDefaultDisplay();
            // In immersive mode the real metrics include the area behind the system bars;
            // otherwise getMetrics gives only the usable area, so the window cannot be dragged
            // under the bars.
            if (isDisplayFullUsed) {
                disp.getRealMetrics(dm);
            } else {
                disp.getMetrics(dm);
            }

            // For example, at density 3.0 the margin is 6px, and on a 1080px-wide display
            // mRightLimit becomes 1074.
            mTopLimit = (int) (marginDp * dm.density);
            mLeftLimit = (int) (marginDp * dm.density);
            // Both far limits subtract the same 2dp margin, which is held in mLeftLimit.
            mBottomLimit = dm.heightPixels - mLeftLimit;
            mRightLimit = dm.widthPixels - mLeftLimit;
        }

        private int mLeftLimit = 0;
        private int mTopLimit = 0;
        private int mRightLimit = 0;
        private int mBottomLimit = 0;

        private int mOldx = 0;
        private int mOldy = 0;

        @Override
        public boolean onTouch(View view, MotionEvent paramMotionEvent) {
            int action = paramMotionEvent.getAction();
            final int newx = (int) paramMotionEvent.getRawX();
            final int newy = (int) paramMotionEvent.getRawY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // calculate coordinate and set.
                    final int w = view.getWidth();
                    final int h = view.getHeight();
                    LayoutParams params = (LayoutParams) view.getLayoutParams();
                    int newparamsX = params.x + (newx - mOldx);
                    if (newparamsX < mLeftLimit) {
                        newparamsX = mLeftLimit;
                    } else if (newparamsX + w >= mRightLimit) {
                        newparamsX = mRightLimit - w;
                    }

                    int newparamsY = params.y + (newy - mOldy);
                    if (newparamsY < mTopLimit) {
                        newparamsY = mTopLimit;
                    } else if (newparamsY + h >= mBottomLimit) {
                        newparamsY = mBottomLimit - h;
                    }

                    params.x = newparamsX;
                    params.y = newparamsY;
                    WindowManager mng = (WindowManager) view.getContext().getSystemService(
                            Context.WINDOW_SERVICE);
                    // A separate window only moves through updateViewLayout; changing params alone
                    // does not move it.
                    mng.updateViewLayout(view, params);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                default:
                    break;
            }
            // These are updated after every event, including ACTION_DOWN, so the first move is
            // measured from where the finger went down.
            mOldx = newx;
            mOldy = newy;
            // Consumes every touch so that the whole gesture stays with this window.
            return true;
        }
    }
}
