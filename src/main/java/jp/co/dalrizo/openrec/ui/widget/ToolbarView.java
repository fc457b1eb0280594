/*
 * Builds a horizontal bar from an inflated layout that holds a left image button, a title and a
 * right image button. The view listens to both buttons itself and forwards each tap, by view id,
 * to the listener that was last passed along with that button's icon. Callers therefore set the
 * icon and the action together, and a button with no listener ignores taps.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;

/**
 * 左右のボタンとタイトルを持つToolbar.
 */
public class ToolbarView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = ToolbarView.class.getSimpleName();

    ImageButton mLeftButton;
    ImageButton mRightButton;
    TextView mTitleText;

    private OnClickListener mLeftButtonClickListener;
    private OnClickListener mRightButtonClickListener;

    public ToolbarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToolbarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View contentView = layoutInflater.inflate(R.layout.toolbar_view, this, true);
        mLeftButton = (ImageButton) contentView.findViewById(R.id.toolbar_left_button);
        mRightButton = (ImageButton) contentView.findViewById(R.id.toolbar_right_button);
        mTitleText = (TextView) contentView.findViewById(R.id.toolbar_title);

        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);
    }

    /**
     * A null title hides the text view entirely rather than showing empty text; any non-null
     * value, even an empty one, makes it visible again.
     */
    public void setTitle(String titleText) {
        if (titleText == null) {
            mTitleText.setVisibility(View.GONE);
        } else {
            mTitleText.setText(titleText);
            mTitleText.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View v) {
        // Both buttons share this one listener, so the view id decides which caller listener
        // receives the tap.
        int id = v.getId();
        if (id == R.id.toolbar_left_button) {
            onClickLeft(v);
        } else if (id == R.id.toolbar_right_button) {
            onClickRight(v);
        }
    }

    /**
     * Replaces both the icon and the action; passing a null listener keeps the icon but makes taps
     * do nothing.
     */
    public void setLeftButtonResource(int drawableResourceId, OnClickListener listener) {
        mLeftButton.setImageResource(drawableResourceId);
        mLeftButtonClickListener = listener;
    }

    public void setRightButtonResource(int drawableResourceId, OnClickListener listener) {
        mRightButton.setImageResource(drawableResourceId);
        mRightButtonClickListener = listener;
    }

    void onClickLeft(View v) {
        if (mLeftButtonClickListener != null) {
            mLeftButtonClickListener.onClick(v);
        }
    }

    void onClickRight(View v) {
        if (mRightButtonClickListener != null) {
            mRightButtonClickListener.onClick(v);
        }
    }

    /**
     * The argument is a color resource id resolved through getResources().getColor, not a raw ARGB
     * value. The inflated layout must contain a view with the id container.
     */
    public void setToolbarColor(int color) {
        findViewById(R.id.container).setBackgroundColor(getResources().getColor(color));
    }
}
