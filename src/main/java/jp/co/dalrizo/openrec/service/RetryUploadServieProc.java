/*
 * Walks the stored uploads that are still waiting and have retries left. For each one it redoes
 * only the steps not yet marked 1: four thumbnail sizes, an optional sub video and the game video.
 * It records each result as 1 or 2 in the row and calls the upload notification API once every
 * step has succeeded. Then it either starts the YouTube or Niconico service, or deletes the files
 * and the row. A status flag in SharedPreferences keeps runs from overlapping and is reset in
 * finally.
 */
package jp.co.dalrizo.openrec.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;

import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.model.AmazonS3UploadModel;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.ui.PostVideoActivity;
import jp.co.dalrizo.openrec.util.AmazonS3Util;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * RetryUploadService が S3 のキーを得てから起動する。DBに残ったアップロードのうち
 * 終わっていない段階だけをやり直し、完了を通知し、YouTube/ニコニコへ引き継ぐか行を消す。
 */
public class RetryUploadServieProc extends IntentService {
	private static final String TAG = "RetryUploadServieProc";
	private static final String STATUS_KEY = "openrec_retry_uploading_status";

	private TransferManager mTransferManager;

	public RetryUploadServieProc() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences sp = getSharedPreferences("db_openrec", MODE_PRIVATE);
		// 実行中は 1 (RetryUploadService が古い 1 を戻す)
		if (sp.getInt(STATUS_KEY, 0) == 1) {
			// A run that sees the flag still set does nothing at all; no rows are touched.
			return;
		}
		// commit() rather than apply(), so the flag is written before the long work starts.
		sp.edit().putInt(STATUS_KEY, 1).commit();
		try {
			// The S3 keys come from the intent's extras. One TransferManager serves every upload
			// in this run.
			mTransferManager = new TransferManager(AmazonS3Util.getS3Client(this,
					intent.getStringExtra("ACCESS_KEY"), intent.getStringExtra("SECRET_KEY")));
			DbManager db = DbManager.getInstance(getApplicationContext());
			for (UploadTargetsData data : db.getUploadTargetsDataList()) {
				// Rows in another state, or already at MAX_RETRY_COUNT, are skipped. retry_count
				// rises by one per attempt and is saved with the row.
				if (data.initial_uploading_status == UploadTargetsData.INITIAL_UPLOADING_STATE_WAIT
						&& data.retry_count < UploadTargetsData.MAX_RETRY_COUNT) {
					retry(db, data);
				}
			}
		} finally {
			// Runs even when a retry throws, so the next run is not locked out.
			sp.edit().putInt(STATUS_KEY, 0).commit();
		}
	}

	private void retry(DbManager db, UploadTargetsData data) {
		LogUtils.LOGD(TAG, "retry " + data);
		Context context = getApplicationContext();
		data.retry_count++;
		// movie_id must parse as an int. A non-numeric id throws, which ends the loop for the
		// remaining rows.
		int id = Integer.parseInt(data.movie_id);
		// Groups ids by hundreds: ids 1 to 100 go to "1". For example, id 250 gives (249 / 100) +
		// 1 = 3.
		String folder = String.valueOf((id - 1) / 100 + 1);
		String video = MovieEditModel.getOutputFilePathInternal(context, data.file_name_prefix + "_video.mp4");
		String subvideo = MovieEditModel.getOutputFilePathInternal(context, data.file_name_prefix + "_subvideo.mp4");
		// A temporary PNG beside the video, rewritten for each size and removed once all four
		// sizes are done.
		String thumb = video.substring(0, video.lastIndexOf("/")) + "/retry-appdata.png";
		String appdata = getString(R.string.appdata_bucket);
		String movie = getString(R.string.movie_bucket);
		RequestUtils.onVideoWillUpload(data.movie_id, RequestUtils.VideoType.OPENREC);

		Bitmap bitmap = null;
		// The bitmap is decoded only when some thumbnail is still missing. If it stays null, each
		// pending size is recorded as 2.
		if (data.result_original_thumb != 1 || data.result_big_thumb != 1
				|| data.result_middle_thumb != 1 || data.result_small_thumb != 1) {
			bitmap = RequestUtils.getThumbnailBitmap(context, video);
		}
		String dest = "thumbnails/" + folder + "/";
		data.result_original_thumb = thumb(bitmap, 0, 0, thumb, appdata, dest + id + ".png", data.result_original_thumb, data.movie_id);
		data.result_big_thumb = thumb(bitmap, 608, 342, thumb, appdata, dest + "n_" + id + ".png", data.result_big_thumb, data.movie_id);
		// Keeps the aspect ratio at a height of 342: a 1280x720 frame gives 1280 * 342 / 720 =
		// 608.
		int middleWidth = bitmap == null ? 0 : bitmap.getWidth() * 342 / bitmap.getHeight();
		data.result_middle_thumb = thumb(bitmap, middleWidth, 342, thumb, appdata, dest + "m_" + id + ".png", data.result_middle_thumb, data.movie_id);
		data.result_small_thumb = thumb(bitmap, 250, 140, thumb, appdata, dest + "s_" + id + ".png", data.result_small_thumb, data.movie_id);
		RequestUtils.removeFiles(thumb);

		String prefix = folder + "/" + id + "_" + data.reference_id;
		// Only the face camera and voice types have a separate file to upload; the synthesis types
		// and others have none.
		boolean hasSub = data.subvideo_type == UploadTargetsData.SUB_VIDEO_TYPE_FACE_CAMERA
				|| data.subvideo_type == UploadTargetsData.SUB_VIDEO_TYPE_VOICE;
		if (hasSub && data.result_subvideo != 1) {
			boolean face = data.subvideo_type == UploadTargetsData.SUB_VIDEO_TYPE_FACE_CAMERA;
			data.result_subvideo = upload(movie, subvideo, prefix + (face ? "_facecam.mp4" : "_voice.mp4"),
					face ? AmazonS3NetworkService.Mode.FACE : AmazonS3NetworkService.Mode.VOICE, data.movie_id);
		}
		if (data.result_video != 1) {
			data.result_video = upload(movie, video, prefix + "_game.mp4", AmazonS3NetworkService.Mode.GAME, data.movie_id);
		}

		// The sub video counts only when hasSub is true; every other step must be 1.
		boolean done = data.result_original_thumb == 1 && data.result_big_thumb == 1 && data.result_middle_thumb == 1
				&& data.result_small_thumb == 1 && data.result_video == 1 && (!hasSub || data.result_subvideo == 1);
		if (done && data.notify_upload_api_result != 1) {
			// A stored 1 keeps the API from being called again, while a 2 is tried again on a
			// later run.
			data.notify_upload_api_result = notify(data, subvideo) ? 1 : 2;
		}
		// Saved before the listener call and the handoff, so the step results and the raised
		// retry_count persist even if what follows fails.
		db.updateUploadTargets(data);
		done = done && data.notify_upload_api_result == 1;
		// Reports false when any step or the notification failed.
		RequestUtils.onVideoFinishedUploading(data.movie_id, RequestUtils.VideoType.OPENREC, done);
		if (!done) {
			return;
		}

		boolean youtube = data.youtube_flag == 1 && data.youtube_upload_result != 1;
		boolean niconico = data.niconico_flag == 1 && data.niconico_upload_result != 1;
		// The sub video is no longer needed once everything is up. The game video is kept while
		// YouTube or Niconico may still need it.
		RequestUtils.removeFiles(subvideo);
		// YouTube is started first when both are pending. If Niconico is pending but mNicoEntity
		// is null, neither branch runs, and the video and the row are kept for a later run.
		if (youtube || (niconico && NiconicoUploadService.mNicoEntity != null)) {
			RequestUtils.savePath(context, "s3lastmovie", video);
			Intent intent;
			if (youtube) {
				intent = new Intent(context, YoutubeUploadService.class);
				intent.putExtra("accountName", getSharedPreferences("db_openrec", MODE_PRIVATE)
						.getString(PostVideoActivity.ACCOUNT_KEY, null));
				intent.putExtra("gameTitle", getApplicationInfo().loadLabel(getPackageManager()).toString());
				intent.putExtra("nicocheck", false);
			} else {
				intent = new Intent(context, NiconicoUploadService.class);
			}
			intent.putExtra("movieId", data.movie_id);
			startService(intent);
		} else if (!niconico) {
			// Nothing else needs the video, so the file and the row go.
			RequestUtils.removeFiles(video);
			db.deleteDataByMovieId(data.movie_id);
		}
	}

	/**
	 * サムネイルを作って送る。width 0 は元の大きさ。結果は 1 成功 / 2 失敗
	 */
	private int thumb(Bitmap bitmap, int width, int height, String path, String bucket, String dest, int result, String movieId) {
		// Sizes already uploaded return 1 without touching the bitmap, which may then be null.
		if (result == 1) {
			return 1;
		}
		if (bitmap == null) {
			return 2;
		}
		if (width == 0) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(path);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (IOException e) {
				// Failing to open the file counts as 2, while an error on close is ignored.
				return 2;
			} finally {
				try {
					if (fos != null) fos.close();
				} catch (IOException e) {
				}
			}
		} else if (!RequestUtils.trimmingImage(bitmap, width, height, path, 0)) {
			return 2;
		}
		return upload(bucket, path, dest, AmazonS3NetworkService.Mode.OTHER, movieId);
	}

	private int upload(String bucket, String path, String dest, AmazonS3NetworkService.Mode mode, String movieId) {
		AmazonS3UploadModel model = new AmazonS3UploadModel(this, mTransferManager, mode, movieId);
		// The flag is true for the video modes and false for thumbnails. Any result other than
		// RESULT_SUCCESS maps to 2.
		return model.upload(bucket, path, dest, mode != AmazonS3NetworkService.Mode.OTHER) == AmazonS3UploadModel.RESULT_SUCCESS ? 1 : 2;
	}

	private boolean notify(UploadTargetsData data, String subvideo) {
		AmazonS3NetworkService.Entity entity = new AmazonS3NetworkService.Entity();
		entity.movie_id = Integer.parseInt(data.movie_id);
		// Thumbnail and game video statuses are fixed at 1, because this is called only after all
		// of them succeeded.
		entity.ot_status = 1;
		entity.bt_status = 1;
		entity.st_status = 1;
		entity.gv_status = 1;
		entity.reference_id = data.video_md5;
		entity.metaTags = data.metatags;
		entity.twitter_flg = data.twitter_flag;
		entity.facebook_flg = data.facebook_flag;
		entity.openrec_flg = data.openrec_flag;
		switch (data.subvideo_type) {
			case UploadTargetsData.SUB_VIDEO_TYPE_FACE_CAMERA:
				entity.cv_status = 1;
				// The MD5 must be taken here, before removeFiles deletes the sub video after
				// notification.
				entity.facecam_refer_id = FileUtils.md5(subvideo);
				break;
			case UploadTargetsData.SUB_VIDEO_TYPE_VOICE:
				entity.av_status = 1;
				entity.voice_refer_id = FileUtils.md5(subvideo);
				break;
			case UploadTargetsData.SUB_VIDEO_TYPE_SYNTHESIS_FACE_CAMERA:
				// Synthesis types are marked 2 and carry no reference id, since they have no file
				// of their own.
				entity.cv_status = 2;
				break;
			case UploadTargetsData.SUB_VIDEO_TYPE_SYNTHESIS_VOICE:
				entity.av_status = 2;
				break;
			default:
				break;
		}
		try {
			return RequestUtils.notifyUploadStatus(getApplicationContext(), entity);
		} catch (RequestUtils.NetworkException e) {
			// A network failure becomes false, which the row stores as 2 for a later retry.
			return false;
		}
	}
}
