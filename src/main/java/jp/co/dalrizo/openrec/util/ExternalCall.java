/*
 * Exposes the SDK version read from a string resource, and copies a bundled raw resource file to a
 * caller-given path.
 */
package jp.co.dalrizo.openrec.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.dalrizo.openrec.R;

/**
 * コントローラからリフレクションで呼ばれる SDK 情報
 */
public class ExternalCall {

    public static String getVersion(Context context) {
        return context.getString(R.string.sdk_version);
    }

    /**
     * User-Agent の末尾に付ける文字列
     */
    public static String getVersionString(Context context) {
        // The prefix is fixed, so only the sdk_version resource changes this string.
        return "RecSDK/" + getVersion(context);
    }

    /**
     * 同梱の端末リスト (raw/white_black_list_android) を path にコピーする
     */
    public static void copyPhoneInfosToSdcard(Context context, String path) {
        File file = new File(path);
        // getParentFile is null for a bare file name with no directory part, so path must include
        // a directory.
        file.getParentFile().mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getResources().openRawResource(R.raw.white_black_list_android);
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // A failed copy removes the partial file, and the caller gets no error.
            file.delete();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }
    }
}
