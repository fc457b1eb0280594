/*
 * A TextureView that shows the preview of the app's camera wrapper. When the surface becomes
 * available, a registered listener is told, and the caller is expected to call updateTextureMatrix
 * next. That call reads the camera's minimum preview size, scales the view transform to fit it,
 * and then starts the preview on this view's SurfaceTexture. When the surface is destroyed, the
 * view unregisters itself and drops the camera. setCamera can attach a camera again.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import jp.co.dalrizo.openrec.hardware.Camera;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;

/**
 * カメラプレビュー用のView
 */
public class CameraPreview extends PreviewTextureView implements TextureView.SurfaceTextureListener {

    /**
     * Its single callback fires from onSurfaceTextureAvailable.
     */
    public interface OnSurfaceTexturePreparedListener {
        void onSurfaceTexturePreparedListener();
    }

    private Camera mCamera;
    private OnSurfaceTexturePreparedListener mListener;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        // The view listens to its own surface events.
        setSurfaceTextureListener(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A listener registered after the surface is already available is never called for that
        // surface.
        if(mListener != null) {
            mListener.onSurfaceTexturePreparedListener();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /** {@inheritDoc} */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        setSurfaceTextureListener(null);
        mCamera = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * カメラのセット(カメラごと変更したい場合)
     *
     * @param camera jp.co.dalrizo.openrec.hardware.Camera
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    /**
     * プレビュー状態の維持のためにアプリ側では常にサイズを計算させることにして
     * 何か付与するかは手動にした方が良いかもしれない
     */
    public void updateTextureMatrix() {
        try {
            // Any CameraException is rethrown unchecked, and then the preview is not started.
            android.hardware.Camera.Size size = mCamera.getMinimumVideoPreviewSize();
            updateMatrix(size.width, size.height);
        } catch (Camera.CameraException e) {
            throw new RuntimeException(e);
        }
        // The transform is applied before the preview starts. A null surface or camera is not
        // checked here.
        mCamera.startPreview(getSurfaceTexture());
    }

    public void setOnSurfaceTexturePreparedListener(OnSurfaceTexturePreparedListener listener) {
        mListener = listener;
    }

    /** {@inheritDoc} */
    @Override
    public void updateMatrix(int cameraWidth, int camerahHeight) {
        // The view size is used only for the scaling pivot at the centre.
        int width = getWidth();
        int height = getHeight();
        // Activityのorientationはデバイスの向きと一致しているのでよし
        boolean isLandscape = ActivityRotationUtil.isLandscape(getContext());
        float scaleX = 1f;
        float scaleY = 1f;

        Matrix matrix = new Matrix();

        // これだとOpenGLのtransformにも同じ計算を入れた方がプレビューと確認用スクリーンの状態を同じにできるけれど
        // 動画自体のサイズが指定サイズになるのでアスペクトは手動で気をつけること
        if (isLandscape) {
            // Scales one axis by the long side over the short side. In landscape with 640x480,
            // scaleX = 640/480 ≈ 1.33. In portrait with the same size, scaleY ≈ 1.33. A square
            // size leaves both scales at 1.
            if (camerahHeight < cameraWidth) {
                //横向き
                scaleX = (float)cameraWidth / (float)camerahHeight;
            } else if (camerahHeight > cameraWidth) {
                //縦向き
                scaleY = (float)camerahHeight / (float)cameraWidth;
            }
        } else {
            if (camerahHeight < cameraWidth) {
                //横向き
                scaleY = (float)cameraWidth / (float)camerahHeight;
            } else if (camerahHeight > cameraWidth) {
                //縦向き
                scaleX = (float)camerahHeight / (float)cameraWidth;
            }
        }

        // プレビューのサイズに合わせて左右の端が切れないようにする
        matrix.setScale(scaleX, scaleY, width / 2, height / 2);

        this.setTransform(matrix);
    }

}
