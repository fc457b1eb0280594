/*
 * An EditText that wraps the callback of each text-selection action mode, so a registered listener
 * learns when the mode is created and destroyed. All other calls are passed through to the
 * original callback. Creation is reported before delegating and destruction after it. The listener
 * is not null-checked, so setListener must be called before any selection mode starts.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

public class DispatchEditText extends EditText {
    private DispatchEditTextListener mListener;

    public DispatchEditText(Context context) {
        super(context);
    }

    public DispatchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DispatchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(DispatchEditTextListener listener) {
        mListener = listener;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // Each new action mode gets its own wrapper around the caller's callback.
        return super.startActionMode(new LocalActionModeCallback(callback));
    }

    /**
     * CutやCopyなどを表示するActionModeCallbackのラッパークラス
     */
    private class LocalActionModeCallback implements ActionMode.Callback {

        ActionMode.Callback mParent;

        public LocalActionModeCallback(ActionMode.Callback parent) {
            mParent = parent;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // イベント通知
            mListener.onCreateActionMode();

            // The parent's result is returned unchanged, so a false from it still cancels the mode
            // even though the listener was already told.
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
            // The original callback finishes first, and then the listener is told the mode is
            // gone.
            mParent.onDestroyActionMode(mode);

            // イベント通知
            mListener.onDestroyActionMode();
        }
    }

    public interface DispatchEditTextListener {
        public void onCreateActionMode();
        public void onDestroyActionMode();
    }

}
