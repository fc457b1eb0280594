/*
 * Records front-camera video through Camera2 into a MediaRecorder while showing a small square
 * preview, writing each recording run to a numbered segment file. onResume starts a background
 * handler thread and opens the camera once the preview texture exists. openCamera picks the
 * camera, builds the rotation table and sizes, then opens the device. onOpened calls startPreview,
 * which prepares a recorder and creates a session feeding both the preview and recorder surfaces;
 * updatePreview then starts the repeating request and signals that initialization has ended. The
 * "record_number" argument is the shared segment counter: pauseRec advances it, and stopRec
 * renames or merges the segments into "output_path".
 */
package jp.co.dalrizo.openrec.ui;

import static jp.co.dalrizo.openrec.util.LogUtils.LOGE;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.recorder.PlayingRecordCamera2View;
import jp.co.dalrizo.openrec.ui.widget.PreviewTextureView;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.MovieParser;

@TargetApi(VERSION_CODES.LOLLIPOP)
public class MovieRec2Fragment extends RecFragmentBase {

	private static final String TAG = MovieRec2Fragment.class.getName();

	/**
	 * Maps a display rotation (Surface.ROTATION_*) to the recorder orientation hint in degrees; it
	 * is rebuilt from the sensor orientation in openCamera and read in setUpMediaRecorder.
	 */
	private SparseIntArray mOrientations = new SparseIntArray();
	/**
	 * Single permit, held from openCamera until a device state callback fires, so closeCamera
	 * waits for a pending open instead of racing it.
	 */
	private Semaphore mCameraOpenCloseLock = new Semaphore(1);
	private boolean mInitializedCamera = false;
	private PreviewTextureView mPreview;
	private Size mPreviewSize;
	private HandlerThread mBackgroundThread;
	private Handler mBackgroundHandler;
	private CaptureRequest.Builder mPreviewBuilder;
	private CameraCaptureSession mPreviewSession;
	private Size mVideoSize;
	private MediaRecorder mRecorder;
	/**
	 * Requested recording state; it outlives each recorder, so updatePreview can start recording
	 * on a newly configured session.
	 */
	private boolean mIsRecordingVideo;
	/**
	 * Guards against calling start() twice on the same recorder; reset whenever a new recorder is
	 * built.
	 */
	private boolean mRecorderStarted;

	private RecFragmentBase.InitCallback mInitCallback = null;

	/**
	 * Orders sizes by pixel count, multiplying in long to avoid int overflow; for example
	 * 1920x1080 against 1280x720 gives a positive difference, so signum returns 1.
	 */
	static class CompareSizesByArea implements Comparator<Size> {
		@Override
		public int compare(Size lhs, Size rhs) {
			return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
		}
	}

	private CameraDevice mCameraDevice;

