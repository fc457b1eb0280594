/*
 * Uploads a recorded movie to YouTube on the service's worker thread and records the outcome.
 * onHandleIntent copies the intent extras into fields, builds a YouTube client on an OAuth
 * credential for the chosen account, and calls tryUploadAndShowSelectableNotification. That method
 * reports progress through RequestUtils, runs ResumableUpload.upload and writes the result into
 * the movie's UploadTargetsData row. After a stored success it either starts Niconico
 * authorization or calls callNotifyTpy, and after a stored failure it calls callNotifyTpy
 * directly. callNotifyTpy notifies the server in an AsyncTask, records whether that call worked,
 * and only on success deletes the row and the local movie files.
 */
package jp.co.dalrizo.openrec.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;

import java.util.Arrays;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.util.GoogleAuthConst;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * An IntentService handles one intent at a time on a single worker thread, so the fields below
 * hold the state of the upload being handled and are overwritten by the next intent.
 */
public class YoutubeUploadService extends IntentService {

    private static final String TAG = "UploadService";
    private static final int UPLOAD_REATTEMPT_DELAY_SEC = 60;
    private static final int PROCESSING_POLL_INTERVAL_SEC = 10;
    /**
     * Used only by tryShowSelectableNotification, which stops polling once 1200 s have passed
     * since its first check.
     */
    private static final int PROCESSING_TIMEOUT_SEC = 20 * 60; // 20 min
    private static final int MAX_RETRY = 3;
    private int mUploadAttemptCount;

    /**
     * The HTTP transport and the Gson factory are reused by the YouTube client built for each
     * intent.
     */
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();

    final JsonFactory jsonFactory = new GsonFactory();

    private DbManager mDbManager;
    private String mMovieId;
    private boolean mIsShareToNiconico;
    private String mGameTitle;
    private String mComment;
    private String mGameIntroduce;
    private String[] mTags = null;
    private int mNicoUtf8mb4UnsupportFlg;
    private String mNicoClientId = null;
    private String mNicoAuthCodeUrl = null;

    /**
     * Rebuilt for each intent; the back-off set in onHandleIntent applies when fetching the
     * account's token fails with an I/O error.
     */
    GoogleAccountCredential credential;

    public YoutubeUploadService() {
        super("YTUploadService");
    }

    /**
     * Takes milliseconds, not seconds, so callers multiply their *_SEC constants by 1000.
     */
    private static void sleepForDuration(int sleeptime) throws InterruptedException {
        LogUtils.LOGD(TAG, String.format("Sleeping for [%d] ms ...", sleeptime));
        Thread.sleep(sleeptime);
        LogUtils.LOGD(TAG, String.format("Sleeping for [%d] ms ... done", sleeptime));
    }

    /**
     * Compares elapsed wall-clock milliseconds with the timeout converted from seconds; e.g.
     * timeout 1200 gives 1,200,000 ms, and a start exactly 1,200,000 ms ago already counts as
     * expired because of the >= test.
     */
    private static boolean timeoutExpired(long startTime, int timeout) {
        long currTime = System.currentTimeMillis();
        long elapsedTime = currTime - startTime;
        if (elapsedTime >= (timeout * 1000)) {
            return true;
        }
        return false;
    }

    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Missing extras give null strings and arrays, false flags and 0; isPrivate stays local
        // and is passed down, while the rest go to fields read later by the Niconico and
        // notification steps.
        String chosenAccountName = intent.getStringExtra("accountName");
        mGameTitle = intent.getStringExtra("gameTitle");
        mComment = intent.getStringExtra("comment");
        mIsShareToNiconico = intent.getBooleanExtra("nicocheck", false);
        mMovieId = intent.getStringExtra("movieId");
        boolean isPrivate = intent.getBooleanExtra("private_upload", false);
        mGameIntroduce = intent.getStringExtra("game_introduce");
        mTags = intent.getStringArrayExtra("upload_tags");
        mNicoUtf8mb4UnsupportFlg = intent.getIntExtra("nico_utf8mb4_unsupport_flg", 0);
        mNicoClientId = intent.getStringExtra("upload_nico_client_id");
        mNicoAuthCodeUrl = intent.getStringExtra("upload_nico_auth_code_url");

        mDbManager = DbManager.getInstance(getApplicationContext());

        credential = GoogleAccountCredential.usingOAuth2(this.getApplicationContext(), Arrays.asList(GoogleAuthConst.SCOPES));
        credential.setSelectedAccountName(chosenAccountName);
        credential.setBackOff(new ExponentialBackOff());

        String application_name = getResources().getString(R.string.app_name);
        YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
                .setApplicationName(application_name).setRootUrl(getString(R.string.youtube_root_url)).build();

