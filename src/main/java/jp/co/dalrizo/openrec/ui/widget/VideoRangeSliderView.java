/*
 * Draws a video trim control on a translucent surface: a bar with left and right handles bounding
 * the kept range, and a playhead marker that stays between them. Touch drags move one element at a
 * time, each clamped so the handles never overlap the marker, and each drag step reports start,
 * end and seek times to the OnMoveListener. Times and pixel positions convert linearly over the
 * duration read by setVideo, with a separate pixel range for each element. Drawing needs the
 * holder stored in surfaceCreated, and each size change resets the elements and, when a
 * MovieEditModel is set, restores them from its stored times and recorded flag.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieEditModel;

public class VideoRangeSliderView extends SurfaceView implements SurfaceHolder.Callback {

    public interface OnMoveListener {
        /**
         * start, end and seek are times in the unit of getDuration; moveSeek is true when the left
         * handle or the marker moved, and false when the right handle moved or trimming was
         * unlocked.
         */
        void onChange(VideoRangeSliderView view, int start, int end, int seek, boolean moveSeek);
    }

    /**
     * Stays -1 until setVideo runs, and every time and position conversion divides or multiplies
     * by it.
     */
    private int mDuration = -1;
    private SurfaceHolder mHolder;

    private RectF mBar;
    private RectF mSliderLeft;
    private RectF mSliderRight;
    private RectF mSeekPos;
    private Bitmap mSeekPosBitmap;
    private Bitmap mSliderBitmap;

    private Paint mPaint;
    private int mBackgroundColor;
    private int mBarColor;
    private int mInvalidBarColor;

    /**
     * Set on ACTION_DOWN when the touch hits an element. On ACTION_MOVE the left handle wins over
     * the right handle, which wins over the marker.
     */
    private boolean mMoveSliderLeft;
    private boolean mMoveSliderRight;
    private boolean mMoveSeekPos;
    /**
     * The distance from the touch point to the grabbed element's left edge, so the element keeps
     * its grab point while dragged instead of jumping its left edge to the finger.
     */
    private float mOffset;
    /**
     * The right handle's home x, which is the view width minus one handle width, so the handle
     * ends flush with the right edge.
     */
    private float mMaxPos;

    private boolean mDraggableSlier = true; // スライダーの移動、生成の可否。
    private OnMoveListener mOnMoveListener;

    MovieEditModel mMovieEditModel;
    /**
     * While true, onTouchEvent consumes every event without moving anything.
     */
    boolean mIsRecording = false;
    /**
     * Horizontal slack added on each side of a handle's hit box, so the touch target matches the
     * wrapper width rather than the narrower bitmap.
     */
    private float mExtraWidth;

    public VideoRangeSliderView(Context context) {
        super(context);
        init(context);
    }

    public VideoRangeSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressWarnings("deprecation")
    public void init(Context context) {

        mHolder = null;
        getHolder().addCallback(this);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        Resources resources = context.getResources();
        mBackgroundColor = resources.getColor(R.color.dark_black_half);
        mBarColor = resources.getColor(R.color.green_on);
        mInvalidBarColor = resources.getColor(R.color.white_half);

        mSliderBitmap = BitmapFactory.decodeResource(resources, R.drawable.edit_video_seekbar_start);
        mSeekPosBitmap = BitmapFactory.decodeResource(resources, R.drawable.edit_video_seekbar_now);

        final int sliderPosHeight = mSliderBitmap.getHeight();
        final int sliderPosWidth = mSliderBitmap.getWidth();
        final int seekPosHeight = mSeekPosBitmap.getHeight();
        final int seekPosWidth = mSeekPosBitmap.getWidth();
        final int barHeight = resources.getDimensionPixelSize(R.dimen.bar_height);
        final int sliderWrapperWidth = (int) resources.getDimensionPixelSize(R.dimen.slider_wrapper_width);
        // For example, a wrapper width of 60 and a bitmap width of 40 give 10 extra pixels on each
        // side.
        mExtraWidth = (float) (sliderWrapperWidth - sliderPosWidth) / 2;

        mBar = new RectF();
        // Centers the bar vertically within the handle bitmap's height.
        mBar.top = (float) (sliderPosHeight - barHeight) / 2;
        mBar.bottom = mBar.top + barHeight;
        mSliderLeft = new RectF(0, 0, sliderPosWidth, sliderPosHeight);
        mSliderRight = new RectF(0, 0, sliderPosWidth, sliderPosHeight);
        mSeekPos = new RectF(0, 0, seekPosWidth, seekPosHeight);

        mPaint.setColor(Color.WHITE);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Set first because every min/max range getter and the restore below depend on it.
        mMaxPos = width - mSliderRight.width();

        // 各セーカーをもとの位置に戻す
        mSliderLeft.offsetTo(0, 0);
        // The right handle goes home before the model restore, so setSliderLeft, which clamps
        // against the right handle, sees the full range.
        mSliderRight.offsetTo(mMaxPos, 0);
        mSeekPos.offsetTo(mSliderLeft.right, 0);

        if(mMovieEditModel != null) {
            setMovieEditStatus();
        }

        drawSlider();
    }

    public void drawSlider() {
        if(this.getVisibility() != View.VISIBLE)
            return ;

        // lockCanvas can return null, for example when the surface is not ready, so drawing is
        // skipped.
        final Canvas canvas = mHolder.lockCanvas();
        if(canvas == null)
            return ;

        // clear
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // background
        canvas.drawColor(mBackgroundColor);

        // While locked, the handles are not drawn and the grey regions extend to the view edges.
        if(mDraggableSlier) {

            // invalid bar left
            if(mSliderLeft.left > 0) {
                mPaint.setColor(mInvalidBarColor);
                // Greys the trimmed-off span from the left handle's home edge to its current
                // position.
                canvas.drawRect(mSliderLeft.width(), mBar.top, mSliderLeft.left, mBar.bottom, mPaint);
            }

            // slider left
            mPaint.setColor(Color.WHITE);
            canvas.drawBitmap(mSliderBitmap, mSliderLeft.left, mSliderLeft.top, mPaint);

            // bar between slider
            mPaint.setColor(mBarColor);
            canvas.drawRect(mSliderLeft.right, mBar.top, mSliderRight.left, mBar.bottom, mPaint);

            // seek pos
            canvas.drawBitmap(mSeekPosBitmap, mSeekPos.left, mSeekPos.top, mPaint);

            // slider right
            canvas.drawBitmap(mSliderBitmap, mSliderRight.left, mSliderRight.top, mPaint);

            // invalid bar right
            if(mSliderRight.left < mMaxPos) {
                mPaint.setColor(mInvalidBarColor);
                // Greys the span from the right handle to its home position, one handle width from
                // the edge.
                canvas.drawRect(mSliderRight.right, mBar.top, getWidth() - mSliderRight.width(), mBar.bottom, mPaint);
            }
        } else {
            // invalid bar left
            if(mSliderLeft.left > 0) {
                mPaint.setColor(mInvalidBarColor);
                // With no handle bitmap drawn, the grey starts at x 0 and covers the left handle's
                // slot too.
                canvas.drawRect(0, mBar.top, mSliderLeft.right, mBar.bottom, mPaint);
            }

            // bar between slider
            mPaint.setColor(mBarColor);
            canvas.drawRect(mSliderLeft.right, mBar.top, mSliderRight.left, mBar.bottom, mPaint);

            // seek pos
            canvas.drawBitmap(mSeekPosBitmap, mSeekPos.left, mSeekPos.top, mPaint);

            // invalid bar right
            if(mSliderRight.left < mMaxPos) {
                mPaint.setColor(mInvalidBarColor);
                canvas.drawRect(mSliderRight.left, mBar.top, getWidth(), mBar.bottom, mPaint);
            }

        }
        mHolder.unlockCanvasAndPost(canvas);
    }

    public void changeRecording(boolean isRecording) {
        mIsRecording = isRecording;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true still claims the gesture, so it does not fall through to views behind.
        if(mIsRecording)
            return true;

        float x = event.getX();
        float y = event.getY();

        if(event.getAction() == MotionEvent.ACTION_DOWN) {

            // 再生時間のタッチ判定
            if(mSeekPos.contains(x, y)) {
                mMoveSeekPos = true;
                // Each matching test below overwrites mOffset, so the offset belongs to the last
                // element hit, which matches the left-before-right priority only when the boxes
                // don't overlap.
                mOffset = mSeekPos.left - x;
            } else {
                mMoveSeekPos = false;
            }

            // 左のスライダーのタッチ判定
            if (mDraggableSlier && (mSliderLeft.left - mExtraWidth < x && mSliderLeft.right + mExtraWidth > x && mSliderLeft.top < y && mSliderLeft.bottom > y)) {
                mMoveSliderLeft = true;
                mOffset = mSliderLeft.left - x;
            } else {
                mMoveSliderLeft = false;
            }

            // 右のスライダーのタッチ判定
            if(mDraggableSlier && mSliderRight.left - mExtraWidth < x && mSliderRight.right + mExtraWidth > x && mSliderRight.top < y && mSliderRight.bottom > y) {
                mMoveSliderRight = true;
                mOffset = mSliderRight.left - x;
            } else {
                mMoveSliderRight = false;
            }

        } else if(event.getAction() == MotionEvent.ACTION_MOVE) {

            // Converts the finger position into the grabbed element's new left edge.
            x += mOffset;

            // スライダーの移動
            if(mMoveSliderLeft) {
                setSliderLeft(x);
                // Moving the left handle snaps the marker to the handle's right edge, so playback
                // restarts at the new start.
                setSeekPos(mSliderLeft.right);
                callOnMove(true);
            } else if(mMoveSliderRight) {
                setSliderRight(x);
                // Re-clamps the marker at its current spot, in case the right handle now squeezes
                // it.
                setSeekPos(mSeekPos.left);
                callOnMove(false);
            } else if(mMoveSeekPos) {
                setSeekPos(x);
                callOnMove(true);
            }

        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            // Clears all drag states, so a later MOVE without a new DOWN moves nothing.
            mMoveSliderLeft = false;
            mMoveSliderRight = false;
            mMoveSeekPos = false;
        }

        return true;
    }

    public void setVideo(final String uri) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this.getContext(), Uri.parse(uri));
        // Android reports the duration in milliseconds as a string, which is parsed here.
        mDuration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try { retriever.release(); } catch (java.io.IOException ignored) { }
    }

    public int getDuration() {
        return mDuration;
    }

    public int getStart() {
        // The left handle's x in the range 0 to getSliderLeftMaxPos, mapped to 0 to the duration.
        return posToSec(mSliderLeft.left, getSliderLeftMinPos(), getSliderLeftMaxPos());
    }

    public int getEnd() {
        // Because the right handle's range starts one handle width plus one marker width in, its
        // home at mMaxPos maps to the full duration.
        return posToSec(mSliderRight.left, getSliderRightMinPos(), getSliderRightMaxPos());
    }

    public void setOnMoveListener(final OnMoveListener onMoveListener) {
        mOnMoveListener = onMoveListener;
    }

    public void setSeek(int milliSec) {
        // Converts over the marker's range, then clamps between the handles. This does not notify
        // the listener.
        final float x = secToPos(milliSec, getSeekMinPos(), getSeekMaxPos());
        setSeekPos(x);

        // ---- mMovieEditModelに値をセットする。 -----
        if(mMovieEditModel != null) {
            mMovieEditModel.setCurrentTime(milliSec);
        }
        drawSlider();
        // ------ ここまで ------
    }

    public int getSeek() {
        return posToSec(mSeekPos.left, getSeekMinPos(), getSeekMaxPos());
    }

    public void setMovieEditModel(MovieEditModel movieEditModel) {
        mMovieEditModel = movieEditModel;
    }

    /**
     * The furthest left handle position that still leaves room for the marker and a right handle
     * parked at home. Example: width 1000, handle 40, marker 20 gives mMaxPos 960 and a maximum of
     * 900.
     */
    private float getSliderLeftMaxPos() {
        return mMaxPos - mSeekPos.width() - mSliderLeft.width();
    }

    private float getSliderRightMaxPos() {
        return mMaxPos;
    }

    private float getSeekMaxPos() {
        return mMaxPos - mSeekPos.width();
    }

    private float getSliderLeftMinPos() {
        return 0;
    }

    /**
     * With the same numbers, the right handle's range is 60 to 960, so 510 maps to half the
     * duration.
     */
    private float getSliderRightMinPos() {
        return mSliderLeft.width() + mSeekPos.width();
    }

    /**
     * The marker's range is 40 to 940 in that example, so secToPos(30000) with a duration of 60000
     * gives 490.
     */
    private float getSeekMinPos() {
        return mSliderLeft.width();
    }

    /**
     * Sliders use their own min and max ranges here, as getStart and getEnd do. A recorded model
     * locks the sliders.
     */
    private void setMovieEditStatus() {
        // Left, then right, then marker: each setter clamps against elements placed before it, so
        // this order keeps all three in bounds.
        setSliderLeft(secToPos(mMovieEditModel.getStartTime(), getSliderLeftMinPos(), getSliderLeftMaxPos()));
        setSliderRight(secToPos(mMovieEditModel.getStopTime(), getSliderRightMinPos(), getSliderRightMaxPos()));
        setSeekPos(secToPos(mMovieEditModel.getCurrentTime(), getSeekMinPos(), getSeekMaxPos()));

        // false -- スライダーの移動, 生成をdisableにする。
        if(mMovieEditModel.isRecorded()) {
            mDraggableSlier = false;
        } else {
            mDraggableSlier = true;
        }
    }

    /**
     * Clamps between 0 and the point where the marker and the right handle still fit to its right.
     */
    private void setSliderLeft(float x) {
        if(x < 0) {
            x = 0;
        } else if(x > mSliderRight.left - mSeekPos.width() - mSliderLeft.width()) {
            x = mSliderRight.left - mSeekPos.width() - mSliderLeft.width();
        }
        mSliderLeft.offsetTo(x, mSliderLeft.top);
    }

    /**
     * Keeps at least one marker width between the left handle's right edge and this handle, and
     * never past mMaxPos.
     */
    private void setSliderRight(float x) {
        if(x < mSliderLeft.right + mSeekPos.width()) {
            x = mSliderLeft.right + mSeekPos.width();
        } else if(x > mMaxPos) {
            x = mMaxPos;
        }
        mSliderRight.offsetTo(x, mSliderRight.top);
    }

    /**
     * Keeps the marker entirely between the two handles. If either handle moves, the caller must
     * call this again.
     */
    private void setSeekPos(float x) {
        if(x < mSliderLeft.right) {
            x = mSliderLeft.right;
        } else if(x > mSliderRight.left - mSeekPos.width()) {
            x = mSliderRight.left - mSeekPos.width();
        }
        mSeekPos.offsetTo(x, mSeekPos.top);

    }

    public void setDraggableSeek(boolean isDraggable) {
        mDraggableSlier = isDraggable;
    }

    public boolean isDraggableSlier() {
        return mDraggableSlier;
    }

    public boolean isChanged() {
        // True once either handle is more than 10 pixels from its home position, which ignores
        // tiny drags.
        return Math.abs(mSliderLeft.left-0) > 10 || Math.abs(mMaxPos-mSliderRight.left) > 10;
    }

    /**
     * Locking changes the bar colour but does not redraw. Unlocking reports the current range,
     * which redraws only if a listener is set.
     */
    public void setTrimFix(boolean isRecording) {
        if(isRecording) {
            mDraggableSlier = false;
            mBarColor = this.getResources().getColor(R.color.rec);
        } else {
            mDraggableSlier = true;
            mBarColor = this.getResources().getColor(R.color.green_on);
            callOnMove(false);
        }
    }

    private void callOnMove(boolean isSeek) {
        if(mOnMoveListener != null) {
            mOnMoveListener.onChange(this,
                    posToSec(mSliderLeft.left, getSliderLeftMinPos(), getSliderLeftMaxPos()),
                    posToSec(mSliderRight.left, getSliderRightMinPos(), getSliderRightMaxPos()),
                    posToSec(mSeekPos.left, getSeekMinPos(), getSeekMaxPos()),
                    isSeek);
            // Redraws only when a listener exists, so touch drags without a listener move the
            // elements without repainting.
            drawSlider();
        }
    }

    private int posToSec(float x, float minPos, float maxPos) {
        final float duration = getDuration();
        // Linear map of x from minPos..maxPos onto 0..duration, truncated. Example: x 450 over
        // 0..900 with a duration of 60000 gives 30000.
        return (int) ((x - minPos) * duration / (maxPos - minPos));
    }

    private float secToPos(int seek, float minPos, float maxPos) {
        final float duration = getDuration();
        // The inverse of posToSec, which returns a float and does no clamping itself. The setters
        // clamp afterwards.
        return (float) seek / duration * (maxPos - minPos) + minPos;
    }
}
