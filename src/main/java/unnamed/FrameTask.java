/*
 * Renders one frame of the recording onto the encoder's window surface. It skips when there is no
 * surface or recording is off, marks the encoder as drawing while it works, and after preparing
 * the frame pushes the latest camera image, filled in by YuvConvertTask, to the native layer as a
 * centered square. When the native call reports a finished frame it is time-stamped and swapped to
 * the window surface; otherwise the task pauses briefly.
 */
package unnamed;

import android.graphics.Bitmap;

import jp.co.dalrizo.openrec.NativeInterface;
import jp.co.dalrizo.openrec.TextureMovieEncoder;

public final class FrameTask implements Runnable {
    final TextureMovieEncoder encoder;

    public FrameTask(TextureMovieEncoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public final void run() {
        if (TextureMovieEncoder.getWindowSurface(this.encoder) == null) {
            return;
        }
        if (!this.encoder.isRecording()) {
            return;
        }

        // The finally block clears this flag on every exit path, including exceptions, which end
        // the frame without propagating.
        TextureMovieEncoder.setDrawingFrame(this.encoder, true);
        try {
            if (!TextureMovieEncoder.isNoDelay(this.encoder)) {
                Thread.sleep(2L);
            }
            TextureMovieEncoder.prepareFrame(this.encoder);
            TextureMovieEncoder.getHandler(this.encoder).sendMessage(TextureMovieEncoder.getHandler(this.encoder).obtainMessage(2));

            TextureMovieEncoder.getWindowSurface(this.encoder).makeCurrent();

            if (TextureMovieEncoder.isFaceCameraEnabled(this.encoder)) {
                if (!TextureMovieEncoder.isFaceCameraInitialized(this.encoder)) {
                    NativeInterface.InitFaceCamera(TextureMovieEncoder.getFaceCameraParam(this.encoder));
                    TextureMovieEncoder.setFaceCameraInitialized(this.encoder, true);
                }
                if (TextureMovieEncoder.hasCameraFrame(this.encoder)) {
                    // Copies the shared ARGB pixels into the bitmap, using the camera width as the
                    // row stride.
                    TextureMovieEncoder.getCameraBitmap(this.encoder).setPixels(TextureMovieEncoder.getCameraPixels(this.encoder), 0, TextureMovieEncoder.getCameraWidth(this.encoder), 0, 0, TextureMovieEncoder.getCameraWidth(this.encoder), TextureMovieEncoder.getCameraHeight(this.encoder));
                    int minSize = Math.min(TextureMovieEncoder.getCameraHeight(this.encoder), TextureMovieEncoder.getCameraWidth(this.encoder));
                    // Centered square crop: for 640x480 the side is 480, the x offset (640-480)/2
                    // = 80 and the y offset 0.
                    Bitmap extractedBmp = Bitmap.createBitmap(TextureMovieEncoder.getCameraBitmap(this.encoder), (TextureMovieEncoder.getCameraWidth(this.encoder) - minSize) / 2, (TextureMovieEncoder.getCameraHeight(this.encoder) - minSize) / 2, minSize, minSize);
                    NativeInterface.UpdateCameraFrame(extractedBmp, TextureMovieEncoder.getCameraLeft(this.encoder), TextureMovieEncoder.getCameraTop(this.encoder));
                    extractedBmp.recycle();
                }
            }

            if (NativeInterface.FboToDisp()) {
                long ptsNs = System.nanoTime();
                // The presentation time comes from RecordConfig's elapsed time for the current
                // nanoTime.
                TextureMovieEncoder.getWindowSurface(this.encoder).setPresentationTime(RecordConfig.getElapsedTime(ptsNs));
                TextureMovieEncoder.getWindowSurface(this.encoder).swapBuffers();
            } else {
                System.gc();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        } catch (Exception e) {
        } finally {
            TextureMovieEncoder.setDrawingFrame(this.encoder, false);
        }

    }
}
