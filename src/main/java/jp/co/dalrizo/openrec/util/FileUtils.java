/*
 * Small file helpers: an MD5 of a file's contents, lookup of a resource id by name in the running
 * package, and copying a content Uri to a file path. The stream methods share close, which ignores
 * close errors. They report read failures by returning null rather than throwing.
 */
package jp.co.dalrizo.openrec.util;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {

    /**
     * ファイルの MD5 (16進小文字)。読めないときは null。
     */
    public static String md5(String path) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            // The file is fed to the digest in 64 KB chunks, so files of any size are hashed
            // without being loaded whole.
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // Each of the 16 digest bytes becomes two lowercase hex digits, giving 32
                // characters. %02x keeps the leading zero, so 0x0a becomes 0a, and a negative byte
                // prints as its unsigned value, so -1 becomes ff.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } finally {
            close(in);
        }
    }

    /**
     * ホストアプリが同名のリソース (色・アイコン) を持っているか。
     */
    public static boolean isResourceExists(Context context, String name, String defType) {
        // getIdentifier returns 0 when no resource matches, and 0 is never a valid resource id.
        return getResourceId(context, name, defType) != 0;
    }

    public static int getResourceId(Context context, String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    /**
     * content:// などの Uri の中身を destPath にコピーし、そのパスを返す。失敗したら null。
     */
    public static String copyFileFromContentProvider(Context context, Uri uri, String destPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(destPath);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return destPath;
        } catch (Exception e) {
            return null;
        } finally {
            close(in);
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
