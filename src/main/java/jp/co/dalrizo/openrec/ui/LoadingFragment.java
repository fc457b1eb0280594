/*
 * Loading screen whose root background color depends on a mode. setCurrentMode must be called
 * before the fragment resumes; onResume then applies the mode's color, and DEFAULT leaves the
 * layout's own background alone. A mode set after resume shows only at the next resume.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.dalrizo.openrec.R;

public class LoadingFragment extends Fragment {
    private static final String TAG = "LoadingFragment";

    private Mode mCurrentMode = Mode.DEFAULT;

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_loading, container, false);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCurrentMode != Mode.DEFAULT) {
            // DEFAULT is skipped here because setBackgroundColor throws for it.
            setBackgroundColor();
        }
    }

    /**
     * モードを設定します.<br>
     */
    public void setCurrentMode(Mode mode) {
        mCurrentMode = mode;
    }

    /**
     * 背景色を設定します.<br>
     */
    private void setBackgroundColor() {
        // Null until onCreateView has run, in which case nothing is changed.
        if (mRootView != null) {
            int colorId;
            switch (mCurrentMode) {
                case INITIAL: colorId = R.color.black; break;
                case UPDATE:     colorId = android.R.color.transparent; break;
                case WEB_LOAD: colorId = android.R.color.white; break;
                // Only DEFAULT can reach this branch, and onResume keeps it from being called with
                // that mode.
                default: throw new RuntimeException("unknown mode. " + mCurrentMode);
            }
            mRootView.setBackgroundColor(getResources().getColor(colorId));
        }
    }

    /** ステージ */
    public enum Mode {
        /**
         * Means keep the layout's own background; no color is applied.
         */
        DEFAULT,
        INITIAL,
        UPDATE,
        WEB_LOAD,
        ;
    }
}
