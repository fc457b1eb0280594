/*
 * Declares the recording lifecycle that recording fragments implement, and helpers for segment
 * file paths. Subclasses provide start, a three-step stop, pause, resume and delete. getFilePath
 * derives segment paths and renameToOrigin maps segment 0 back to the plain name.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Fragment;
import android.view.Gravity;

import java.io.File;

public abstract class RecFragmentBase extends Fragment{
    public static final int VIDEO_BIT_RATE = 512000;
    public static final int VIDEO_FRAME_RATE = 30;
    protected static final int AUDIO_SAMPLING_RATE = 22050;
    protected static final int AUDIO_BIT_RATE = 65536;

    public abstract boolean isInitializedCamera();

    protected abstract void setInitializedCamera(boolean initializedCamera);

    protected static final String PARAM_OUTPUT_PATH = "output_path";
    protected static final String PARAM_GRAVITY = "gravity";
    protected static final String PARAM_RECORD_NUMBER = "record_number";

    protected static final int DEFAULT_GRAVITY = Gravity.LEFT | Gravity.TOP;

    public abstract boolean startRec();
    public abstract boolean stopRecPre();
    public abstract void stopRec();
    public abstract void stopRecPost();
    public abstract void pauseRec();
    public abstract boolean resumeRec();
    public abstract void deleteRec();

    public abstract void setInitCallback(InitCallback callback);

    public interface InitCallback {
        void initEnd();
    }

    /**
     * Inserts "-number" before every dot of the file name only, never the directory. Examples:
     * "/data/rec.mp4" with 2 gives "/data/rec-2.mp4", and "a.b.mp4" gives "a-2.b-2.mp4".
     */
    protected static String getFilePath(String fileName, int number) {
        String ret;
        if (fileName.lastIndexOf("/") > 0) {
            File file = new File(fileName);
            String parentFileName = file.getParent();
            String origFileName = file.getName();
            ret = parentFileName + "/" + origFileName.replace(".", "-" + number + ".");
        } else {
            ret = fileName.replace(".", "-" + number + ".");
        }
        return ret;
    }

    /**
     * Removes every "-0" anywhere in the path, which undoes getFilePath(name, 0) when no other
     * "-0" appears. The rename result is ignored.
     */
    protected static void renameToOrigin(String fileName) {
        String bef = fileName;
        String af = fileName.replace("-0", "");
        File originalFile = new File(bef);
        File renamedFile = new File(af);
        originalFile.renameTo(renamedFile);
    }

}
