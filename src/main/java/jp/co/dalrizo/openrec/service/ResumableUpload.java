package jp.co.dalrizo.openrec.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * ResumableUpload転送処理class
 */
public class ResumableUpload {

	private final static String TAG = "ResumableUpload";

	/**
	 * Define a constant for the video category for gaming when uploading to
	 * YouTube.
	 */
	private static final String YOUTUBE_GAME_CATEGORY_ID = "20";

	/**
	 * Define an array of strings for keywords associated with the video.
	 */
	public static final String[] DEFAULT_KEYWORDS = { "MultiSquash", "Game" };

	/**
	 * Define a value to track the upload job. This notification must have a
	 * unique id that will remain unchanged throughout the lifetime of the
	 * upload job. This ID is needed if you need to update the notification
	 * during the job, or if you need to cinstall the notification when the job
	 * is complete.
	 */
	private static int UPLOAD_NOTIFICATION_ID = 1001;

	/**
	 * Define a constant to identify when the user has selected a video to play
	 * back and we are using an Intent to trigger that playback.
	 */
	@SuppressWarnings("unused")
	private static int PLAYBACK_NOTIFICATION_ID = 1002;
	
	/**
	 * Set the video file metadata that we want to upload.
	 */
	private static String VIDEO_FILE_FORMAT = "video/*";

	/**
	 * Static, so it holds the context of the most recent upload call; requestAuth receives the
	 * context as a parameter instead.
	 */
	static Context mContext;

	/** 処理が正常に完了した時のレスポンス文字列 */
	private static final String SUCCEEDED = "succeeded";

	/**
	 * 
	 * @param youtube
	 *            Object which is an authorized reference to the YouTube API.
	 * @param gameTitle
	 *            The title of the game candidate.
	 * @param comment
	 *            The comment of the game candidate.
	 */
	public static String upload(YouTube youtube,
								String gameTitle,
								String comment,
								String introduce,
								String[] tags,
								Context con,
								String movieId,
								boolean isPrivateUpload) {
		// Returns null on any failure, including when authorization is requested, so callers treat
		// null as "not uploaded".
		String videoId = null;
		mContext = con;
		String movie_path = RequestUtils.getFilePath("s3lastmovie", con);

		try {

			Video videoObjectDefiningMetadata = new Video();

			// 動画の公開範囲：
			// ・非公開指定あり => 非公開
			// ・それ以外       => 公開
			// として登録
			VideoStatus status = new VideoStatus();
			if (isPrivateUpload) {
				status.setPrivacyStatus("private");
			} else {
				status.setPrivacyStatus("public");
			}
			videoObjectDefiningMetadata.setStatus(status);
			// We set a majority of the metadata with the VideoSnippet object.
			VideoSnippet snippet = new VideoSnippet();

			Calendar cal = Calendar.getInstance();
			snippet.setTitle(getYoutubeEnableString(gameTitle));
			String description = null;
			// Builds the description from comment and introduction, joined by a newline when both
			// are present. If both are empty, no description is set.
			if(!TextUtils.isEmpty(comment) && !TextUtils.isEmpty(introduce)){
				description = comment + "\n" + introduce;
			} else if (!TextUtils.isEmpty(comment)) {
				description = comment;
			} else if (!TextUtils.isEmpty(introduce)) {
				description = introduce;
			}
			if(!TextUtils.isEmpty(description)){
				snippet.setDescription(getYoutubeEnableString(description));
			}
			snippet.setCategoryId(YOUTUBE_GAME_CATEGORY_ID);

			List<String> tagList = new ArrayList<String>();
			// "ゲーム" is always the first tag; the caller's tags follow it, escaped.
			tagList.add("ゲーム");
			if (tags != null && tags.length > 0) {
				for (String tag : tags) {
					tagList.add(getYoutubeEnableString(tag));
				}
			}
			snippet.setTags(tagList);

			videoObjectDefiningMetadata.setSnippet(snippet);

			File videoFile = new File(movie_path);

			LogUtils.LOGD(TAG, "You chose " + videoFile + " to upload.");
			InputStreamContent mediaContent = new InputStreamContent(VIDEO_FILE_FORMAT, new BufferedInputStream(new FileInputStream(videoFile)));
			/*
			 * The upload command includes: 1. Information we want returned
			 * after file is successfully uploaded. 2. Metadata we want
			 * associated with the uploaded video. 3. Finally, the actual video
			 * file that will be uploaded.
			 * 
			 * This will return to us a Video object, which has all the metadata
			 * of the Video that was uploaded, including the ID YouTube assigned
			 * to it.
			 */

			// We set the Content-Length of the file input stream because the
			// Java client library processes the stream in blocks of 10
			// megabytes which,
			// unless we tell it otherwise, causes it to calculate the content
			// length incorrectly.
			mediaContent.setLength(videoFile.length());
			LogUtils.LOGD(TAG, "videoFile.length()="
								+ videoFile.length());

			YouTube.Videos.Insert videoInsert = youtube
												.videos()
												.insert("snippet,statistics,status", videoObjectDefiningMetadata, mediaContent);

			/*
			 * The file is uploaded in blocks of 10 megabytes (by default). You
			 * can change the size of the blocks using the setChunkSize() method
			 * on the MediaHttpUploader class. For example, if you are running
			 * over a limited network, you might want to set the chunk size to a
			 * smaller block size.
			 */

			/* Upload follows one of three modes: Simple Content-Type: multipart
			 * Resumable Simple is similar to Multipart but transmits only the
			 * metadata without the MIME headers. It's used when the metadata is
			 * small, such as 1KB. Multipart is used when the metadata and media
			 * content is small enough to transmit in a single request. Resumable
			 * is used for large files, because if the network connection is
			 * broken during upload, the client can resume uploading from where
			 * it left off instead of needing to restart from the beginning.
			 * Programmatically, you can control the mode by adjusting the
			 * properties on the MediaHttpUploader.
			 */
			MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
			// Disabling direct upload makes the library use resumable, chunked transfer so that
			// the progress listener fires.
			uploader.setDirectUploadEnabled(false);

			/* For file uploads, a progress listener reports the upload
			 * progress of the request.
			 */
			MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener() {
				/* When the upload event fires, we check the upload state and
				 * log it; while in progress the percentage is reported.
				 */
				public void progressChanged(MediaHttpUploader uploader) throws IOException {
					switch (uploader.getUploadState()) {
					case INITIATION_STARTED:
						LogUtils.LOGD(TAG, "Initiation Started");
						break;
					case INITIATION_COMPLETE:
						LogUtils.LOGD(TAG, "Initiation Completed");
						break;
					case MEDIA_IN_PROGRESS:
						LogUtils.LOGD(TAG, "Upload in progress");
						// getProgress is a fraction from 0 to 1; for example, 0.25 is reported as
						// 25.0.
						float value = ((float) uploader.getProgress()) * 100;
						LogUtils.LOGD(TAG, "Upload percentage: "
											+ value);
						RequestUtils.onVideoUploadProgressed(movieId, RequestUtils.VideoType.YOUTUBE, value);
						break;
					// MEDIA_COMPLETE falls through and logs the "Not Started" message as well.
					case MEDIA_COMPLETE:
					case NOT_STARTED:
						LogUtils.LOGD(TAG, "Upload Not Started!");
						break;
					}
				}
			};
			uploader.setProgressListener(progressListener);

			// Execute upload.
			Video returnedVideo = videoInsert.execute();

			LogUtils.LOGD(TAG, "Video upload completed");

			// youtubeアップロード処理が終わった際に次アプリ起動時に削除用パスに動画パス保存
			// youtubeは処理最後に動画パスを保存
			RequestUtils.savePath(mContext, "youtubelastmovie", movie_path);

			videoId = returnedVideo.getId();
			LogUtils.LOGD(TAG, String.format("videoId = [%s]", videoId));

		} catch (GooglePlayServicesAvailabilityIOException availabilityException) {
			LogUtils.LOGE(TAG, "GooglePlayServicesAvailabilityIOException", availabilityException);
		} catch (UserRecoverableAuthIOException userRecoverableException) {
			LogUtils.LOGD(TAG, String.format("UserRecoverableAuthIOException: %s", userRecoverableException.getMessage()));
			// The user must grant access in the UI; this broadcasts the recovery intent and
			// returns null for this attempt.
			requestAuth(con, userRecoverableException);
		} catch (Exception t) {
			LogUtils.LOGE(TAG, "Exception", t);
			videoId = null;
		}
		return videoId;
	}

