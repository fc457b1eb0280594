/*
 * Wraps an HttpEntity so that writing its body reports percent progress to a callback. writeTo
 * wraps the target stream in a counting filter that calls the callback after every write. The
 * entity's content length serves as the total.
 */
package jp.co.dalrizo.openrec.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class ProgressHttpEntityWrapper extends HttpEntityWrapper {

    private final ProgressCallback progressCallback;

    public ProgressHttpEntityWrapper(HttpEntity entity, ProgressCallback callback) {
        super(entity);
        this.progressCallback = callback;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // A stream that is already a progress filter is used as it is, so nested wrappers do not
        // count the same bytes twice.
        wrappedEntity.writeTo((out instanceof ProgressFilterOutputStream) ? out : new ProgressFilterOutputStream(out, progressCallback, getContentLength()));
    }

    static class ProgressFilterOutputStream extends FilterOutputStream {

        private final ProgressCallback progressCallback;
        private long transferred;
        private long totalBytes;

        ProgressFilterOutputStream(OutputStream out, ProgressCallback progressCallback, long totalBytes) {
            super(out);
            this.progressCallback = progressCallback;
            this.transferred = 0;
            this.totalBytes = totalBytes;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // FilterOutputStream's default splits an array write into single-byte writes; this
            // override forwards the block in one call and reports progress once per block.
            out.write(buffer, offset, length);
            transferred += length;
            progressCallback.progress(getCurrentProgress());
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            transferred++;
            progressCallback.progress(getCurrentProgress());
        }

        private float getCurrentProgress() {
            // Example: 250 of 1000 bytes gives 25.0. A total of 0 gives NaN or Infinity from float
            // division, and an unknown length of -1 gives a negative value.
            return ((float)transferred / totalBytes) * 100;
        }
    }

    public interface ProgressCallback {
        public void progress(float progress);
    }
}
