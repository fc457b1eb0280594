/*
 * A VideoView that measures itself square, or at a fixed size passed to the three-argument
 * constructor. It also remembers the last path given to setVideoPath so callers can read it back.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 正方形 (または指定サイズ) で表示する VideoView
 */
public class SquareVideoView extends VideoView {
    private int mWidth = 0;
    private int mHeight = 0;
    private String mVideoPath = null;

    public SquareVideoView(Context context) {
        super(context);
    }

    public SquareVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareVideoView(Context context, int width, int height) {
        super(context);
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both fixed sizes must be positive to take effect. The other constructors leave them at
        // 0, so those views fall through to the square rule.
        if (mWidth > 0 && mHeight > 0) {
            setMeasuredDimension(mWidth, mHeight);
            return;
        }
        // The side is the smaller spec size. If one spec is 0, the larger is used instead: for
        // example, 0 by 480 measures as 480 by 480.
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        if (size == 0) {
            size = Math.max(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(size, size);
    }

    @Override
    public void setVideoPath(String path) {
        mVideoPath = path;
        super.setVideoPath(path);
    }

    public String getVideoPath() {
        return mVideoPath;
    }
}
