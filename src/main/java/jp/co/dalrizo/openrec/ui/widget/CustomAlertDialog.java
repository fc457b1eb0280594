/*
 * showMessage builds and shows a new non-cancelable AlertDialog from the stored context, with an
 * OK button that only closes it, rather than showing this instance.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.app.AlertDialog;
import android.content.Context;

public class CustomAlertDialog extends AlertDialog {
    Context mContext;

    public CustomAlertDialog(Context context) {
        super(context);
        mContext = context;
    }

    public void showMessage(String message) {

        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .setCancelable(false)
                .show();
    }
}
