/*
 * Uploads a finished recording to Amazon S3 as a background Android service. It reads upload
 * settings from an EntityS3 in the starting intent, then runs uploadProcedure on a low-priority
 * thread. That thread starts either at once or, when the entity is not marked uploadable, after a
 * trim-completion callback from OpenrecActivity. uploadProcedure renames the recorded files by a
 * stored timestamp and inserts an upload-target row in the database; it then uploads four
 * thumbnails, an optional face-camera or voice video and the game video in a fixed order, writing
 * the row and reporting progress after each success. A failed step stops the steps after it and
 * marks the row through setUploadResultFail; when all steps pass it notifies the server and hands
 * off to YouTube or niconico sharing, or else deletes the row and the video file.
 */
package jp.co.dalrizo.openrec.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.model.AmazonS3UploadModel;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.ui.OpenrecActivity;
import jp.co.dalrizo.openrec.ui.PostVideoActivity;
import jp.co.dalrizo.openrec.util.AmazonS3Util;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * Registered as a trim callback from onCreate until onDestroy or the first no-icon-video
 * completion. The fields below are filled once per intent in onHandleIntent and read later by
 * uploadProcedure on a separate thread, so onHandleIntent has to fill them before that thread
 * starts.
 */
public class AmazonS3NetworkService extends IntentService implements OpenrecActivity.TrimCallback {
    private static final String TAG = "AmazonS3NetworkService";
    public static final String EXTRA_ENTITY = "jp.co.dalrizo.openrec_android.service.extra.entity";
    private String mReferenceId;
    /**
     * Parsed from the entity's movieId text; it is used both as the DB row key and to build every
     * S3 key through getS3FolderName.
     */
    private int mMovie_id;
    /**
     * The three share flags are turned from the entity's booleans into 1 or 0 and copied unchanged
     * into both Entity and the UploadTargetsData row.
     */
    private int mFacebook;
    private int mTwitter;
    private int mOpenrecConnect;
    /**
     * Built per intent from the entity's S3 keys and shared by every AmazonS3UploadModel that
     * upload() creates.
     */
    private TransferManager mTransferManager;
    /**
     * Assigned inside uploadProcedure just before the first insert; setUploadResultFail uses it
     * and is only called after that point.
     */
    private DbManager mDbManager;
    private String mMetaTags;

    //youtube object
    private boolean mShareToYoutube = false;
    private String mYtGameTitle;
    private String mGameComment;
    private String mGameIntroduce;
    private String mChosenAccountName;
    private boolean mPrivateUpload;
    // for niconico
    private String[] mTags = null;
    private boolean mShareToNiconico = false;
    private int mNicoUtf8mb4UnsupportFlg;
    private String mNicoClientId = null;
    private String mNicoAuthCodeUrl = null;

    private String mMetaData;

    /**
     * Picks which sub-video files uploadProcedure looks for: 0 checks for face-camera and voice
     * files, while 1 and 2 check neither and preset a sub-video type and status instead.
     */
    private int mRecMode = 0;

    /**
     * Count of one, so the single countDown in processComplete releases the await in
     * onHandleIntent; any later await on the same latch returns at once.
     */
    private final CountDownLatch mTrimLatch = new CountDownLatch(1);

    public AmazonS3NetworkService() {
        super(TAG);
    }