	/**
	 * Opens the camera when the texture first becomes available and refreshes the transform on
	 * resize; returning true from the destroyed callback lets the view release the SurfaceTexture.
	 */
	private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			openCamera(width, height);
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			configureTransform();
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}

	};
	
	/**
	 * The device is stored before startPreview because startPreview returns early while
	 * mCameraDevice is null; on disconnect or error the permit taken in openCamera is still
	 * released.
	 */
	private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

		@Override
		public void onOpened(CameraDevice cameraDevice) {
			setInitializedCamera(true);
			mCameraDevice = cameraDevice;
			startPreview();
			mCameraOpenCloseLock.release();
			if (null != mPreview) {
				configureTransform();
			}
		}

		@Override
		public void onDisconnected(CameraDevice cameraDevice) {
			mCameraOpenCloseLock.release();
			cameraDevice.close();
			mCameraDevice = null;
		}

		@Override
		public void onError(CameraDevice cameraDevice, int error) {
			mCameraOpenCloseLock.release();
			cameraDevice.close();
			mCameraDevice = null;
		}

	};

	/**
	 * Creates the fragment with the preview gravity, the final output path and a segment counter
	 * starting at 0.
	 */
	public static MovieRec2Fragment newInstance(int gravity, String filePath) {
		MovieRec2Fragment fragment = new MovieRec2Fragment();
		Bundle args = new Bundle();
		args.putInt("gravity", gravity);
		args.putString("output_path", filePath);
		args.putInt("record_number", 0);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		int gravity = Gravity.LEFT | Gravity.TOP;
		if (getArguments() != null) {
			gravity = getArguments().getInt("gravity", Gravity.LEFT | Gravity.TOP);
		}

		View rootView = inflater.inflate(R.layout.fragment_rec, container, false);

		FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.rec_wrapper_layout);

		// The preview is a square a quarter of the shorter screen side, using integer division; on
		// a 1080x1920 screen it is 270x270.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		if (dm.widthPixels <= dm.heightPixels) {
			params.height = (int) ((dm.widthPixels) / 4);
			params.width = (int) ((dm.widthPixels) / 4);
		} else {
			params.height = (int) ((dm.heightPixels) / 4);
			params.width = (int) ((dm.heightPixels) / 4);
		}
		params.gravity = gravity;

		mPreview = new PreviewTextureView(getActivity());
		layout.addView(mPreview);

		return rootView;

	}

	@Override
	public void onResume() {
		super.onResume();
		startBackgroundThread();

		// When the texture already exists, as after a pause, the listener would not fire its
		// available callback, so the camera is opened directly.
		if (mPreview.isAvailable()) {
			openCamera(mPreview.getWidth(), mPreview.getHeight());
		} else {
			mPreview.setSurfaceTextureListener(mSurfaceTextureListener);
		}
	}

	@Override
	public void onPause() {
		// The camera is closed before the handler thread stops, since session callbacks and
		// repeating requests run on that thread's handler.
		closeCamera();
		stopBackgroundThread();
		super.onPause();
	}

	private void startBackgroundThread() {
		mBackgroundThread = new HandlerThread("CameraBackground");
		mBackgroundThread.start();
		mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
	}

	private void stopBackgroundThread() {
		// quitSafely lets already queued messages run before join; the fields are cleared only
		// when join completes.
		mBackgroundThread.quitSafely();
		try {
			mBackgroundThread.join();
			mBackgroundThread = null;
			mBackgroundHandler = null;
		} catch (InterruptedException e) {
			LOGE(TAG, e);
		}
	}

	/**
	 * Returns the first camera id whose lens faces front, or null when none does.
	 */
	private String getFrontFacingCameraId(CameraManager cManager) throws CameraAccessException {
		for (String cameraId : cManager.getCameraIdList()) {
			CameraCharacteristics characteristics = cManager.getCameraCharacteristics(cameraId);
			int cOrientation = characteristics.get(CameraCharacteristics.LENS_FACING);
			if (cOrientation == CameraCharacteristics.LENS_FACING_FRONT) {
				return cameraId;
			}
		}
		return null;
	}

	@SuppressWarnings("MissingPermission")
	private void openCamera(int width, int height) {
		Activity activity = getActivity();
		if (null == activity || activity.isFinishing()) {
			return;
		}
		CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
		try {
			// Waits up to 2.5 seconds for the permit; on timeout it reports failure without
			// releasing, because the permit was never taken.
			if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
				failedRecording();
			} else {

				String cameraId = getFrontFacingCameraId(manager);
				if (null == cameraId) {
					mCameraOpenCloseLock.release();
					failedRecording();
					return;
				}
				// The table is rebuilt per camera; for a sensor orientation of 270 it maps
				// ROTATION_0 to 270, ROTATION_90 to 0, ROTATION_180 to 90 and ROTATION_270 to 180.
				mOrientations = new SparseIntArray();
				CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
				int orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
				mOrientations.append(Surface.ROTATION_0, (orientation) % 360);
				mOrientations.append(Surface.ROTATION_90, (orientation + 90) % 360);
				mOrientations.append(Surface.ROTATION_180, (orientation + 180) % 360);
				mOrientations.append(Surface.ROTATION_270, (orientation + 270) % 360);

				StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

				// The video size is chosen first because it is passed into the preview size
				// choice.
				mVideoSize = PlayingRecordCamera2View.chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
				mPreviewSize = PlayingRecordCamera2View.chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), width, height, mVideoSize);

				configureTransform();
				// The permit stays held until a state callback releases it; with a null handler
				// those callbacks arrive on the calling thread's looper.
				manager.openCamera(cameraId, mStateCallback, null);
			}
		} catch (CameraAccessException e) {
			LOGE(TAG, e);
			mCameraOpenCloseLock.release();
			failedRecording();
		} catch (InterruptedException e) {
			LOGE(TAG, e);
			failedRecording();
		}

	}

	private void closeCamera() {
		// Marked uninitialized before waiting on the lock, so callers see the camera as
		// unavailable during shutdown.
		setInitializedCamera(false);
		try {
			mCameraOpenCloseLock.acquire();
		} catch (InterruptedException e) {
			LOGE(TAG, e);
			return;
		} finally {
			if (null != mRecorder) {
				mRecorder.release();
				mRecorder = null;
			}
			if (null != mCameraDevice) {
				mCameraDevice.close();
				mCameraDevice = null;
			}
			mCameraOpenCloseLock.release();
		}
	}

	/**
	 * Each call builds a new MediaRecorder for the current segment file, so calling it after a
	 * pause or stop prepares the next segment; the session targets both surfaces, so recording
	 * later needs only recorder.start().
	 */
	private void startPreview() {
		if (null == mCameraDevice || !mPreview.isAvailable() || null == mPreviewSize) {
			return;
		}

		try {
			setUpMediaRecorder();
			SurfaceTexture texture = mPreview.getSurfaceTexture();
			assert texture != null;
			texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

			// TEMPLATE_RECORD is used because the same request also feeds the recorder surface.
			mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

			List<Surface> surfaces = new ArrayList<>();

			Surface previewSurface = new Surface(texture);
			surfaces.add(previewSurface);
			mPreviewBuilder.addTarget(previewSurface);

			Surface recorderSurface = mRecorder.getSurface();
			surfaces.add(recorderSurface);
			mPreviewBuilder.addTarget(recorderSurface);

			mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

				@Override
				public void onConfigured(CameraCaptureSession cameraCaptureSession) {
					mPreviewSession = cameraCaptureSession;
					updatePreview();
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
					// A failed configuration still signals the end of initialization, so the
					// caller does not wait indefinitely.
					sendInitEnd();
				}
			}, mBackgroundHandler);
		} catch (CameraAccessException e) {
			LOGE(TAG, e);
			failedRecording();
		} catch (IOException e) {
			LOGE(TAG, e);
			failedRecording();
		}
	}

	/**
	 * Sets auto control with continuous autofocus and repeats the request on the background
	 * handler; if recording was requested before the session was ready, it starts now, and
	 * mRecorderStarted prevents a second start.
	 */
	private void updatePreview() {
		if (null == mCameraDevice) {
			return;
		}

		try {
			mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
			mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
			sendInitEnd();
			if (mIsRecordingVideo) {
				startRecordingVideo();
			}

		} catch (CameraAccessException e) {
			LOGE(TAG, e);
			failedRecording();
		}
	}

	/**
	 * Runs the callback on the UI thread and clears it afterwards, so it fires at most once per
	 * setInitCallback; the null check is repeated because the runnable runs later.
	 */
	private void sendInitEnd() {
		if (mInitCallback != null) {
			Activity activity = getActivity();
			if (activity == null) return;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mInitCallback != null) mInitCallback.initEnd();
					mInitCallback = null;
				}
			});
		}
	}

	/**
	 * Setters follow MediaRecorder's required order: sources first, then output format, then file,
	 * encoding parameters and encoders, and prepare last; the output file is the segment for the
	 * current record_number.
	 */
	private void setUpMediaRecorder() throws IOException {
		Activity activity = getActivity();
		if (null == activity) {
			return;
		}

		mRecorder = new MediaRecorder();
		mRecorderStarted = false;
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setAudioEncodingBitRate(65536);
		mRecorder.setAudioSamplingRate(22050);
		mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(getFilePath());
		mRecorder.setVideoEncodingBitRate(512000);
		mRecorder.setVideoFrameRate(30);
		mRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
		mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		int rotation = ActivityRotationUtil.getRotation(activity);
		int orientation = mOrientations.get(rotation);
		mRecorder.setOrientationHint(orientation);
		mRecorder.prepare();

	}

	private boolean startRecordingVideo() {
		boolean ret = true;
		// The flag is set even when no recorder exists yet, so updatePreview starts recording once
		// the session is configured; false is returned only when start throws.
		mIsRecordingVideo = true;
		if (null != mRecorder && !mRecorderStarted) {
			try {
				mRecorder.start();
				mRecorderStarted = true;
			} catch (IllegalStateException e) {
				LOGE(TAG, e);
				failedRecording();
				ret = false;
			}
		}
		return ret;
	}

	private boolean stopRecordingVideo() {
		// The recorder is discarded after stopping; a new one comes from the next startPreview.
		mIsRecordingVideo = false;
		if (null != mRecorder) {
			try {
				// stop() can throw, for example when no data was recorded; the recorder is still
				// reset and released either way, and the failure is returned.
				mRecorder.stop();
			} catch (Exception e) {
				LOGE(TAG, e);
				return false;
			} finally {
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
			}
		}
		return true;
	}

	@Override
	public boolean isInitializedCamera() {
		return mInitializedCamera;
	}
	
	@Override
	protected void setInitializedCamera(boolean isInitializedCamera) {
		mInitializedCamera = isInitializedCamera;
	}

	@Override
	public void setInitCallback(InitCallback callback) {
		mInitCallback = callback;
	}

	@Override
	public boolean startRec() {
		return startRecordingVideo();
	}

	@Override
	public boolean stopRecPre() {
		boolean ret = stopRecordingVideo();
		return ret;
	}

	/**
	 * Resets the counter, then treats segments 0 to n as recorded, dropping the last when its file
	 * is missing. With record_number 1 and segment 1 present, segments 0 and 1 are merged into the
	 * output path; without segment 1, segment 0 is renamed; a result of -1 writes nothing.
	 */
	@Override
	public void stopRec() {
		Bundle bundle = getArguments();
		String finalFile = getFilePath();
		int sessionNum = bundle.getInt("record_number", 0);
		bundle.putInt("record_number", 0);
		if (!new File(finalFile).exists()) {
			sessionNum--;
		}
		if (sessionNum >= 0) {
			String path = bundle.getString("output_path", "");
			if (sessionNum == 0) {
				String sessionPath = getFilePath(path, 0);
				renameToOrigin(sessionPath);
			} else {
				// Merge all recorded segments into the output file, then remove the segments
				List<String> sessions = new ArrayList<>();
				for (int i = 0; i <= sessionNum; i++) {
					sessions.add(getFilePath(path, i));
				}
				MovieParser.concat(sessions, path);
				for (String s : sessions) {
					new File(s).delete();
				}
			}
		}
	}

	/**
	 * Prepares a fresh recorder and session so a new recording can start.
	 */
	@Override
	public void stopRecPost() {
		startPreview();
	}

	/**
	 * Ends the current segment and advances the counter before startPreview, so the new recorder
	 * writes to the next segment file.
	 */
	@Override
	public void pauseRec() {
		stopRecordingVideo();
		Bundle bundle = getArguments();
		int sessionNum = bundle.getInt("record_number", 0) + 1;
		bundle.putInt("record_number", sessionNum);
		startPreview();
	}

	@Override
	public boolean resumeRec() {
		return startRecordingVideo();
	}

	/**
	 * Deletes segments 0 through the current counter and the merged output file.
	 */
	@Override
	public void deleteRec() {
		Bundle bundle = getArguments();
		String path = bundle.getString("output_path", "");
		int sessionNum = bundle.getInt("record_number", 0);
		for (int i = 0; i < sessionNum + 1; i++) {
			File file = new File(getFilePath(path, i));
			file.delete();
		}
		File file = new File(path);
		file.delete();
	}

	/**
	 * Path of the segment for the current record_number.
	 */
	private String getFilePath() {
		String path = getArguments().getString("output_path", "");
		int sessionNum = getArguments().getInt("record_number", 0);
		return getFilePath(path, sessionNum);
	}

	private void failedRecording() {
		setInitializedCamera(false);
		if (null != mRecorder) {
			mRecorder.release();
			mRecorder = null;
		}
		if (null != mCameraDevice) {
			mCameraDevice.close();
			mCameraDevice = null;
		}
		// The open/close lock is released by the code that acquired it.
		// Signals the caller even on failure, so it does not keep waiting for initialization to
		// end.
		sendInitEnd();
	}

	/**
	 * Skipped until the preview view, chosen preview size and activity all exist; the matrix is
	 * computed from the preview size.
	 */
	private void configureTransform() {
		Activity activity = getActivity();
		if (null == mPreview || null == mPreviewSize || null == activity) {
			return;
		}
		mPreview.updateMatrix(mPreviewSize.getWidth(), mPreviewSize.getHeight());
	}

}
