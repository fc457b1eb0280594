/*
 * A dialog with no title, a transparent background and no way to cancel it. It shows one message
 * with one or two buttons from a caller-supplied layout and reports clicks together with the
 * request code it was created with. newInstance stores every setting in the arguments bundle, and
 * the lifecycle methods read them back from there. The listener comes from setListener or else
 * from the host activity in onAttach, unless the in-game flag is set. onActivityCreated fills in
 * the message and sets the window width from the narrower screen side minus margins.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;

public class AlertDialogFragment extends DialogFragment {
    public interface OnButtonClickListener {
        public void onPositiveClick(int requestCode);
        public void onNegativeClick(int requestCode);
    }
    private static final String EXTRA_TEXT = "extra_text";
    private static final String EXTRA_REQUEST_CODE = "extra_request_code";
    private static final String EXTRA_VIEW_LAYOUT = "extra_view_layout";
    private static final String EXTRA_SINGLE_BUTTON = "extra_single_button";
    private static final String EXTRA_NEED_HANDLE = "extra_single_is_ongame";

    private TextView mMessageView;
    private OnButtonClickListener mListener;

    private int mRequestCode;

    /**
     * viewLayout must contain alert_dialog_message and alert_dialog_yes, plus alert_dialog_no
     * unless singleBtnFlag is true.
     */
    public static AlertDialogFragment newInstance(String text, int requestCode, int viewLayout, boolean singleBtnFlag, boolean isInGame) {
        AlertDialogFragment f = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TEXT, text);
        args.putInt(EXTRA_REQUEST_CODE, requestCode);
        args.putInt(EXTRA_VIEW_LAYOUT, viewLayout);
        args.putBoolean(EXTRA_SINGLE_BUTTON, singleBtnFlag);
        args.putBoolean(EXTRA_NEED_HANDLE, isInGame);
        f.setArguments(args);
        return f;
    }

    /**
     * Call this before the fragment attaches for it to take precedence, because onAttach looks at
     * the activity only while no listener is set.
     */
    public void setListener(OnButtonClickListener l) {
        mListener = l;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int viewLayout = getArguments().getInt(EXTRA_VIEW_LAYOUT);
        View v = inflater.inflate(viewLayout, container, false);
        mMessageView = (TextView)v.findViewById(R.id.alert_dialog_message);
        Button yesButton = (Button)v.findViewById(R.id.alert_dialog_yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // With the in-game flag set, the yes button only dismisses and reports nothing.
                if (!getArguments().getBoolean(EXTRA_NEED_HANDLE, false)) {
                    mListener.onPositiveClick(mRequestCode);
                }
            }
        });
        // In single-button mode the no button gets no click handler, even if the layout contains
        // one.
        if (!getArguments().getBoolean(EXTRA_SINGLE_BUTTON, false)) {
            Button noButton = (Button)v.findViewById(R.id.alert_dialog_no);
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    mListener.onNegativeClick(mRequestCode);
                }
            });
        }
        return v;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // タイトル非表示
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // 背景を透明にする
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Back presses and outside touches cannot close the dialog, so the user has to press one
        // of its buttons.
        setCancelable(false);
        return dialog;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String text = getArguments().getString(EXTRA_TEXT);
        // The click handlers read this field only when a button is clicked, which happens after
        // this assignment.
        mRequestCode = getArguments().getInt(EXTRA_REQUEST_CODE);
        mMessageView.setText(text);

        // ダイアログの幅を指定
        Dialog dialog = getDialog();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Using the shorter side keeps the width the same in both orientations; e.g. 1080×1920 px
        // at density 3 gives 1080 − 120 = 960 px.
        int w = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        params.width = w - (int)((20 * metrics.density) * 2); // padding margin を考慮して引く。
        dialog.getWindow().setAttributes(params);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // アクティビティがクリックリスナーを実装しているかどうかをこのタイミングで確認する。
        if (mListener == null) {
            try {
                // With the in-game flag set the activity is not cast, so it does not need to
                // implement OnButtonClickListener.
                if (!getArguments().getBoolean(EXTRA_NEED_HANDLE, false)) {
                    mListener = (OnButtonClickListener) activity;
                }
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnArticleSelectedListener");
            }
        }
    }
}
