package jp.co.dalrizo.openrec;

import jp.co.dalrizo.openrec.util.RequestUtils.VideoType;

/**
 * Upload progress callbacks that the game may hand to Openrec.setUploadListener.
 */
public interface VideoUploadProgressListener {
	public void onVideoWillUpload(String path, VideoType type);
	public void onVideoUploadProgressed(String path, VideoType type, float progress);
	/**
	 * succeeded false covers every failure; no error detail is passed.
	 */
	public void onVideoFinishedUploading(String path, VideoType type, boolean succeeded);
}
