/*
 * Steps through a list of image resource IDs, one frame per draw pass. Each onDraw paints the
 * current drawable first and then sets the next frame, so that frame appears on the following
 * pass. When mList is null, only the plain ImageView drawing happens.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.List;

/**
 * アニメーションするImageView
 */
public class AnimationImageView extends ImageView {

    // 描画するフレーム画像のリスト
    private List<Integer> mList;
    // 今回描画するフレーム画像のインデックス
    private int frameIndex = 0;

    /**
     * コンストラクタ
     *
     * @param context 親のコンテキスト
     * @param attrs   属性の指定
     */
    public AnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     *
     * @param context 親のコンテキスト
     */
    public AnimationImageView(Context context) {
        this(context, null);
    }

    /** {@inheritDoc} */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mList != null) {
            // 配列の末尾に達する場合は、配列の先頭から再開
            if (frameIndex >= mList.size()) {
                // Wraps back to the first frame: with three frames, index 3 becomes 0, giving the
                // order 0, 1, 2, 0, 1, and so on.
                frameIndex = 0;
            }
            // The post-increment picks the frame for this call and moves the index on for the next
            // draw.
            setImageResource(mList.get(frameIndex++));
        }
    }

}
