/*
 * Extends WebView to report two things to its host: when a text-selection action mode starts and
 * ends, and whether a vertical fling went up or down. Action modes are wrapped so the listener
 * hears about creation before the original callback runs and about destruction after it. Touch
 * events pass through a GestureDetector first and then to WebView's own handling. Only onFling
 * acts; the other gesture hooks return false or do nothing.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchDispatchWebView extends WebView implements GestureDetector.OnGestureListener{

    /**
     * Minimum vertical travel, in pixels, between the first and last events of a fling before it
     * counts.
     */
    public static final int THRESHOLD = 20;
    public static final String TAG = "TouchDispatchWebview";
    private TouchDispatchWebViewListener mListener;
    private OnTouchEventCallback mOnTouchEventCallback;
    private float mRawY = 0;
    GestureDetector gestureDetector;
    public void setListener(TouchDispatchWebViewListener listener) {
        mListener = listener;
    }

    public TouchDispatchWebView(Context context) {
        super(context);
    }

    public TouchDispatchWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchDispatchWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback){
        // Every action mode that WebView starts is wrapped, so the listener sees its lifetime
        // while the original callback still builds and handles the menu.
        return super.startActionMode(new LocalActionModeCallback(callback));
    }

    private class LocalActionModeCallback implements ActionMode.Callback{

        ActionMode.Callback mParent;
        public LocalActionModeCallback(ActionMode.Callback parent){
            mParent = parent;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The listener is told before the wrapped callback builds the menu.
            mListener.onCreateActionMode();
            return mParent.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return mParent.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return mParent.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mParent.onDestroyActionMode(mode);
            // Runs only after the wrapped callback has finished its own cleanup.
            mListener.onDestroyActionMode();
        }
    }

    public interface TouchDispatchWebViewListener{
        void onCreateActionMode();
        void onDestroyActionMode();
    }

    public interface OnTouchEventCallback{
        void onTouchStateChanged(boolean state);
    }

    public void setOnTouchEventCallback(OnTouchEventCallback onTouchEventCallback) {
        // The gesture detector is created only here, so onTouchEvent relies on this setter having
        // been called first.
        gestureDetector = new GestureDetector(getContext(), this);
        mOnTouchEventCallback = onTouchEventCallback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is ignored, so gestures are only observed and WebView still
        // scrolls and selects as usual.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }


    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // mRawY is never reassigned, so the direction test below reduces to velocityY < 0, which
        // is an upward fling. Example: a fling from y 300 to y 240 travels 60 pixels, which
        // exceeds 20, and with velocity -900 it reports true. A 15-pixel move is ignored and
        // returns false.
        if (Math.abs(e2.getY() - e1.getY()) > THRESHOLD) {
            if (mRawY - velocityY > 0) {
                if (mOnTouchEventCallback != null) {
                    mOnTouchEventCallback.onTouchStateChanged(true);
                }
            } else {
                if (mOnTouchEventCallback != null) {
                    mOnTouchEventCallback.onTouchStateChanged(false);
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
