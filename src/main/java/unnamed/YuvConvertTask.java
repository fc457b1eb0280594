package unnamed;

import android.graphics.Bitmap;

import jp.co.dalrizo.openrec.NativeInterface;
import jp.co.dalrizo.openrec.TextureMovieEncoder;

/**
 * Converts one camera YUV frame into ARGB pixels held by the encoder, then marks a new camera
 * frame as available to FrameTask.
 */
public final class YuvConvertTask implements Runnable {
    final TextureMovieEncoder encoder;
    final int width;
    final int height;
    final byte[] yuv;
    final int orientation;
    final int facing;

    public YuvConvertTask(TextureMovieEncoder encoder, int width, int height, byte[] yuv, int orientation, int facing) {
        this.encoder = encoder;
        this.width = width;
        this.height = height;
        this.yuv = yuv;
        this.orientation = orientation;
        this.facing = facing;
    }

    @Override
    public final void run() {
        // The pixel array and bitmap are sized from the first frame only. Later frames must keep
        // that width and height, since nothing is reallocated.
        if (TextureMovieEncoder.getCameraPixels(this.encoder) == null) {
            TextureMovieEncoder.setCameraPixels(this.encoder, new int[this.width * this.height]);
            TextureMovieEncoder.setCameraBitmap(this.encoder, Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888));
        }

        NativeInterface.YuvToARgb(TextureMovieEncoder.getCameraPixels(this.encoder), this.yuv, this.width, this.height);

        TextureMovieEncoder.setCameraOrientation(this.encoder, this.orientation);
        TextureMovieEncoder.setCameraFacing(this.encoder, this.facing);
        TextureMovieEncoder.setCameraWidth(this.encoder, this.width);
        TextureMovieEncoder.setCameraHeight(this.encoder, this.height);
        // Size, orientation and facing are all stored before the frame flag is raised.
        TextureMovieEncoder.setHasCameraFrame(this.encoder, true);
        TextureMovieEncoder.setCameraFrameDrawn(this.encoder, false);
    }
}
