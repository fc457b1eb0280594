/*
 * Duplicates a file descriptor through a native call and reads text files. duplicateFileDescriptor
 * gets a new descriptor number from the native method, makes an empty FileDescriptor and stores
 * the number in its private descriptor field by reflection. Reflection failures are ignored, so
 * the result can lack the number, and it is null if no FileDescriptor could be made.
 */
package jp.co.dalrizo.openrec;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

public class FileUtil {
    public final static String TAG = FileUtil.class.getSimpleName();

    public final FileDescriptor duplicateFileDescriptor(FileDescriptor fdsrc) {
        int fd = cloneFDFromFileDescriptor(fdsrc);

        FileDescriptor fddst = createFileDescriptor();
        try {
            Field field = fddst.getClass().getDeclaredField("descriptor");
            field.setAccessible(true);
            field.setInt(fddst, fd);
        } catch(Exception e) {
        }
        return fddst;
    }

    /**
     * 複製されたFDを取得する。
     */
    private native int cloneFDFromFileDescriptor(FileDescriptor fdsrc);

    private static FileDescriptor createFileDescriptor() {
        FileDescriptor fd = null;
        try {
            fd = FileDescriptor.class.newInstance();
        } catch(Exception e) {}
        return fd;
    }

    /**
     * Joins all lines with a trailing space each, so lines "a" and "b" give "a b ". A blank
     * charset uses the platform default and a null one throws; a missing file gives "", and a read
     * error appends its text after the lines read so far.
     */
    public static String readFile(String filename, String charset) {
        charset = charset.trim();
        StringBuffer contents = new StringBuffer("");

        String outStr = "";
        try {
            FileInputStream is = new FileInputStream(filename);
            InputStreamReader isr;
            if(charset.equals("")) {
                isr = new InputStreamReader(is);
            } else {
                isr = new InputStreamReader(is, charset);
            }
            BufferedReader br = new BufferedReader(isr);

            String line;
            try {
                while((line = br.readLine()) != null) {
                    contents.append(line + " ");
                }
            } catch(Exception e) {
                contents.append(e.toString());
            } finally {
                try {
                    br.close();
                } catch(IOException e) {}
            }

            outStr = contents.toString();
        } catch(IOException e) {}

        return outStr;
    }

    static {
        System.loadLibrary("SoundPool");
    }
}
