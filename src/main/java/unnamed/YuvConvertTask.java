/*
 * Converts one camera YUV frame to ARGB pixels shared with the encoder and publishes it for
 * FrameTask. On first use it allocates the pixel array and a matching ARGB_8888 bitmap sized width
 * × height.
 */
package unnamed;

import android.graphics.Bitmap;

import jp.co.dalrizo.openrec.NativeInterface;
import jp.co.dalrizo.openrec.TextureMovieEncoder;

public final class YuvConvertTask implements Runnable {
    final TextureMovieEncoder encoder;
    final int width;
    final int height;
    final byte[] yuv;
    final int left;
    final int top;

    public YuvConvertTask(TextureMovieEncoder encoder, int width, int height, byte[] yuv, int left, int top) {
        this.encoder = encoder;
        this.width = width;
        this.height = height;
        this.yuv = yuv;
        this.left = left;
        this.top = top;
    }

    @Override
    public final void run() {
        if (TextureMovieEncoder.getCameraPixels(this.encoder) == null) {
            // Example: a 640 × 480 frame needs 307200 ints.
            TextureMovieEncoder.setCameraPixels(this.encoder, new int[this.width * this.height]);
            TextureMovieEncoder.setCameraBitmap(this.encoder, Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888));
        }

        // Writes into the shared pixel array, which FrameTask copies into the bitmap once the
        // frame flag is up.
        NativeInterface.YuvToARgb(TextureMovieEncoder.getCameraPixels(this.encoder), this.yuv, this.width, this.height);

        TextureMovieEncoder.setCameraLeft(this.encoder, this.left);
        TextureMovieEncoder.setCameraTop(this.encoder, this.top);
        TextureMovieEncoder.setCameraWidth(this.encoder, this.width);
        TextureMovieEncoder.setCameraHeight(this.encoder, this.height);
        // Size, left and top are all stored before the frame flag is raised.
        TextureMovieEncoder.setHasCameraFrame(this.encoder, true);
        // Marks the new frame as not yet drawn.
        TextureMovieEncoder.setCameraFrameDrawn(this.encoder, false);
    }
}
