/*
 * Uploads the most recent recording through RequestUtils and records the outcome. onHandleIntent
 * copies the intent's extras into fields and starts niconicoMovieUpload. That method's background
 * task uploads only when the static mNicoEntity, which must be set non-null before each intent,
 * has premium equal to "1". Its onPostExecute clears mNicoEntity, writes the upload result into
 * the movie's DbManager row and, if that write succeeds, calls callNotifyTpy. That task reports
 * the outcome and stores whether the report went through; after a successful report, removeFile
 * deletes the row and the recording.
 */
package jp.co.dalrizo.openrec.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.Serializable;

import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * Niconico upload service
 */
public class NiconicoUploadService extends IntentService {

	/**
	 * Entity for niconico uploading
	 * 
	 */
	public static class EntityNicoNico implements Serializable {

		public String key = null;
		public String status = null;
		public String banned = null;
		public String id = null;
		public String nickname = null;
		/**
		 * Compared with "1" to decide whether the upload runs at all, so it must be non-null by
		 * then.
		 */
		public String premium = null;
		public String simple = null;
	}

	/** classname */
	private static final String TAG = "NiconicoUploadService";
	/** mNicoEntity */
	public static EntityNicoNico mNicoEntity = null;
	/** mDownRatedMovie_path */
	String mDownRatedMovie_path;
	/** mMovie_path */
	String mMovie_path;
	/** mGameTitle */
	String mGameTitle;
	/** mComment */
	String mComment;
	private String mMovieId;
	private String mGameIntroduce;
	private String mYtId;
	private String mYtStatus;
	private DbManager mDbManager;
	private boolean mPrivateUpload;
	/**
	 * Read with a default of 0 and passed unchanged to the upload request.
	 */
	private int mNicoUtf8mb4UnsupportFlg;
	/**
	 * Null when the intent carries no upload_tags extra.
	 */
	private String[] mTags = null;

	/**
	 * onCreateamethod
	 * 
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * NiconicoUploadService
	 * 
	 */
	public NiconicoUploadService() {
		// The string names the IntentService worker thread.
		super("NiconicoUploadService");
	}

