/*
 * Returns a new client on each call, built from the given key pair. Path-style access puts the
 * bucket name into the URL path rather than the host name.
 */
package jp.co.dalrizo.openrec.util;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import jp.co.dalrizo.openrec.R;

/**
 * S3 クライアント。エンドポイントは設定 (R.string.s3_endpoint) から取り、パス形式でアクセスする。
 */
public class AmazonS3Util {

    public static AmazonS3 getS3Client(Context context, String accessKey, String secretKey) {
        AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(accessKey, secretKey));
        client.setEndpoint(context.getString(R.string.s3_endpoint));
        client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
        return client;
    }
}
