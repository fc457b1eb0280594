/*
 * Base for S3 transfer models. It holds the Context and TransferManager that subclasses read
 * through protected getters, and defines the Status values a transfer can take. Each constructed
 * instance is put into the static sModels map under the value mId has at construction time.
 */
package jp.co.dalrizo.openrec.model;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;

import java.util.LinkedHashMap;

public abstract class AmazonS3TransferModel {
    private static final String TAG = AmazonS3TransferModel.class.getSimpleName();
    private static LinkedHashMap<Integer, AmazonS3TransferModel> sModels = new LinkedHashMap<Integer, AmazonS3TransferModel>();
    private int mId;
    private Context mContext;
    private TransferManager mManager;

    public enum Status {
        IN_PROGRESS, PAUSED, CANCELED, COMPLETED, FAILED;
    }

    public AmazonS3TransferModel(Context context, TransferManager manager) {
        mContext = context;
        mManager = manager;
        sModels.put(mId, this);
    }

    public int getId() {
        return mId;
    }

    protected Context getContext() {
        return mContext;
    }

    protected TransferManager getTransferManager() {
        return mManager;
    }
}
