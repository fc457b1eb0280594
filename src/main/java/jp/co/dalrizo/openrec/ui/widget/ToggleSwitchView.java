/*
 * Draws an ON/OFF switch from three stacked images, a knob and two backgrounds, and moves between
 * the two looks by playing view animations. The boolean in mToggleState is the single source of
 * truth. setChecked and state restore set it and snap the images with zero-length animations
 * without notifying anyone. A tap flips it, plays the animations at their resource-defined speed
 * and then reports the new value to the registered CompoundButton listener. The value survives
 * recreation because it is saved in a Bundle next to the parent's own saved state.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.dalrizo.openrec.R;

/**
 * ON/OFFを切り替えるスイッチ
 */
public class ToggleSwitchView extends FrameLayout implements View.OnClickListener {

    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
    /**
     * Starts false, so a new switch shows OFF until setChecked or a restored state says otherwise.
     */
    private boolean mToggleState;
    private Context mContext;
    private static final String STATE_PARENT = "parent";
    private static final String STATE_TOGGLE_STATE = "toggle_state";

    private ImageView mOffBgView;
    private ImageView mOnBgView;
    private ImageView mToggleButton;

    public ToggleSwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleSwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflating with attachToRoot true returns this view itself, so the lookups below search
        // the children that were just added.
        final View contentView = layoutInflater.inflate(R.layout.toggle_switch_view, this, true);

        mOffBgView = (ImageView) contentView.findViewById(R.id.toggle_switch_button_off_bg);
        mOnBgView = (ImageView) contentView.findViewById(R.id.toggle_switch_button_on_bg);
        mToggleButton = (ImageView) contentView.findViewById(R.id.toggle_switch_button);

        setOnClickListener(this);
        // Must run after the image lookups because animOff uses those views; with the default
        // false it snaps the switch to the OFF look.
        setChecked(mToggleState);
    }

    /**
     * ON/OFF状態を変更する。ON:true, OFF:false
     * アニメーションは始まらず、即座に指定されたON/OFF状態にする
     *
     * @param toggleState ON/OFF状態 ON:true, OFF:false
     */
    public void setChecked(boolean toggleState) {
        // Unlike onClick, this path never calls the listener, so changes made in code and restores
        // from saved state are silent.
        mToggleState = toggleState;

        if (toggleState) {
            animOn(true);
        } else {
            animOff(true);
        }
    }

    public boolean isChecked() {
        return mToggleState;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parent = super.onSaveInstanceState();
        // The parent's state is nested under STATE_PARENT so onRestoreInstanceState can hand
        // exactly that object back to super.
        Bundle bundle = new Bundle();
        bundle.putParcelable(STATE_PARENT, parent);
        bundle.putBoolean(STATE_TOGGLE_STATE, mToggleState);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle was not produced by onSaveInstanceState here, so it goes to
        // super unchanged and the toggle keeps its current value.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        state = bundle.getParcelable(STATE_PARENT);
        super.onRestoreInstanceState(state);

        setChecked(bundle.getBoolean(STATE_TOGGLE_STATE));
    }

    /**
     * The knob plays toggle_on while the OFF background fades out and the ON background fades in.
     * When immediate is true, every duration is forced to 0 so the final frame shows at once.
     */
    private void animOn(boolean immediate) {
        final Animation onAnimation = AnimationUtils.loadAnimation(mContext.getApplicationContext(), R.anim.toggle_on);
        final Animation offBgAnimation = AnimationUtils.loadAnimation(mContext.getApplicationContext(), R.anim.fade_out);
        final Animation onBgAnimation = AnimationUtils.loadAnimation(mContext.getApplicationContext(), R.anim.fade_in);
        if (immediate) {
            onAnimation.setDuration(0);
            offBgAnimation.setDuration(0);
            onBgAnimation.setDuration(0);
        }

        mToggleButton.startAnimation(onAnimation);
        mOffBgView.startAnimation(offBgAnimation);
        mOnBgView.startAnimation(onBgAnimation);
    }

    /**
     * Mirror of animOn: the knob plays toggle_off, the OFF background fades in and the ON
     * background fades out.
     */
    private void animOff(boolean immediate) {
        final Animation offAnimation = AnimationUtils.loadAnimation(mContext.getApplicationContext(), R.anim.toggle_off);
        final Animation offBgAnimation = AnimationUtils.loadAnimation(mContext.getApplicationContext(), R.anim.fade_in);
        final Animation onBgAnimation = AnimationUtils.loadAnimation(mContext.getApplicationContext(), R.anim.fade_out);
        if (immediate) {
            offAnimation.setDuration(0);
            offBgAnimation.setDuration(0);
            onBgAnimation.setDuration(0);
        }

        mToggleButton.startAnimation(offAnimation);
        mOffBgView.startAnimation(offBgAnimation);
        mOnBgView.startAnimation(onBgAnimation);
    }

    @Override
    public void onClick(View v) {
        // The flag flips before the animations and before the listener runs, so the listener and
        // isChecked both already see the new value.
        mToggleState = !mToggleState;
        if (mToggleState) {
            animOn(false);
        } else {
            animOff(false);
        }

        // チェック済み状態を変更したリスナがあれば、それを呼び出す。
        // 呼び出し元にはviewとしてnullを渡す。
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(null, mToggleState);
        }
    }
}