        try {
            tryUploadAndShowSelectableNotification(youtube, mGameTitle, mComment, mGameIntroduce, mTags, isPrivate);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Result codes written to the row: youtube_upload_result 1 plus the YouTube id on success, 2
     * on failure, where niconico_upload_result is also set to 2 when Niconico sharing was
     * requested because the Niconico step needs the YouTube id. Every step after the database
     * write runs only when updateUploadTargets returns true.
     */
    private void tryUploadAndShowSelectableNotification(YouTube youtube, String gameTitle, String comment,
                                                        String introduce, String[] tags, boolean isPrivate) throws InterruptedException {

        RequestUtils.onVideoWillUpload(String.valueOf(mMovieId), RequestUtils.VideoType.YOUTUBE);
        // The row is read once before the upload so the same object can be updated in either
        // branch.
        UploadTargetsData data = mDbManager.getSelectedData(mMovieId);
        String uploadedVideoId = tryUpload(youtube, gameTitle, comment, introduce, tags, String.valueOf(mMovieId), isPrivate);
        if (uploadedVideoId != null) {
            RequestUtils.onVideoFinishedUploading(String.valueOf(mMovieId), RequestUtils.VideoType.YOUTUBE, true);
            RequestUtils.onVideoUploadProgressed(String.valueOf(mMovieId), RequestUtils.VideoType.YOUTUBE, 100.0F);

            LogUtils.LOGD(TAG, String.format("Uploaded video with ID: %s", uploadedVideoId));
            LogUtils.LOGD(TAG, "Uploading to Youtube is done");
            data.youtube_video_id = uploadedVideoId;
            data.youtube_upload_result = 1;

            boolean upError = mDbManager.updateUploadTargets(data);
            if (upError) {
                // When sharing to Niconico, callNotifyTpy is not called here; niconicoAuth
                // receives the YouTube id, the metadata and "2" instead.
                if (mIsShareToNiconico) {
                    LogUtils.LOGD(TAG, "Uploading to Niconico start");
                    RequestUtils.niconicoAuth(getApplicationContext(), mGameTitle, mComment, mGameIntroduce, mTags, mNicoUtf8mb4UnsupportFlg, mMovieId, uploadedVideoId, "2", isPrivate, mNicoClientId, mNicoAuthCodeUrl);
                } else {
                    callNotifyTpy(uploadedVideoId, true);
                }
            }
        } else {
            data.youtube_upload_result = 2;
            if (mIsShareToNiconico) {
                data.niconico_upload_result = 2;
            }
            boolean upError = mDbManager.updateUploadTargets(data);
            if (upError) {
                RequestUtils.onVideoFinishedUploading(String.valueOf(mMovieId), RequestUtils.VideoType.YOUTUBE, false);
                if (mIsShareToNiconico) {
                    RequestUtils.onVideoFinishedUploading(String.valueOf(mMovieId), RequestUtils.VideoType.NICONICO, false);
                }
                callNotifyTpy(null, false);
            }
        }
    }

    /**
     * Sends status "2" with the YouTube id on success or "3" with no id on failure. onPostExecute
     * re-reads the row, stores notify_upload_tpy_api_result as 1 or 2, and removes the row and
     * files only when the call succeeded, so a failed notification leaves the data in place.
     */
    private void callNotifyTpy(final String uploadedVideoId, final boolean succeeded) {
        // Copied into a final local so the task keeps this id even if a later intent overwrites
        // mMovieId before it finishes.
        final String movieId = mMovieId;
        try {
            AsyncTask<Void, Void, Boolean> notifyApi = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... unused) {
                    LogUtils.LOGD(TAG, "callNotifyTpy:doInBackground");
                    if (succeeded) {
                        try {
                            RequestUtils.notifyUploadStatustpy(getApplicationContext(), movieId, uploadedVideoId, "2", null);
                        } catch (RequestUtils.NetworkException e) {
                            e.printStackTrace();
                            return false;
                        }
                    } else {
                        try {
                            RequestUtils.notifyUploadStatustpy(getApplicationContext(), movieId, null, "3", null);
                        } catch (RequestUtils.NetworkException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    UploadTargetsData data = mDbManager.getSelectedData(movieId);
                    if (result) {
                        data.notify_upload_tpy_api_result = 1;
                    } else {
                        data.notify_upload_tpy_api_result = 2;
                    }
                    mDbManager.updateUploadTargets(data);
                    LogUtils.LOGD(TAG, "callNotifyTpy:onPostExecute");
                    if (result) {
                        removeFile(movieId);
                    }
                }
            };
            notifyApi.execute();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "catch exception", e);
        }
    }

    /**
     * The row is deleted first; the file path comes from the fixed "s3lastmovie" name, not from
     * movieId.
     */
    private void removeFile(String movieId) {
        mDbManager.deleteDataByMovieId(movieId);
        String movie_path = RequestUtils.getFilePath("s3lastmovie", getApplicationContext());
        RequestUtils.removeFiles(movie_path);
    }

    /**
     * Checks ResumableUpload.checkIfProcessed, and after each negative answer tests the timeout
     * before sleeping 10 s; with these constants checks run at 0, 10, …, 1200 s, so at most 121
     * checks are made before it gives up.
     */
    private void tryShowSelectableNotification(String uploadedVideoId, YouTube youtube)
            throws InterruptedException {
        long start = System.currentTimeMillis();
        boolean isDone = false;
        while (!isDone) {
            isDone = ResumableUpload.checkIfProcessed(uploadedVideoId, youtube);
            if (isDone) {
                break;
            }
            LogUtils.LOGD(TAG, String.format("Video [%s] is not processed yet, " +
                    "will retry after [%d] seconds", uploadedVideoId, PROCESSING_POLL_INTERVAL_SEC));
            if (timeoutExpired(start, PROCESSING_TIMEOUT_SEC)) {
                LogUtils.LOGD(TAG, String.format("Bailing out polling for processing " +
                        "status after [%d] seconds", PROCESSING_TIMEOUT_SEC));
                break;
            }
            sleepForDuration(1000 * PROCESSING_POLL_INTERVAL_SEC);
        }
    }

    private String tryUpload(YouTube youtube, String gameTitle,
                             String comment, String introduce, String[] tags, String movieId, boolean isPrivate) {
        return ResumableUpload.upload(youtube, gameTitle, comment, introduce, tags, getApplicationContext(), movieId, isPrivate);
    }
}
