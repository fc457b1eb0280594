/*
 * Uploads one file to an S3 bucket through a TransferManager and blocks the caller until a result
 * is known. upload sets the part-size configuration, starts the transfer and attaches a progress
 * listener that records completion or failure. It then loops until the transfer is done and a
 * result exists. For movie uploads it maps the raw percentage into a band that depends on the mode
 * and reports it through RequestUtils.onVideoUploadProgressed.
 */
package jp.co.dalrizo.openrec.model;

import android.content.Context;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManagerConfiguration;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.lang.reflect.Field;

import jp.co.dalrizo.openrec.service.AmazonS3NetworkService;
import jp.co.dalrizo.openrec.util.Connectivity;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

public class AmazonS3UploadModel extends AmazonS3TransferModel {
    private static final String TAG = AmazonS3UploadModel.class.getSimpleName();
    private TransferManager mManager;
    private Status mStatus;
    private Context mContext;
    private ProgressListener mListener;
    private AmazonS3NetworkService.Mode mMode;
    private String mMovieId;
    private float mTransferredPercent;
    /**
     * Both percentages are reset to 0 at the start of each upload, so a new transfer reports from
     * its own beginning.
     */
    private float mLastTransferredPercent;

    public static final int RESULT_NONE = -1;
    public static final int RESULT_FAILED = 0;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_SYNTHESIS  = 2;

    private int mUploadResult = RESULT_NONE; // success -> 1, failed -> 0, due to none(wait) -> -1

    /**
     * Set just before the transfer starts and read by the listener when it logs the elapsed
     * milliseconds.
     */
    long start; // for calc upload time

    public AmazonS3UploadModel(Context context, TransferManager manager, AmazonS3NetworkService.Mode mode, String movieId) {
        super(context, manager);
        mContext = context;
        mManager = manager;
        mStatus = Status.IN_PROGRESS;
        mMode = mode;
        mMovieId = movieId;

        // Other event codes are ignored, so only a completed or failed event changes mStatus and
        // mUploadResult.
        mListener = new ProgressListener() {
            @Override
            public void progressChanged(ProgressEvent progressEvent) {
                if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
                    mStatus = Status.COMPLETED;
                    long end = System.currentTimeMillis();
                    long interval = end - start;
                    LogUtils.LOGD(TAG, interval + "ミリ秒");
                    LogUtils.LOGD(TAG, "succeed");
                    mUploadResult = RESULT_SUCCESS;
                } else if (progressEvent.getEventCode() == ProgressEvent.FAILED_EVENT_CODE) {
                    LogUtils.LOGD(TAG, "failed");
                    mStatus = Status.FAILED;
                    mUploadResult = RESULT_FAILED;
                }
            }
        };
    }

    /**
     * Returns RESULT_SUCCESS or RESULT_FAILED, including RESULT_FAILED at once when tm.upload
     * throws. The calling thread is blocked for the whole transfer by the loop below.
     */
    public int upload(String bucket, String filePath, String distPath, boolean isMovie) {
        mTransferredPercent = 0;
        mLastTransferredPercent = 0;
        float calcPercent = 0;
        // Reset so a result left from an earlier upload cannot end this upload's wait loop early.
        mUploadResult = RESULT_NONE;

        File file = new File(filePath);
        PutObjectRequest por = new PutObjectRequest(bucket, distPath, file);

        TransferManager tm = getTransferManager();
        TransferManagerConfiguration config = new TransferManagerConfiguration();

        if (Connectivity.isConnectedWifi(mContext)) {
            LogUtils.LOGD(TAG, "Wifi connected set setMinimumUploadPartSize 5mb");
            config.setMinimumUploadPartSize(5 * 1024 * 1024L);
        } else {
            LogUtils.LOGD(TAG, "4G connected set setMinimumUploadPartSize 50kb");
            //Reflection
            try {
                Field field = TransferManagerConfiguration.class.getDeclaredField("DEFAULT_MINIMUM_UPLOAD_PART_SIZE");
                field.setAccessible(true);
                field.set(this, new Integer( 50 * 1024 ));
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            config.setMinimumUploadPartSize(50 * 1024L);
        }

        config.setMinimumUploadPartSize(5 * 1024 * 1024L);
        tm.setConfiguration(config);

        start = System.currentTimeMillis();
        if(mStatus == Status.IN_PROGRESS){
            LogUtils.LOGD(TAG, "in_progress");
        }
        Upload upload = null;
        try {
            upload = tm.upload(por);
        } catch (Exception e) {
            LogUtils.LOGD(TAG, "upload failed... trapping exception");
            e.printStackTrace();
            mUploadResult = RESULT_FAILED;
        }
        // A null upload means tm.upload threw, and mUploadResult has already been set to
        // RESULT_FAILED.
        if (upload == null) {
            return mUploadResult;
        }
        upload.addProgressListener(mListener);

        // Busy-wait until the transfer is done and the listener has reported a result
        while (!upload.isDone() || (mUploadResult == RESULT_NONE)) {
            // If the transfer finished but the listener has not set a result, the final
            // TransferState decides: Completed becomes success and any other state becomes
            // failure.
            if (upload.isDone() && mUploadResult == RESULT_NONE) {
                mUploadResult = upload.getState() == Transfer.TransferState.Completed ? RESULT_SUCCESS : RESULT_FAILED;
            }
            if (isMovie) {
                mTransferredPercent = (float)upload.getProgress().getPercentTransferred();
                float diff = mTransferredPercent - mLastTransferredPercent;
                // Progress is reported only when it has grown by more than one point since it
                // was last reported.
                if (diff > 1.0f) {
                    // FACE and VOICE map 0–100 into 24–49; for example 60% gives 60/4+24=39. GAME
                    // maps into 49–99; 60% gives 60/2+49=79. Any other mode leaves calcPercent at
                    // its previous value, which starts at 0.
                    if (mMode == AmazonS3NetworkService.Mode.FACE || mMode == AmazonS3NetworkService.Mode.VOICE) {
                        calcPercent = mTransferredPercent / 4.0f + 24.0f;
                    } else if (mMode == AmazonS3NetworkService.Mode.GAME) {
                        calcPercent = mTransferredPercent / 2.0f + 49.0f;
                    }
                    RequestUtils.onVideoUploadProgressed(mMovieId, RequestUtils.VideoType.OPENREC, calcPercent);
                    // Updated only when a report is sent, so small steps add up until they pass
                    // the threshold. Readings of 10, 10.6 and 11.2 are reported at 10 and 11.2,
                    // but not at 10.6.
                    mLastTransferredPercent = mTransferredPercent;
                }
            }
        }

        return mUploadResult;
    }

}