	private static String getYoutubeEnableString(String checkString) {
		// Replaces every '<' with "&lt;" and '>' with "&gt;"; for example "a<b>" becomes
		// "a&lt;b&gt;". A null input throws.
		String enableString = checkString.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		return enableString;
	}

	/**
	 * ユーザー認証を要求するブロードキャストを送信する
	 */
	private static void requestAuth(Context con, UserRecoverableAuthIOException userRecoverableException) {
		// We require authorization from a user
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(con);

		Intent authIntent = userRecoverableException.getIntent();
		// Receivers must register this action and read the intent stored under the ".param" extra.
		Intent runReqAuthIntent = new Intent("jp.co.dalrizo.openrec_android.RequestAuth");
		runReqAuthIntent.putExtra("jp.co.dalrizo.openrec_android.RequestAuth.param", authIntent);

		localBroadcastManager.sendBroadcast(runReqAuthIntent);
		LogUtils.LOGD(TAG, String.format("Sent broadcast %s", "jp.co.dalrizo.openrec_android.RequestAuth"));
	}

	/**
	 * 動画の処理が完了しているかを確認する
	 */
	public static boolean checkIfProcessed(String videoId, YouTube youtube) {
		try {
			YouTube.Videos.List listVideosRequest = youtube.videos().list("processingDetails");
			listVideosRequest.setId(videoId);

			VideoListResponse listResponse = listVideosRequest.execute();
			List<Video> videoList = listResponse.getItems();

			// Anything other than exactly one match counts as not processed.
			if (videoList.size() != 1) {
				LogUtils.LOGD(TAG, String.format("Can't find video with ID [%s]", videoId));
				return false;
			}

			Video video = videoList.get(0);

			String processStatus = video.getProcessingDetails().getProcessingStatus();
			LogUtils.LOGD(TAG, String.format("Processing status of [%s] is [%s]", videoId, processStatus));
			// Only the status "succeeded" returns true; "processing" or "failed" return false.
			return processStatus.equals(SUCCEEDED);
		} catch (IOException e) {
			LogUtils.LOGE(TAG, "Error fetching video metadata", e);
		}
		return false;
	}
}
