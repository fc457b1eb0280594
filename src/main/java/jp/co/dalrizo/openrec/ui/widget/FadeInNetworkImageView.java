/*
 * A Volley NetworkImageView that cross-fades from the previous image to each new bitmap over 300
 * ms using a two-layer TransitionDrawable. mCurrentBitmap remembers the last image shown, whether
 * a bitmap or a resource set through setImageResource, such as a placeholder. The next bitmap then
 * fades in from that image.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class FadeInNetworkImageView extends NetworkImageView {

    private static final int ANIM_FADE_IN_DURATION = 300;

    private Drawable mCurrentBitmap;

    /** {@inheritDoc} */
    public FadeInNetworkImageView(Context context) {
        this(context, null);
    }

    /** {@inheritDoc} */
    public FadeInNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** {@inheritDoc} */
    public FadeInNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // With nothing recorded yet, such as on the first bitmap, the fade starts from a
        // ColorDrawable layer.
        final Drawable before = mCurrentBitmap == null ? new ColorDrawable(android.R.color.transparent) : mCurrentBitmap;
        final Drawable after = new BitmapDrawable(getContext().getResources(), bm);

        final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{before, after});
        setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(ANIM_FADE_IN_DURATION);

        // Recording the new drawable makes the next bitmap fade out from this one.
        mCurrentBitmap = after;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);

        // A resource ID of 0 leaves the earlier recorded drawable in place as the fade start.
        if (resId != 0) {
            mCurrentBitmap = getResources().getDrawable(resId);
        }
    }

}
