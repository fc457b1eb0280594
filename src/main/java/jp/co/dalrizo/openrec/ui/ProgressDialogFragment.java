/*
 * Shows a progress dialog that cannot be cancelled. Its title and message travel in the fragment's
 * argument bundle: newInstance stores both strings under the two keys, and onCreateDialog reads
 * them back whenever the system builds the dialog, so the text is still there after the fragment
 * is recreated.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;

/**
 * 処理中を示すダイアログ (キャンセル不可)
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_MESSAGE = "extra_message";

    public static ProgressDialogFragment newInstance(String title, String message) {
        ProgressDialogFragment f = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_MESSAGE, message);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.OpenrecProgressDialogTheme);
        dialog.setContentView(R.layout.openrec_progress_dialog);
        Bundle args = getArguments();
        // Arguments are null only for an instance not made through newInstance. In that case both
        // strings stay null and the layout keeps its own text.
        String title = args == null ? null : args.getString(EXTRA_TITLE);
        String message = args == null ? null : args.getString(EXTRA_MESSAGE);
        if (title != null) {
            dialog.setTitle(title);
        }
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        if (messageView != null && message != null) {
            messageView.setText(message);
        }
        // On a DialogFragment, blocking back-press dismissal has to go through the fragment's
        // setCancelable, not the dialog's.
        setCancelable(false);
        return dialog;
    }
}
