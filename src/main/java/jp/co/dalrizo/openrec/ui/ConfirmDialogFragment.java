/*
 * Shows an untitled, non-cancelable message dialog with one close button and reports the close to
 * the host activity. newInstance stores the message and a request code in the fragment arguments.
 * onAttach binds the activity as the listener, and onCreateView inflates the layout and wires the
 * button. onActivityCreated then copies the arguments into the view and sizes the window. Pressing
 * close calls onClose with the stored request code, so one activity can tell apart several dialogs
 * it opened, and then dismisses.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;

public class ConfirmDialogFragment extends DialogFragment {
    static private final String EXTRA_MESSAGE = "extra_message";
    static private final String EXTRA_REQUEST_CODE = "extra_request_code";
    private TextView mMessageView;
    private String mMessage;
    /**
     * Read from the arguments in onActivityCreated and passed back unchanged by the close handler.
     */
    private int mRequestCode;
    private OnButtonClickListener mListener;

    /**
     * The hosting activity must implement this; onAttach casts the activity to it.
     */
    public interface OnButtonClickListener {
        public void onClose(final int requestCode);
    }

    /**
     * Values go through setArguments so they survive when the framework recreates the fragment
     * with the empty constructor.
     */
    public static ConfirmDialogFragment newInstance(final String message, final int requestCode) {
        final ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        final Bundle args = new Bundle();
        args.putString(EXTRA_MESSAGE, message);
        args.putInt(EXTRA_REQUEST_CODE, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    public ConfirmDialogFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_confirm_dialog, container, false);
        mMessageView = (TextView)view.findViewById(R.id.confirm_dialog_message);
        final View closeButton = view.findViewById(R.id.confirm_dialog_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // 各画面に通知
                mListener.onClose(mRequestCode);
                // The listener is notified before the dialog closes.
                dismiss();
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog gets its content, which DialogFragment sets
        // only later, in onActivityCreated.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); // タイトルなし
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN); // ステータスバーを消す
        // A transparent background drops the default dialog frame, so only the inflated layout is
        // drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false); // キャンセル不可にする

        return dialog;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // The super call attaches the inflated view to the dialog, so it runs before the window is
        // resized.
        super.onActivityCreated(savedInstanceState);
        mMessage = getArguments().getString(EXTRA_MESSAGE);
        mRequestCode = getArguments().getInt(EXTRA_REQUEST_CODE);
        mMessageView.setText(mMessage);

        final Dialog dialog = getDialog();
        final WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

        // 画面の短辺から左右の余白を引いた幅をDialogの幅として設定する
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Using the shorter side keeps the width the same in portrait and landscape. Example: a
        // 1080x1920 screen at density 3.0 gives 1080 - 20*3*2 = 960 px.
        final int widthPixels = (metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels);
        lp.width = widthPixels - (int)(20.0F * metrics.density * 2);

        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the activity.
            mListener = (OnButtonClickListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnButtonClickListener");
        }
    }
}