	/**
	 * onHandleIntent
	 * 
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent starts nothing and leaves the fields from the previous intent in place.
		if (intent != null) {
			mGameTitle = intent.getStringExtra("gameTitle");
			mComment = intent.getStringExtra("comment");
			mMovieId = intent.getStringExtra("movieId");
			mYtId = intent.getStringExtra("youtube_id");
			mYtStatus = intent.getStringExtra("youtube_status");
			mPrivateUpload = intent.getBooleanExtra("private_upload", false);
			mGameIntroduce = intent.getStringExtra("game_introduce");
			mTags = intent.getStringArrayExtra("upload_tags");
			mNicoUtf8mb4UnsupportFlg = intent.getIntExtra("nico_utf8mb4_unsupport_flg", 0);
			mDbManager = DbManager.getInstance(getApplicationContext());

			// A missing or empty comment becomes a single full-width space, so the upload request
			// never gets an empty comment.
			if (mComment == null || mComment.equals("")) {
				mComment = "　";
			}

			// 動画パスを取得
			mMovie_path = RequestUtils.getFilePath("s3lastmovie", getApplicationContext());

			// Reports the upload as starting before the task is queued; onHandleIntent then
			// returns without waiting for the upload to finish.
			RequestUtils.onVideoWillUpload(String.valueOf(mMovieId), RequestUtils.VideoType.NICONICO);
			niconicoMovieUpload();
		}
	}

	/**
	 * HTTP_REQUEST NICO_UPLOAD_PROGRESS
	 */
	private void niconicoUploadProgressCheck() {
		try {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					LogUtils.LOGD(TAG, "niconicoUploadProgressCheck:doInBackground");
					try {
						RequestUtils.nicoUploadProgressCheck(getApplicationContext(), mNicoEntity.key, mNicoEntity.id);

					} catch (RequestUtils.NetworkException e) {
						e.printStackTrace();
					}
					
					return null;

				}

				@Override
				protected void onPostExecute(Void result) {
					LogUtils.LOGD(TAG, "niconicoUploadProgressCheck:onPostExecute");
					niconicoMovieUpload();
				}
			}.execute();
		} catch (Exception e) {
			LogUtils.LOGE(TAG, "catch exception", e);
		}
	}

	/**
	 * HTTP_REQUEST NICO_MOVIE_UPLOAD
	 */
	private void niconicoMovieUpload() {
		// The upload's tasks outlive this intent, so they keep its values; a later intent
		// overwrites the fields.
		final EntityNicoNico nicoEntity = mNicoEntity;
		final String movieId = mMovieId;
		final String moviePath = mMovie_path;
		final String gameTitle = mGameTitle;
		final String comment = mComment;
		final String gameIntroduce = mGameIntroduce;
		final String[] tags = mTags;
		final int nicoUtf8mb4UnsupportFlg = mNicoUtf8mb4UnsupportFlg;
		final boolean privateUpload = mPrivateUpload;
		final String ytId = mYtId;
		final String ytStatus = mYtStatus;
		try {
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					// Returns true only when premium is "1" and the request ends without a
					// NetworkException; any other case yields false and is handled as a failed
					// upload.
					try {
						// premiumが"1"のときのみアップロード
						if (nicoEntity.premium.equals("1")) {
							RequestUtils.nicoMovieUpload_v2(getApplicationContext(),
															gameTitle,
															comment,
															gameIntroduce,
															tags,
															nicoUtf8mb4UnsupportFlg,
															moviePath,
															String.valueOf(movieId),
															privateUpload);
							return true;
						}
					} catch (RequestUtils.NetworkException e) {
						e.printStackTrace();
						return false;
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean doSuccess) {
					LogUtils.LOGD(TAG, "niconicoMovieUpload:onPostExecute");

					// 次回起動時に動画ファイルを削除する
					RequestUtils.savePath(getApplicationContext(), "nicolastmovie", moviePath);

					// Cleared after every attempt, so another upload needs mNicoEntity set again.
					mNicoEntity = null;
					// Expects the database to hold a row for this movieId; its
					// niconico_upload_result is set to 1 on success and 2 on failure.
					UploadTargetsData data = mDbManager.getSelectedData(movieId);
					if (doSuccess) {
						data.niconico_upload_result = 1;
						boolean ret = mDbManager.updateUploadTargets(data);

						// When the row cannot be updated the method stops here, so no finished
						// event is sent, callNotifyTpy is not called and the file is kept.
						if (!ret) {
							return;
						}

						RequestUtils.onVideoFinishedUploading(String.valueOf(movieId), RequestUtils.VideoType.NICONICO, true);
						// Progress is pushed to 100 only on success, after the finished event.
						RequestUtils.onVideoUploadProgressed(String.valueOf(movieId), RequestUtils.VideoType.NICONICO, 100);

					} else {
						data.niconico_upload_result = 2;
						boolean ret = mDbManager.updateUploadTargets(data);

						if (!ret) {
							return;
						}
						RequestUtils.onVideoFinishedUploading(String.valueOf(movieId), RequestUtils.VideoType.NICONICO, false);
					}
					callNotifyTpy(doSuccess, movieId, ytId, ytStatus);
				}
			}.execute();
		} catch (Exception e) {
			LogUtils.LOGD(TAG, "catch exception", e);
		}
	}

	/**
	 * Sends the upload outcome, "2" after a successful upload and "3" after a failed one, and
	 * reports whether that request itself succeeded.
	 */
	private void callNotifyTpy(final boolean success, final String movieId, final String ytId, final String ytStatus) {
		try {
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					LogUtils.LOGD(TAG, "callNotifyTpy:doInBackground");
					if (success) {
						try {
							RequestUtils.notifyUploadStatustpy(getApplicationContext(),	movieId, ytId, ytStatus, "2");
						} catch (RequestUtils.NetworkException e) {
							e.printStackTrace();
							return false;
						}
					} else {
						try {
							RequestUtils.notifyUploadStatustpy(getApplicationContext(), movieId, ytId, ytStatus, "3");
						} catch (RequestUtils.NetworkException e) {
							e.printStackTrace();
							return false;
						}
					}
					return true;
				}

				@Override
				protected void onPostExecute(Boolean isSuccess) {
					LogUtils.LOGD(TAG, "callNotifyTpy:onPostExecute");
					// isSuccess describes the report, not the upload: notify_upload_tpy_api_result
					// becomes 1 when the report went through and 2 when it threw.
					UploadTargetsData data = mDbManager.getSelectedData(movieId);
					if (isSuccess) {
						data.notify_upload_tpy_api_result = 1;
					} else {
						data.notify_upload_tpy_api_result = 2;
					}
					mDbManager.updateUploadTargets(data);
					// Cleanup follows a successful report even when the upload itself failed.
					if (isSuccess) {
						removeFile(movieId);
					}
				}
			}.execute();
		} catch (Exception e) {
			LogUtils.LOGE(TAG, "catch exception", e);
		}
	}
	
	/**
	 * Deletes the movie's database row, then the files at the path currently stored under
	 * s3lastmovie, which is read again here rather than taken from the upload's snapshot.
	 */
	private void removeFile(String movieId) {
		DbManager db = DbManager.getInstance(getApplicationContext());
		// DBから投稿動画削除
		db.deleteDataByMovieId(movieId);

		String movie_path = RequestUtils.getFilePath("s3lastmovie", getApplicationContext());
		
		// 動画ファイルを削除する
		RequestUtils.removeFiles(movie_path);
	}
}
