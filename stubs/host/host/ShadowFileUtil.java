// Stand-in for jp.co.dalrizo.openrec.FileUtil's native part (libSoundPool, not in this repository):
// cloneFDFromFileDescriptor gives a new descriptor of the same open file (Linux: /proc/self/fd).
package host;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalrizo.openrec.FileUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FileUtil.class)
public class ShadowFileUtil {
	/** the duplicates stay open as long as the process, as a dup'ed descriptor does */
	private static final List<RandomAccessFile> open = new ArrayList<RandomAccessFile>();

	@Implementation
	protected int cloneFDFromFileDescriptor(FileDescriptor fdsrc) {
		try {
			int fd = ReflectionHelpers.getField(fdsrc, "fd");
			// This opens the file anew, read-only and with its own offset; a dup shares the
			// original's mode and offset.
			RandomAccessFile dup = new RandomAccessFile("/proc/self/fd/" + fd, "r");
			synchronized (open) {
				open.add(dup);
			}
			return ReflectionHelpers.getField(dup.getFD(), "fd");
		} catch (IOException e) {
			return -1;
		}
	}
}
