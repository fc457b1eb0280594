/*
 * Shows the front camera's preview in a square TextureView and passes each frame to a
 * FaceCameraCallback. The constructor opens the first front-facing camera. When the surface
 * becomes available, the view sets the display orientation, picks the most nearly square preview
 * size, scales its transform to keep that aspect, and starts an NV21 preview into one reusable
 * buffer. onPreviewFrame hands over the frame, the view's screen position and the preview size,
 * then re-queues the buffer; a destroyed surface stops and releases the camera. create() sizes the
 * view and lets drags on its parent frame move that frame.
 */
package jp.co.dalrizo.openrec;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

import unnamed.FaceCameraCrashHandler;

public class FaceCamera extends TextureView implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    private static final String TAG = FaceCamera.class.getSimpleName();

	private Camera camera = null;
	private Camera.CameraInfo cameraInfo = null;
	private Camera.Size previewSize = null;
	private int rotation = 0;

	private FaceCameraCallback callback = null;

	private byte[] previewBuffer;

	public static Camera getCamera(FaceCamera view) {
		return view.camera;
	}

	/**
	 * Only drops the reference: the camera is neither stopped nor released, the second argument is
	 * not read, and null is always returned.
	 */
	public static Camera clearCamera(FaceCamera view, Camera unused) {
		view.camera = null;
		return null;
	}

    /**
     * Moves the touched view by the finger's movement, clamped to bounds: in floating mode by
     * changing its window layout position, otherwise by laying it out again inside its parent's
     * padded area.
     */
    static final class DragTouchListener implements OnTouchListener {
    	
		private int lastX = 0;
		private int lastY = 0;
		
		private boolean floating;
		
		private int margin;
		
		private int minX, maxX;
		private int minY, maxY;

		public DragTouchListener(Context context, boolean floatingMode) {
			final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Two density-independent pixels, so a 1080-pixel-wide screen at density 3 gives 6 and
			// floating bounds run from -534 to 534. The margin field is set and read only in the
			// non-floating case.
			int margin = (int)(metrics.density * 2);
			floating = floatingMode;
			if (floatingMode) {
				minX = margin - metrics.widthPixels / 2;
				minY = margin - metrics.heightPixels / 2;
				maxX = metrics.widthPixels / 2 - margin;
				maxY = metrics.heightPixels / 2 - margin;
			} else {
				this.margin = margin;
			}
		}
        
        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            
        	final int action = event.getAction();
        	// Raw screen coordinates keep the delta independent of the view's own movement, which
        	// would shift view-relative coordinates.
        	final int touchX = (int)event.getRawX();
        	final int touchY = (int)event.getRawY();
        
    		// Down, up and other events only record the finger position, so each move measures its
    		// delta from the last recorded point.
    		if (action != MotionEvent.ACTION_MOVE) {
    			lastX = touchX;
    			lastY = touchY;
        	} else {
        		final int width = view.getWidth();
        		final int height = view.getHeight();
        		if (floating) {
	    			WindowManager.LayoutParams params =(WindowManager.LayoutParams)view.getLayoutParams();
	    			int x = params.x + (touchX - lastX);
	    			if (x < minX) {
	    				x = minX;
	    			} else if (x + width >= maxX) {
	    				x = maxX - width;
	    			}
	    			int y = params.y + (touchY - lastY);
	    			if (y < minY) {
	    				y = minY;
	    			} else if (y + height >= maxY) {
	    				y = maxY - height;
	    			}
	    			params.x = x;
	    			params.y = y;
	    			WindowManager wm = (WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE);
	    			wm.updateViewLayout(view, params);
        		} else {
        			final View parent = (View)view.getParent();
        			final int top = parent.getPaddingTop() + margin;
        			final int left = parent.getPaddingLeft() + margin;
        			final int bottom = parent.getHeight() - parent.getPaddingBottom() - margin;
        			final int right = parent.getWidth() - parent.getPaddingRight() - margin;
    				int x = view.getLeft() + (touchX - lastX);
        			if (x < left) {
        				x = left;
        			} else if (x + width >= right) {
        				x = right - width;
        			}
        			int y = view.getTop() + (touchY - lastY);
        			if (y < top) {
        				y = top;
        			} else if (y + height >= bottom) {
        				y = bottom - height;
        			}
        			view.layout(x, y, x + width, y + height);
        		}
				lastX = touchX;
				lastY = touchY;
        	}
            
            // Consuming every event, the down included, keeps the following move events coming to
            // this listener.
            return true;
        }

    }

	public static FaceCamera create(FrameLayout parent, Activity activity, boolean isOverlay) {
		final Context context = parent.getContext();
        final FaceCamera view = new FaceCamera(context);

		// With a 1080x1920 window this is 270, so the view is a 270-pixel square; before the
		// window is laid out the decor view reports 0 and so does the size.
		final float c = getQuarterShortSide(activity);
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)c, (int)c);
		parent.addView(view, params);
		parent.setOnTouchListener(new DragTouchListener(context, isOverlay));
		return view;
	}

	public static float getQuarterShortSide(Activity activity) {
		final View view = activity.getWindow().getDecorView();
		final int width = view.getWidth();
		final int height = view.getHeight();
		return width < height ? width / 4.0f: (float)height / 4.0f;
	}

	private FaceCamera(Context context) {
		super(context);
		// Replaces the process-wide default handler for uncaught exceptions with one that is given
		// this view.
		Thread.setDefaultUncaughtExceptionHandler(new FaceCameraCrashHandler(this));
		openFrontCamera();
        this.setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
            camera.release();
			camera = null;
		}
		return true;
	}

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    	if (camera == null) {
    		return;
    	}
    	final Camera.Parameters params = camera.getParameters();

		if (true) {
			final WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			final int rotation = windowManager.getDefaultDisplay().getRotation();
			int degrees = 0;
			switch (rotation) {
				case Surface.ROTATION_0: degrees = 0; break;
				case Surface.ROTATION_90: degrees = 90; break;
				case Surface.ROTATION_180: degrees = 180; break;
				case Surface.ROTATION_270: degrees = 270; break;
			}
			// With a sensor orientation of 270 and the display at 0 degrees, (360 - 270) % 360
			// gives 90; the outer modulo turns a result of 360 back into 0.
			int result = (360 - ((degrees + cameraInfo.orientation) % 360)) % 360;
			camera.setDisplayOrientation(result);
			displayOrientation = result;
		}

		this.rotation = displayOrientation;

		final List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		double tp = 0;
		Camera.Size size = null;
		// Picks the size whose long side over short side is closest to 1, keeping the first on a
		// tie; 352x288 (about 0.22 off) beats 640x480 (about 0.33 off).
		for (final Camera.Size s : sizes) {
			double p = 0.0;
			if (s.height > s.width) {
				p = Math.abs(1.0 - ((double)s.height / s.width));
			} else {
				p = Math.abs(1.0 - ((double)s.width / s.height));
			}
            if (size == null || tp > p) {
				tp = p;
				size = s;
			}
		}

		do {
			final int screenWidth = getWidth();
			final int screenHeight = getHeight();
			final int realPreviewWidth;
			final int realPreviewHeight;
			final float scaleX;
			final float scaleY;

			// This reads the field just set from the display orientation, so at 90 or 270 degrees
			// the preview's width and height are swapped to match the rotated image.
			switch (rotation) {
				case 90:
				case 270: {
					realPreviewWidth = size.height;
					realPreviewHeight = size.width;
				}; break;
				default: {
					realPreviewWidth = size.width;
					realPreviewHeight = size.height;
				} break;
			}

			// The axis along which the preview is relatively longer is stretched about the view's
			// center. For a square view and a rotated 352x288 preview (288 wide, 352 high), 0.82
			// is below 1, so y is scaled by about 1.22 and the overflow falls outside the view.
			if ((float)realPreviewWidth / realPreviewHeight > (float)screenWidth / screenHeight) {
				scaleX = (float)realPreviewWidth / realPreviewHeight;
				scaleY = 1.0f;
			} else {
				scaleX = 1.0f;
				scaleY = (float)realPreviewHeight / realPreviewWidth;
			}
			final Matrix matrix = new Matrix();
			matrix.setScale(scaleX, scaleY, screenWidth / 2, screenHeight / 2);
			setTransform(matrix);
		} while (false);

		params.setPreviewSize(size.width, size.height);
		params.setPreviewFormat(ImageFormat.NV21);
        final int bpp = ImageFormat.getBitsPerPixel(params.getPreviewFormat());
        // NV21 uses 12 bits per pixel, so 352x288 needs 352 * 288 * 12 / 8 = 152,064 bytes.
        previewBuffer = new byte[size.width * size.height * bpp / 8];
		camera.setParameters(params);
		try {
			camera.setPreviewTexture(getSurfaceTexture());
		} catch (IOException ioe) {
		}

		previewSize = size;

		// With a buffered callback, frames are delivered only into queued buffers, so this single
		// buffer is queued before the preview starts.
		camera.addCallbackBuffer(previewBuffer);
		camera.setPreviewCallbackWithBuffer(this);
        camera.startPreview();
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

    @SuppressWarnings("deprecation")
	private void openFrontCamera() {
    	final int numberOfCameras = Camera.getNumberOfCameras();
		final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    	for (int i = 0; i < numberOfCameras; ++i) {
    		Camera.getCameraInfo(i, cameraInfo);
    		// Keeps the first front-facing camera; with none, camera and cameraInfo stay null and
    		// onSurfaceTextureAvailable returns without setting up a preview.
    		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
    			camera = Camera.open(i);
    			this.cameraInfo = cameraInfo;
    			break;
    		}
    	}
    }

	private int displayOrientation;

	public final int getDisplayOrientation() {
		return displayOrientation;
	}

	public void setOnFaceCameraCallback(FaceCameraCallback func) {
		callback = func;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		final int[] locations = new int[2];
		getLocationOnScreen(locations);
		if (callback != null) {
			callback.onFaceCameraCallback(data, locations[0], locations[1], previewSize.width, previewSize.height);
		}
		// The buffer is re-queued as soon as the callback returns, so the callback must finish
		// with the array before returning; the next frame overwrites it.
		this.camera.addCallbackBuffer(previewBuffer);
	}
}