    /**
     * Trim callback. The upload only starts here when there is no icon video; then this service
     * unregisters itself, so it reacts to at most one such trim completion.
     */
    @Override
    public void processComplete(boolean hasIconvideo) {
        LogUtils.LOGD(TAG, "detect trim processComplete");
        if (!hasIconvideo) {
            // Static flag set before the upload thread is created.
            PostVideoActivity.sCanPostVideo = true;
            try {
                // The upload runs on its own thread, so this callback returns without waiting for
                // the whole upload to finish.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        uploadProcedure();
                    }
                });
                th.setPriority(Thread.MIN_PRIORITY);
                th.start();
            } catch (Exception e) {
                e.printStackTrace();
                // Only creating or starting the thread can fail here; the service is then stopped
                // and nothing is uploaded.
                stopSelf();
            }
            OpenrecActivity.removeTrimCallback(this);
            // Counted down only on the no-icon-video path; a completion that reports an icon video
            // leaves onHandleIntent waiting.
            mTrimLatch.countDown();
        }
    }

    @Override
    public void onCreate() {
        LogUtils.LOGD(TAG, "onCreate");
        super.onCreate();
        // Registers before any intent is handled; it is removed in onDestroy or in
        // processComplete, whichever happens first.
        OpenrecActivity.addTrimCallback(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        OpenrecActivity.removeTrimCallback(this);
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        LogUtils.LOGD(TAG, "onHandleIntent");
        // The entity is read under the key "entity"; a missing extra makes the next line throw
        // NullPointerException, and movieId must be decimal int text or parseInt throws
        // NumberFormatException.
        EntityS3 entity = (EntityS3) intent.getSerializableExtra("entity");
        mMovie_id = Integer.parseInt(entity.movieId);
        mFacebook = entity.isShareToFacebook ? 1 : 0;
        mTwitter = entity.isShareToTwitter ? 1 : 0;
        mOpenrecConnect = entity.isShareToOpenrec ? 1 : 0;
        mReferenceId = entity.reference_id;
        mMetaTags = entity.metaTags;
        mShareToYoutube = entity.isShareToYoutube;
        mShareToNiconico = entity.isShareToNiconico;
        mChosenAccountName = entity.chosenAccountName;
        mYtGameTitle = entity.YtGameTitle;
        mGameComment = entity.comment;
        mMetaData = entity.metaData;
        mPrivateUpload = entity.isPrivateUpload;
        mGameIntroduce = entity.introduce;
        mNicoUtf8mb4UnsupportFlg = entity.nico_utf8mb4_unsupport_flg;

        // Tags, niconico settings and rec_mode are read from the intent itself; rec_mode defaults
        // to 0, which searches for sub-video files.
        mTags = intent.getStringArrayExtra("upload_tags");
        mNicoClientId = intent.getStringExtra("upload_nico_client_id");
        mNicoAuthCodeUrl = intent.getStringExtra("upload_nico_auth_code_url");
        mRecMode = intent.getIntExtra("rec_mode", 0);

        // Built before the branch so that both the immediate path and the callback path upload
        // through the same client.
        mTransferManager = new TransferManager(AmazonS3Util.getS3Client(this, entity.s3AccessKey, entity.s3SecretKey));
        // With canUploadFlg set, the upload starts here and onHandleIntent returns right after
        // starting the thread; otherwise this worker thread blocks below until processComplete
        // starts the upload.
        if (entity.canUploadFlg) {
            LogUtils.LOGD(TAG, "onHandleIntent starts uploadProcedure");
            try {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        uploadProcedure();
                    }
                });
                th.setPriority(Thread.MIN_PRIORITY);
                th.start();
            } catch (Exception e) {
                e.printStackTrace();
                stopSelf();
            }
        } else {
            // Keeps the service alive until the trim callback has arrived.
            try {
                // An interrupt only prints the trace, and onHandleIntent then returns without
                // having started an upload.
                mTrimLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * アップロード処理
     */
    private void uploadProcedure() {
        // Steps run one after another, since each upload call returns its result before the next
        // step begins. A result of 0 sets isAbort and skips every later step; a result other than
        // 1 or 0 leaves that step's DB field at 0 and lets the next step run.
        LogUtils.LOGD(TAG, "uploadProcedure Start");

        // Collects the per-file statuses later sent by sendUploadResult; any step that never runs
        // leaves its field at the default -1.
        final Entity entity = new Entity();
        boolean isAbort = false;
        String original_thumb_path;
        String big_thumb_path;
        String middle_thumb_path;
        String small_thumb_path;
        String od_md5_key;
        // Empty defaults mean that in rec modes 1 and 2 the later exists() checks on new File("")
        // fail, so both sub-video uploads are skipped.
        String facecam_path = "";
        String voice_path = "";
        String video_path;
        int subvideo_type = 0;

        entity.movie_id = mMovie_id;
        entity.twitter_flg = mTwitter;
        entity.facebook_flg = mFacebook;
        entity.openrec_flg = mOpenrecConnect;
        entity.metaTags = mMetaTags;

        //movie_bucket, appdata_bucket
        String movie_bucket = getString(R.string.movie_bucket);
        // Thumbnails go to appdata_bucket and the three videos go to movie_bucket, with both names
        // taken from string resources.
        String appdata_bucket = getString(R.string.appdata_bucket);
        Context context = getApplicationContext();

        // Base name of the local thumbnail PNGs, not an S3 prefix.
        String app_data_prefix = "openrec-appdata";

        //progress
        float progress;
        // The recorded game video's path is stored under this key and must contain a '/', or the
        // substring on the next lines throws.
        video_path = RequestUtils.getFilePath("openrec_game_movie_path", context);

        //送信不要のファイルを削除する
        String dirname = video_path.substring(0, video_path.lastIndexOf("/"));

        // Leftover files listed for this directory are deleted before any rename happens.
        List<String> rmList = RequestUtils.getRemoveTargetList(dirname);
        if (!rmList.isEmpty()) {
            for (int i = 0; i < rmList.size(); i++) {
                RequestUtils.removeFiles(rmList.get(i));
            }
        }

        // The timestamp is read and then cleared from preferences, so this run consumes it; it
        // names the renamed files and becomes the row's file_name_prefix and video_unique_key.
        String time = MovieEditModel.getTimestampFromPref(context);
        MovieEditModel.deleteTimestampOfPref(context);

        // set movie filename based on the stored timestamp
        File inputFile = new File(video_path);
        // For a timestamp T, the game video becomes <dir>/T_video.mp4, and video_path then points
        // at that name.
        File outputFile = new File(dirname + "/" + time + "_video.mp4");
        try {
            inputFile.renameTo(outputFile);
            video_path = outputFile.getAbsolutePath();
        } catch(Exception ex) {
            LogUtils.LOGE(TAG, ex);
        }

        // The raw recording file is removed, since only the renamed video is uploaded.
        String tmp_path = RequestUtils.getFilePath("openrec_record_path", context);
        RequestUtils.removeFiles(tmp_path);

        switch (mRecMode) {
            // Mode 2 sets subvideo type 4 and presets av_status to 2 in the entity without looking
            // for any sub-video file.
            case 2:
                subvideo_type = 4;
                entity.av_status = 2;
                break;

            // Mode 1 sets subvideo type 3 and presets cv_status to 2 in the entity without looking
            // for any sub-video file.
            case 1:
                subvideo_type = 3;
                entity.cv_status = 2;
                break;

            // In mode 0 each existing face-camera or voice file is renamed to the timestamped
            // sub-video name and sets subvideo_type; the voice check runs second, so when both
            // files exist the type ends as 2.
            case 0:
                facecam_path = RequestUtils.getFilePath("openrec_facecam_movie_path", context);

                // TextUtils.isEmpty treats both null and "" as absent, so a missing stored path
                // skips the rename.
                if (!TextUtils.isEmpty(facecam_path)) {
                    File facecamOrgFile = new File(facecam_path);
                    if (facecamOrgFile.exists()) {
                        File fFile = new File(dirname + "/" + time + "_subvideo.mp4");
                        try {
                            facecamOrgFile.renameTo(fFile);
                            facecam_path = fFile.getAbsolutePath();
                        } catch(Exception ex) {
                            LogUtils.LOGE(TAG, ex);
                        }
                        subvideo_type = 1;
                    }
                }

                voice_path = RequestUtils.getFilePath("openrec_voice_data_path", context);

                // set voice filename based on the stored timestamp
                if (!TextUtils.isEmpty(voice_path)) {
                    File voiceOrgFile = new File(voice_path);
                    if (voiceOrgFile.exists()) {
                        File vFile = new File(dirname + "/" + time + "_subvideo.mp4");
                        try {
                            voiceOrgFile.renameTo(vFile);
                            voice_path = vFile.getAbsolutePath();
                        } catch(Exception ex) {
                            LogUtils.LOGE(TAG, ex);
                        }
                        subvideo_type = 2;
                    }
                }
                break;
            default:
                break;
        }

        // DBに保存するアップ待ちデータの登録
        UploadTargetsData uploadData = new UploadTargetsData();
        uploadData.movie_id = String.valueOf(entity.movie_id);
        uploadData.reference_id = mReferenceId;
        // The md5 is taken after the rename, so it hashes the file at its new timestamped path.
        uploadData.video_md5 = FileUtils.md5(video_path);
        uploadData.twitter_flag = mTwitter;
        uploadData.facebook_flag = mFacebook;
        uploadData.openrec_flag = mOpenrecConnect;
        uploadData.youtube_flag = mShareToYoutube ? 1 : 0;
        uploadData.niconico_flag = mShareToNiconico ? 1 : 0;
        uploadData.metatags = mMetaTags;
        uploadData.retry_count = 0;
        uploadData.result_original_thumb = 0;
        uploadData.result_big_thumb = 0;
        uploadData.result_middle_thumb = 0;
        uploadData.result_small_thumb = 0;
        uploadData.result_video = 0;
        uploadData.result_subvideo = 0;
        uploadData.notify_upload_api_result = 0;
        uploadData.notify_upload_tpy_api_result = 0;
        uploadData.niconico_upload_result = 0;
        uploadData.youtube_upload_result = 0;
        uploadData.youtube_video_id = "";
        uploadData.subvideo_type = subvideo_type;
        uploadData.meta_data = mMetaData;
        uploadData.file_name_prefix = time;
        uploadData.initial_uploading_status = 1;
        uploadData.video_unique_key = time;

        mDbManager = DbManager.getInstance(context);
        // If the insert fails, the procedure returns before any upload and without marking failure
        // or reporting progress.
        if (!mDbManager.insertUploadTargets(uploadData)) {
            return;
        }

        // This single bitmap taken from the video is the source of all four thumbnails.
        Bitmap thumbnail_bitmap = RequestUtils.getThumbnailBitmap(this, video_path);

        String movie_dir = video_path.substring(0, video_path.lastIndexOf("/"));
        // Upload start is announced before the first progress value is reported.
        RequestUtils.onVideoWillUpload(String.valueOf(mMovie_id), RequestUtils.VideoType.OPENREC);
        /**
         * Video基本情報(サムネイル、md5ハッシュ値)
         */
        LogUtils.LOGD(TAG, "original thumb start");
        // The local file is <movie_dir>/openrec-appdata.png; the big, middle and small thumbnails
        // put n_, m_ and s_ in front of the same name.
        original_thumb_path = movie_dir + "/" + app_data_prefix + ".png";

        // For movie 250 this key is thumbnails/3/250.png; the other thumbnails use the same folder
        // with an n_, m_ or s_ prefix on the file name.
        String return_original_dest = "thumbnails/" + getS3FolderName(mMovie_id) + "/" + String.valueOf(mMovie_id) + ".png";
        // The stream is closed in finally, so it is released even if compress throws; an error on
        // close is ignored.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(original_thumb_path));
            thumbnail_bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }


        //original Thumb
        entity.ot_status = upload(appdata_bucket, original_thumb_path, return_original_dest, Mode.OTHER, String.valueOf(mMovie_id), false);
        LogUtils.LOGD(TAG, "returned :status" + entity.ot_status);
        // Status 1 records success, reports 10% and writes the row, and a failed row write ends
        // the procedure. Status 0 marks the original thumbnail failed and aborts the rest.
        if (entity.ot_status == 1) {
            uploadData.result_original_thumb = 1;
            progress = 10.0F;

            RequestUtils.onVideoUploadProgressed(String.valueOf(mMovie_id), RequestUtils.VideoType.OPENREC, progress);
            if (!mDbManager.updateUploadTargets(uploadData)) {
                return;
            }
        } else if (entity.ot_status == 0) {
            uploadData.result_original_thumb = 2;
            setUploadResultFail(uploadData);
            isAbort = true;
        }

        //大サムネイル
        if (!isAbort) {
            LogUtils.LOGD(TAG, "big thumb start");
            big_thumb_path = movie_dir + "/" + "n_" + app_data_prefix + ".png";
            // The big thumbnail is cut to 608x342; if trimming fails the step is skipped without
            // aborting, and result_big_thumb stays 0.
            if (RequestUtils.trimmingImage(thumbnail_bitmap, 608, 342, big_thumb_path, 0)) {

                final String return_big_dest = "thumbnails/" + getS3FolderName(mMovie_id) + "/" + "n_" + String.valueOf(mMovie_id) + ".png";

                entity.bt_status = upload(appdata_bucket, big_thumb_path, return_big_dest, Mode.OTHER, String.valueOf(mMovie_id), false);

                if (entity.bt_status == 1) {
                    uploadData.result_big_thumb = 1;
                    // Thumbnail progress steps are 10, 17.5, 22.5 and 25 percent, so each of these
                    // marks is only reached when its own upload returns 1.
                    progress = 17.5F;
                    RequestUtils.onVideoUploadProgressed(String.valueOf(mMovie_id), RequestUtils.VideoType.OPENREC, progress);

                    if (!mDbManager.updateUploadTargets(uploadData)) {
                        return;
                    }
                } else if (entity.bt_status == 0) {
                    uploadData.result_big_thumb = 2;
                    setUploadResultFail(uploadData);
                    isAbort = true;
                }
            }
        }

        //中サムネイル
        if (!isAbort) {
            LogUtils.LOGD(TAG, "middle thumb start");
            middle_thumb_path = movie_dir + "/" + "m_" + app_data_prefix + ".png";
            // The width keeps the bitmap's aspect ratio at a height of 342; for example, 1280x720
            // gives 1280*342/720 = 608 with integer division.
            int newWidth = thumbnail_bitmap.getWidth() * 342 / thumbnail_bitmap.getHeight();
            if (RequestUtils.trimmingImage(thumbnail_bitmap, newWidth, 342, middle_thumb_path, 0)) {
                String return_middle_dest = "thumbnails/" + getS3FolderName(mMovie_id) + "/" + "m_" + String.valueOf(mMovie_id) + ".png";

                int m_status = upload(appdata_bucket, middle_thumb_path, return_middle_dest, Mode.OTHER, String.valueOf(mMovie_id), false);

                if (m_status == 1) {
                    uploadData.result_middle_thumb = 1;
                    progress = 22.5F;
                    RequestUtils.onVideoUploadProgressed(String.valueOf(mMovie_id), RequestUtils.VideoType.OPENREC, progress);

                    if (!mDbManager.updateUploadTargets(uploadData)) {
                        return;
                    }
                } else if (m_status == 0) {
                    uploadData.result_middle_thumb = 2;
                    setUploadResultFail(uploadData);
                    isAbort = true;
                }
            }
        }

        //小サムネイル
        if (!isAbort) {
            LogUtils.LOGD(TAG, "small thumb start");
            small_thumb_path = movie_dir + "/" + "s_" + app_data_prefix + ".png";
            // The small thumbnail uses a fixed 250x140 size instead of being scaled from the
            // bitmap.
            if (RequestUtils.trimmingImage(thumbnail_bitmap, 250, 140, small_thumb_path, 0)) {
                final String return_small_dest = "thumbnails/" + getS3FolderName(mMovie_id) + "/" + "s_" + String.valueOf(mMovie_id) + ".png";

                entity.st_status = upload(appdata_bucket, small_thumb_path, return_small_dest, Mode.OTHER, String.valueOf(mMovie_id), false);

                if (entity.st_status == 1) {
                    uploadData.result_small_thumb = 1;
                    progress = 25.0F;
                    RequestUtils.onVideoUploadProgressed(String.valueOf(mMovie_id), RequestUtils.VideoType.OPENREC, progress);

                    if (!mDbManager.updateUploadTargets(uploadData)) {
                        return;
                    }
                } else if (entity.st_status == 0) {
                    uploadData.result_small_thumb = 2;
                    setUploadResultFail(uploadData);
                    isAbort = true;
                }
            }
        }

        //顔カメ動画
        if (!isAbort) {
            // Runs only when facecam_path names an existing file, which in rec modes 1 and 2 never
            // holds because the path stays empty.
            if (facecam_path != null && (new File(facecam_path)).exists()) {
                LogUtils.LOGD(TAG, "facecam start");
                // The face-camera file's md5 is sent to the server as facecam_refer_id.
                entity.facecam_refer_id = FileUtils.md5(facecam_path);
                // Video keys have no thumbnails/ prefix; for movie 250 this gives 3/250_<reference
                // id>_facecam.mp4 in movie_bucket.
                String return_facecam_dest = getS3FolderName(mMovie_id) + "/" + String.valueOf(mMovie_id) + "_" + mReferenceId + "_facecam.mp4";

                // All three video uploads pass true for regist_checkflg, while every thumbnail
                // upload passes false.
                entity.cv_status = upload(movie_bucket, facecam_path, return_facecam_dest, Mode.FACE, String.valueOf(mMovie_id), true);

                if (entity.cv_status == 1) {
                    uploadData.result_subvideo = 1;
                    // The face-camera and voice steps share result_subvideo and the 49% mark, so
                    // the row records only one sub-video outcome.
                    progress = 49.0F;
                    RequestUtils.onVideoUploadProgressed(String.valueOf(mMovie_id), RequestUtils.VideoType.OPENREC, progress);

                    if (!mDbManager.updateUploadTargets(uploadData)) {
                        return;
                    }
                } else if (entity.cv_status == 0) {
                    uploadData.result_subvideo = 2;
                    setUploadResultFail(uploadData);
                    isAbort = true;
                }
            }
        }
        //ボイス動画
        if (!isAbort) {
            if (voice_path != null && (new File(voice_path)).exists()) {
                LogUtils.LOGD(TAG, "voice start");
                entity.voice_refer_id = FileUtils.md5(voice_path);
                String return_voice_dest = getS3FolderName(mMovie_id) + "/" + String.valueOf(mMovie_id) + "_" + mReferenceId + "_voice.mp4";

                entity.av_status = upload(movie_bucket, voice_path, return_voice_dest, Mode.VOICE, String.valueOf(mMovie_id), true);


                if (entity.av_status == 1) {
                    uploadData.result_subvideo = 1;
                    progress = 49.0F;
                    RequestUtils.onVideoUploadProgressed(String.valueOf(mMovie_id), RequestUtils.VideoType.OPENREC, progress);

                    if (!mDbManager.updateUploadTargets(uploadData)) {
                        return;
                    }
                } else if (entity.av_status == 0) {
                    uploadData.result_subvideo = 2;
                    setUploadResultFail(uploadData);
                    isAbort = true;
                }
            }
        }
        // ゲーム動画
        if (!isAbort) {
            LogUtils.LOGD(TAG, "game video start");
            // The entity's reference_id becomes the game video's md5, while the S3 key below still
            // uses mReferenceId from the starting entity.
            od_md5_key = FileUtils.md5(video_path);
            entity.reference_id = od_md5_key;
            String return_game_video_dest = getS3FolderName(mMovie_id) + "/" + String.valueOf(mMovie_id) + "_" + mReferenceId + "_game" + ".mp4";

            entity.gv_status = upload(movie_bucket, video_path, return_game_video_dest, Mode.GAME, String.valueOf(mMovie_id), true);

            if (entity.gv_status == 1) {
                uploadData.result_video = 1;

                // The last progress value before the server is notified; completion is announced
                // through onVideoFinishedUploading only after that notification succeeds.
                progress = 99.0F;
                RequestUtils.onVideoUploadProgressed(String.valueOf(mMovie_id), RequestUtils.VideoType.OPENREC, progress);

                if (!mDbManager.updateUploadTargets(uploadData)) {
                    return;
                }
            } else if (entity.gv_status == 0) {
                uploadData.result_video = 2;
                setUploadResultFail(uploadData);
                isAbort = true;
            }
        }

        if (!isAbort) {
            //アップロードが完了したら、完了通知を送る
            if (sendUploadResult(entity)) {
                uploadData.notify_upload_api_result = 1;
                LogUtils.LOGD(TAG, "DBGGGG:Amazons3_going to save path :" + video_path);
                // The renamed game video's path is saved under s3lastmovie before any sharing
                // decision is made.
                RequestUtils.savePath(context, "s3lastmovie", video_path);

                // Sub-video files are deleted once the server has accepted the upload, since no
                // later step reads them.
                if (facecam_path != null) {
                    RequestUtils.removeFiles(facecam_path);

                }

                if (voice_path != null) {
                    RequestUtils.removeFiles(voice_path);

                }

                LogUtils.LOGD(TAG, "uploadProcedure End");
                RequestUtils.onVideoFinishedUploading(String.valueOf(mMovie_id), RequestUtils.VideoType.OPENREC, true);

                // YouTube takes precedence, and the YouTube service is given the niconico choice
                // as nicocheck rather than starting niconico here.
                if (mShareToYoutube) {
                    LogUtils.LOGD(TAG, "start upload to Youtube");
                    Intent uploadIntent = new Intent(context, YoutubeUploadService.class);
                    uploadIntent.putExtra("accountName", mChosenAccountName);
                    uploadIntent.putExtra("gameTitle", mYtGameTitle);
                    uploadIntent.putExtra("comment", mGameComment);
                    uploadIntent.putExtra("nicocheck", mShareToNiconico);
                    uploadIntent.putExtra("movieId", uploadData.movie_id);
                    uploadIntent.putExtra("private_upload", mPrivateUpload);
                    uploadIntent.putExtra("game_introduce", mGameIntroduce);
                    uploadIntent.putExtra("upload_tags", mTags);
                    uploadIntent.putExtra("nico_utf8mb4_unsupport_flg", mNicoUtf8mb4UnsupportFlg);
                    uploadIntent.putExtra("upload_nico_client_id", mNicoClientId);
                    uploadIntent.putExtra("upload_nico_auth_code_url", mNicoAuthCodeUrl);

                    startService(uploadIntent);
                } else {
                    if (mShareToNiconico) {
                        RequestUtils.niconicoAuth((Context) context,
                                mYtGameTitle, mGameComment, mGameIntroduce, mTags, mNicoUtf8mb4UnsupportFlg,
                                uploadData.movie_id, null, null, mPrivateUpload, mNicoClientId, mNicoAuthCodeUrl);
                    } else {
                        // ニコ生、youtube共にアップロードしない場合は、アップロード済みの動画の残骸を削除する。
                        mDbManager.deleteDataByMovieId(uploadData.movie_id);
                        RequestUtils.removeFiles(video_path);
                    }
                }
            } else {
                uploadData.notify_upload_api_result = 2;
                setUploadResultFail(uploadData);
            }
        }
    }


    /**
     * この動画のアップロードが終わったことを通知する。
     */
    private boolean sendUploadResult(Entity entity) {
        // Only RequestUtils.NetworkException turns into false; any other exception from
        // notifyUploadStatus propagates out of uploadProcedure on its thread.
        LogUtils.LOGD(TAG, "sendUploadResult");
        try {
            RequestUtils.notifyUploadStatus(getApplicationContext(), entity);
        } catch (RequestUtils.NetworkException e) {
            LogUtils.LOGD(TAG, "sendUploadResult:" + e);
            return false;
        }
        return true;
    }

    /**
     * S3コンソールでの動画群のためのフォルダ振り分け用の値を返すメソッド
     * (movie_id - 1) / 100 + 1　でそのフォルダ名となる。
     */
    private String getS3FolderName(int movie_id) {
        // Groups ids by hundreds: 1 to 100 give "1", 101 to 200 give "2", and 250 gives 249/100+1
        // = "3"; 0 also gives "1" because Java integer division truncates toward zero.
        return String.valueOf((movie_id - 1) / 100 + 1);
    }


    /**
     * S3へアップロードする際に呼び出すメソッド
     */
    private int upload(String bucket_name, String path, String dest, Mode mode, String movie_id, boolean regist_checkflg) {
        // A new model is built for each file and shares the service's TransferManager; the int it
        // returns is what uploadProcedure reads as 1 for success and 0 for failure.
        AmazonS3UploadModel model = new AmazonS3UploadModel(this, mTransferManager, mode, movie_id);
        int result = model.upload(bucket_name, path, dest, regist_checkflg);
        LogUtils.LOGD(TAG, "result:" + result);
        return result;
    }

    private void setUploadResultFail(UploadTargetsData uploadData) {
        LogUtils.LOGD(TAG, "setUploadResultFail");
        // Clears initial_uploading_status, then takes the first failed field in the order big,
        // small, original, middle, subvideo and marks the results that depend on it as failed;
        // result_subvideo is only touched when the row has a sub-video type.
        uploadData.initial_uploading_status = 0;

        // 失敗した結果に応じて他の結果も失敗にする
        if (uploadData.result_big_thumb == 2) {
            uploadData.result_small_thumb = 2;
            uploadData.result_original_thumb = 2;
            uploadData.result_middle_thumb = 2;
            if (uploadData.subvideo_type != 0) {
                uploadData.result_subvideo = 2;
            }
            uploadData.result_video = 2;
        } else if (uploadData.result_small_thumb == 2) {
            uploadData.result_original_thumb = 2;
            uploadData.result_middle_thumb = 2;
            if (uploadData.subvideo_type != 0) {
                uploadData.result_subvideo = 2;
            }
            uploadData.result_video = 2;
        } else if (uploadData.result_original_thumb == 2) {
            // For example, when the original thumbnail fails first, big and small stay at 0, while
            // middle, video and, if a sub-video type is set, subvideo become 2.
            uploadData.result_middle_thumb = 2;

            if (uploadData.subvideo_type != 0) {
                uploadData.result_subvideo = 2;
            }
            uploadData.result_video = 2;
        } else if (uploadData.result_middle_thumb == 2) {
            if (uploadData.subvideo_type != 0) {
                uploadData.result_subvideo = 2;
            }
            uploadData.result_video = 2;
        } else if (uploadData.result_subvideo == 2) {
            // A failed sub-video marks only the game video. A failed game video or server
            // notification matches no branch, so only the cleared status and the fields already
            // set are written.
            uploadData.result_video = 2;
        }

        // Failure is announced only after the row write succeeds; if the write fails, no finished
        // event is sent.
        if (mDbManager.updateUploadTargets(uploadData)) {
            RequestUtils.onVideoFinishedUploading(String.valueOf(mMovie_id), RequestUtils.VideoType.OPENREC, false);
        }
    }

    /**
     * OTHER is used for the four thumbnails, and FACE, VOICE and GAME for the three videos; each
     * value is passed through to AmazonS3UploadModel.
     */
    public enum Mode {
        OTHER, GAME, FACE, VOICE
    }

    /**
     * Sent to the server by sendUploadResult. A value of -1 means a step never set its field, and
     * a cv_status or av_status of 2 can come from the rec-mode preset; the middle thumbnail's
     * result has no field here and reaches only the DB row.
     */
    public static class Entity implements Serializable {
        public int movie_id = -1;
        public int ot_status = -1;
        public int bt_status = -1;
        public int st_status = -1;
        public int gv_status = -1;
        public int cv_status = -1;
        public int av_status = -1;
        /**
         * Replaced by the game video's md5 just before that upload; it stays empty if an earlier
         * step aborts.
         */
        public String reference_id = "";
        public String facecam_refer_id = "";
        public String voice_refer_id = "";
        public int twitter_flg = -1;
        public int facebook_flg = -1;
        public int openrec_flg = -1;
        public String metaTags = "";
    }

    /**
     * Arrives as the "entity" intent extra and must be non-null. Numeric values such as score,
     * level and the video sizes are kept as text, with "-1" and "0" as defaults.
     */
    public static class EntityS3 implements Serializable {
        public String videoPath;
        public String videoDuration;
        public String devKey;
        public String playerId;
        /**
         * Must be decimal int text, because onHandleIntent parses it with Integer.parseInt.
         */
        public String movieId;
        public String gameTitle;
        public String comment;
        public String score = "-1";
        public String level = "-1";
        public String gameVideoWidth = "0";
        public String gameVideoHeight = "0";
        public String faceVideoWidth = "0";
        public String faceVideoHeight = "0";
        /**
         * Chooses between starting the upload inside onHandleIntent and waiting for the trim
         * callback.
         */
        public boolean canUploadFlg;
        public String nickname;
        public boolean isShareToTwitter;
        public boolean isShareToFacebook;
        public boolean isShareToOpenrec;
        public String reference_id;
        /**
         * The access key and secret key are used together to build the S3 client behind
         * mTransferManager.
         */
        public String s3AccessKey;
        public String s3SecretKey;
        public String metaTags;

        public String nico_client_id;
        public String nico_client_secret;
        public String nico_callback_url;

        public boolean isShareToYoutube;
        public String YtGameTitle;
        public boolean isShareToNiconico;
        public int nico_utf8mb4_unsupport_flg;
        public String chosenAccountName;
        public String metaData;
        public boolean isPrivateUpload;
        public String introduce;
    }
}
