// Stand-in for cocos2d-x's Java library (org.cocos2dx.lib.Cocos2dxEditBoxDialog), which no Maven registry
// serves; the game shell calls a modified 8-argument form with a confirm-button label.
// A dialog with a title, a text field (android.R.id.edit) and a confirm button (android.R.id.button1);
// confirming hands the text back to the engine through Cocos2dxHelper.setEditTextDialogResult.
// The input mode/flag/return-type codes of the engine are not mapped: the field is plain text.
package org.cocos2dx.lib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Cocos2dxEditBoxDialog extends Dialog {
    private final String mTitle;
    private final String mMessage;
    private final String mConfirmLabel;
    private final int mMaxLength;
    private EditText mInputEditText;

    public Cocos2dxEditBoxDialog(final Context pContext, final String pTitle, final String pMessage, final String pConfirmLabel,
            final int pInputMode, final int pInputFlag, final int pReturnType, final int pMaxLength) {
        super(pContext);
        mTitle = pTitle;
        mMessage = pMessage;
        mConfirmLabel = pConfirmLabel;
        mMaxLength = pMaxLength;
    }

    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        title.setText(mTitle);
        layout.addView(title);
        // Unlike cocos2d-x, the keyboard's done action does not hand the text back. Only the
        // confirm button does.
        mInputEditText = new EditText(getContext());
        mInputEditText.setId(android.R.id.edit);
        mInputEditText.setText(mMessage);
        if (mMaxLength > 0) {
            mInputEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mMaxLength) });
        }
        layout.addView(mInputEditText);
        Button confirm = new Button(getContext());
        confirm.setId(android.R.id.button1);
        confirm.setText(mConfirmLabel);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cocos2dxHelper.setEditTextDialogResult(mInputEditText.getText().toString());
                dismiss();
            }
        });
        layout.addView(confirm);
        setContentView(layout);
    }
}
