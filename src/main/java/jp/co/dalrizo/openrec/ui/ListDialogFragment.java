/*
 * Shows a list of choices as a column of transparent buttons under an optional title, with a
 * cancel button below them. A factory method puts the title, the items (a string-array resource or
 * a String array), per-item text colors, per-item enable flags and a request code into the
 * arguments bundle, and stores the listener on the instance. onCreateView reads the bundle back,
 * pads short color and enable arrays, adds one button per enabled item and sets the item container
 * to their total height. Item taps, the cancel button, system cancel and dismissal are each
 * reported to the listener with the request code.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;

public class ListDialogFragment extends DialogFragment {
    /**
     * Keys for the arguments bundle, written by the factory methods and read back in onCreateView.
     */
    private static final String EXTRA_STRING_TITLE_ID = "extra_string_title_id";
    private static final String EXTRA_STRING_LIST_ID = "extra_string_list_id";
    private static final String EXTRA_STRING_LIST = "extra_string_list";
    private static final String EXTRA_COLOR_ID_LIST = "extra_color_id_list";
    private static final String EXTRA_ENABLE_LIST = "extra_enable_list";
    private static final String EXTRA_REQUEST_CODE = "extra_request_code";

    /**
     * 選択コールバックします.<br>
     */
    public interface OnSelectItemListener {
        public void onSelectItem(int requestCode, int position);

        public void onCancel(int requestCode);

        public void onDismiss(int requestCode);
    }

    /**
     * Set only through the factory methods; may be null, in which case every event is dropped
     * without error.
     */
    private OnSelectItemListener mListener;

    /**
     * Read from the arguments in onCreateView and passed back unchanged in every listener
     * callback.
     */
    private int mRequestCode;

    /**
     * A null title leaves the key out, so the title view is hidden. The colors are final color
     * values passed straight to setTextColor, not resource IDs. A null enables array means every
     * item is shown.
     */
    public static ListDialogFragment newInstance(Integer titileTextResId, int listStringRsId, int[] colors, boolean[] enables, int requestCode, OnSelectItemListener listener) {
        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setListener(listener);
        Bundle args = new Bundle();
        if (titileTextResId != null) {
            args.putInt(EXTRA_STRING_TITLE_ID, titileTextResId.intValue());
        }
        args.putInt(EXTRA_STRING_LIST_ID, listStringRsId);
        args.putIntArray(EXTRA_COLOR_ID_LIST, colors);
        if (enables != null) {
            args.putBooleanArray(EXTRA_ENABLE_LIST, enables);
        }
        args.putInt(EXTRA_REQUEST_CODE, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the resource variant, but with literal strings; onCreateView checks this key first,
     * so these strings win over any list resource ID.
     */
    public static ListDialogFragment newInstance(Integer titileTextResId, String[] listString, int[] colors, boolean[] enables, int requestCode, OnSelectItemListener listener) {
        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setListener(listener);
        Bundle args = new Bundle();
        if (titileTextResId != null) {
            args.putInt(EXTRA_STRING_TITLE_ID, titileTextResId.intValue());
        }
        args.putStringArray(EXTRA_STRING_LIST, listString);
        args.putIntArray(EXTRA_COLOR_ID_LIST, colors);
        if (enables != null) {
            args.putBooleanArray(EXTRA_ENABLE_LIST, enables);
        }
        args.putInt(EXTRA_REQUEST_CODE, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * リスナーを登録します.<br>
     */
    private void setListener(OnSelectItemListener listener) {
        mListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            // Also fires after an item tap or the cancel button, since both call dismiss(), so the
            // listener gets onSelectItem or onCancel followed by onDismiss.
            mListener.onDismiss(mRequestCode);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached by back key or outside touch (setCancelable(true)); the cancel button calls the
        // listener's onCancel itself instead.
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onCancel(mRequestCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRequestCode = getArguments().getInt(EXTRA_REQUEST_CODE);
        View root = inflater.inflate(R.layout.fragment_list_dialog, container, false);

        TextView titleText = (TextView) root.findViewById(R.id.list_dialog_title);
        String title = null;
        // 0 is the default for a missing key and means no title; GONE makes the hidden title take
        // no space.
        int titleTextResId = getArguments().getInt(EXTRA_STRING_TITLE_ID, 0);
        if (titleTextResId != 0) {
            title = root.getResources().getString(titleTextResId);
        }
        if (title == null) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setText(title);
        }

        LinearLayout layout = (LinearLayout) root.findViewById(R.id.list_dialog_item_layout);

        // リストの項目を準備.
        String[] list = null;
        // The first factory never stores this key, so it reads null and the code falls back to the
        // string-array resource.
        list = getArguments().getStringArray(EXTRA_STRING_LIST);
        if (list == null) {
            int listStringAryRsId = getArguments().getInt(EXTRA_STRING_LIST_ID);
            list = layout.getResources().getStringArray(listStringAryRsId);
        }

        int height = 0;
        if (list != null) {
            // 必ず押せるようにする.
            boolean[] enables = getArguments().getBooleanArray(EXTRA_ENABLE_LIST);
            // No flags given, so every item is enabled.
            if (enables == null) {
                enables = new boolean[list.length];
                for (int i = 0; i < list.length; i++) {
                    enables[i] = true;
                }
            }
            else {
                // A shorter array is padded with true; a longer one is kept as is, and its extra
                // entries are never read because the loops stop at list.length.
                if (enables.length < list.length) {
                    boolean[] orgEnables = enables;
                    enables = new boolean[list.length];
                    for (int i = 0; i < list.length; i++) {
                        if (i < orgEnables.length) {
                            enables[i] = orgEnables[i];
                        }
                        else {
                            enables[i] = true;
                        }
                    }
                }
            }

            // 色を準備.
            int defaultTextColor = getResources().getColor(android.R.color.black);
            int[] colors = getArguments().getIntArray(EXTRA_COLOR_ID_LIST);
            if (colors == null) {
                colors = new int[list.length];
                for (int i = 0; i < list.length; i++) {
                    colors[i] = defaultTextColor;
                }
            }
            else {
                // Padding works like the enable flags: for three items and colors {red}, the
                // result is {red, black, black}.
                if (colors.length < list.length) {
                    int[] orgColors = colors;
                    colors = new int[list.length];
                    for (int i = 0; i < list.length; i++) {
                        if (i < orgColors.length) {
                            colors[i] = orgColors[i];
                        }
                        else {
                            colors[i] = defaultTextColor;
                        }
                    }
                }
            }

            // Disabled items get no button at all, and each button keeps its index in the full
            // list, so enables {true, false, true} gives two buttons tagged 0 and 2.
            for (int i = 0; i < list.length; i++) {
                if (enables[i]) {
                    height += addNewButton(layout, list[i], colors[i], i);
                }
            }

            // The container height is set to the sum of the button heights, so three enabled items
            // of item height h give 3h.
            layout.getLayoutParams().height = height;
        }

        View cancelButton = root.findViewById(R.id.list_dialog_cancel);
        cancelButton.setOnClickListener(mCancelClickListener);

        return root;
    }

    /**
     * 項目を追加します.<br>
     */
    private int addNewButton(LinearLayout layout, String text, int color, int index) {
        // Both sizes are read as pixels, and the text size is applied with COMPLEX_UNIT_PX so it
        // is not scaled a second time.
        int textSize = (int) layout.getResources().getDimensionPixelSize(R.dimen.list_dialog_item_textsize);
        int height = (int) layout.getResources().getDimensionPixelSize(R.dimen.list_dialog_item_height);

        Button button = new Button(layout.getContext());
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextColor(color);
        // The tag carries the item's index in the full list, which the click listener reports as
        // the position.
        button.setTag(Integer.valueOf(index));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        layout.addView(button, lp);
        button.setOnClickListener(mButtonClickListener);
        // Returned so onCreateView can add up the container height.
        return height;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog gets its content, which the
        // fragment's view supplies later.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // A transparent window background means only the inflated layout draws anything.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);
        return dialog;
    }

    /*
     * (non-Javadoc)
     * @see android.app.DialogFragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // サイズ拡大しておくと、Dialogにしては大きく出る.
        Dialog dialog = getDialog();
        LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Uses the shorter screen side, so the width also fits in landscape.
        int dimmenstion = displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels;
        // Leaves a 20dp margin on each side; for a short side of 1080px at density 3.0 this gives
        // 1080 - 120 = 960px.
        lp.width = dimmenstion - (int) (20.0f * displayMetrics.density * 2.0f);
        dialog.getWindow().setAttributes(lp);
    }

    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The tag was set in addNewButton, so the cast always sees an Integer.
                mListener.onSelectItem(mRequestCode, ((Integer)v.getTag()).intValue());
            }
            dismiss();
        }
    };

    private View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The listener gets onCancel here directly, then dismiss() leads to onDismiss as
                // well.
                mListener.onCancel(mRequestCode);
            }
            dismiss();
        }
    };

}
