/*
 * Shows the recording overlays inside the activity itself by adding one transparent, full-size
 * FrameLayout with addContentView. The camera preview and the record-status icon are placed inside
 * it using margins. setViews rebuilds that root on each call and removes the previous one first.
 * Mode 1 adds a draggable preview, and mode 2 creates a VoiceRecorder. The root is stored in
 * mRootFrame, which is what removeFrames detaches, and MovingListener drags the preview by
 * changing its margins and clamping it inside the root.
 */
package jp.co.dalrizo.openrec.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

public class PlayingRecorderNormal extends PlayerRecorderBase {

    protected FrameLayout mRootFrame = null;

    public PlayingRecorderNormal(Context context) {
        super(context);
    }

    @Override
    protected void setViews(Activity activity, int recordingMode, int cameraViewPosition, boolean needRecordStatus,
            int statusViewPosition) {
        if (null != mRootFrame) {
            removeFrames(activity);
        }

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams rootLayout =
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // 1: video with camera preview, 2: voice only
        if (recordingMode == 1) {
            try {
                setPreview(activity, root, cameraViewPosition);
            } catch (Exception e) {
                invalidRecordingNotify();
                // Returning here skips addContentView, so nothing is shown, the icon is not added
                // and mRootFrame stays null after the earlier removal.
                return;
            }
        } else if (recordingMode == 2) {
            mVoiceRecorder = new VoiceRecorder();
        }
        if (needRecordStatus) {
            setRecIcon(activity, root, statusViewPosition);
        }

        mRootFrame = root;
        activity.addContentView(root, rootLayout);
    }

    private void setRecIcon(Context context, FrameLayout root, int statusViewPosition) {
        int dimension = getRecIconSize(context);
        FrameLayout.LayoutParams layout =
                new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // The icon is placed by its top and left margins, which play the part that window x and y
        // play for system windows.
        layout.topMargin = getTopPosition(context, statusViewPosition, dimension, mOnImmersive);
        layout.leftMargin = getRecIconLeftPosition(context, statusViewPosition, dimension, mOnImmersive);

        View rec = createRecIconFrame(context, dimension);

        root.addView(rec, layout);
    }

    private void setPreview(Context context, FrameLayout root, int cameraViewPosition) throws Exception {
        int previewSize = getCameraPreviewSize(context);
        FrameLayout.LayoutParams layout =
                new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layout.topMargin = getTopPosition(context, cameraViewPosition, previewSize, mOnImmersive);
        layout.leftMargin = getPreviewLeftPosition(context, cameraViewPosition, previewSize, mOnImmersive);

        MovingListener movingListener = new MovingListener(context);
        View frame = createCameraPreviewFrame(context, movingListener);

        root.addView(frame, layout);
    }

    @Override
    protected void removeFrames(Activity activity) {
        if (mRootFrame != null) {
            // Detaches the root from whatever parent addContentView placed it in, so no particular
            // container type is assumed.
            ViewGroup parent = ((ViewGroup) mRootFrame.getParent());
            parent.removeView(mRootFrame);
            mRootFrame = null;
        }
    }

    /**
     * The bounds are read from the parent on every move, so they follow any change in the parent's
     * size or padding.
     */
    private static class MovingListener implements OnTouchListener {

        public MovingListener(Context context) {
            int marginDp = 2;
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            // Converts 2dp to pixels, for example 6px at density 3.0.
            mMargin = (int) (marginDp * dm.density);
        }

        private int mMargin = 0;

        private int mOldX = 0;
        private int mOldY = 0;

        @Override
        public boolean onTouch(View view, MotionEvent paramMotionEvent) {
            int action = paramMotionEvent.getAction();
            final int newx = (int) paramMotionEvent.getRawX();
            final int newy = (int) paramMotionEvent.getRawY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mOldX = newx;
                    mOldY = newy;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // calculate coordinate and set.
                    View parent = (View) view.getParent();
                    final int top = parent.getPaddingTop() + mMargin;
                    final int left = parent.getPaddingLeft() + mMargin;
                    // With a parent 1080px tall, no padding and a 6px margin, bottom is 1074, so a
                    // 200px-tall view stops with its top at 874.
                    final int bottom = parent.getHeight() - parent.getPaddingBottom() - mMargin;
                    final int right = parent.getWidth() - parent.getPaddingRight() - mMargin;

                    final int w = view.getWidth();
                    final int h = view.getHeight();
                    ViewGroup.MarginLayoutParams params =
                            (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    int newparamsLeft = params.leftMargin + (newx - mOldX);
                    if (newparamsLeft < left) {
                        newparamsLeft = left;
                    } else if (newparamsLeft + w >= right) {
                        newparamsLeft = right - w;
                    }

                    int newparamsTop = params.topMargin + (newy - mOldY);
                    if (newparamsTop < top) {
                        newparamsTop = top;
                    } else if (newparamsTop + h >= bottom) {
                        newparamsTop = bottom - h;
                    }

                    params.leftMargin = newparamsLeft;
                    params.topMargin = newparamsTop;
                    mOldX = newx;
                    mOldY = newy;
                    // Margin changes only take effect on the next layout pass, so the parent is
                    // asked to lay out again.
                    parent.requestLayout();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                default:
                    // Resetting on every other event stops a later gesture from jumping by the
                    // distance moved since the last move.
                    mOldX = newx;
                    mOldY = newy;
                    break;
            }

            return true;
        }
    }
}
