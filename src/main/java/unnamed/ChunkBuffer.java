/*
 * Queues frames and hands their bytes back out in fixed-size reads, splitting a frame across reads
 * when it does not fit. write appends a frame and records its width, stride and height; read
 * concatenates queued bytes up to the requested length, drops fully consumed frames and trims a
 * partly consumed one in place. State -2 marks the buffer closed: clear sets it, read then returns
 * null and isDrained reports true.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

public class ChunkBuffer {
    public static final String TAG = ChunkBuffer.class.getName();
    private int state;
    private int width;
    private int stride;
    private int height;
    private LinkedList chunks = new LinkedList();

    public ChunkBuffer() {
    }

    /**
     * Returns null when closed or when nothing was copied; otherwise the frame's buffer always has
     * capacity length, and any unfilled tail stays zero. Chunks with null data are logged and
     * skipped. Example: queued chunks of 4 and 6 bytes, length 7: the first is copied whole (cur
     * 4, chunked 0), 3 bytes of the second are copied and its last 3 bytes stay queued, cur
     * reaches 7, and one poll removes the first chunk.
     */
    public final Frame read(int length) {
        if (isOpen()) {
            ByteBuffer data = null;
            Frame resultFrame = null;
            data = ByteBuffer.allocate(length);
            data.order(ByteOrder.nativeOrder());
            data.rewind();
            byte[] bdata = data.array();
            int cur = 0;
            // Index of the last chunk copied whole; -1 means none, so the removal loop below polls
            // nothing.
            int chunked = -1;
            int count = this.chunks.size();
            for(int i = 0; i < count; ++i) {
                Frame pktData = (Frame)this.chunks.get(i);
                if (pktData.data != null) {
                    byte[] bytes = pktData.data.array();
                    int bsize = bytes.length;
                    if (cur + bsize <= length) {
                        System.arraycopy(bytes, 0, bdata, cur, bsize);
                        cur += bsize;
                        chunked = i;
                    } else {
                        // copy what fits and keep the remainder queued
                        int first = length - cur;
                        System.arraycopy(bytes, 0, bdata, cur, first);
                        int second = bsize - first;
                        byte[] buffer = new byte[second];
                        System.arraycopy(bytes, first, buffer, 0, second);
                        pktData.data = ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder());
                        cur += first;
                    }

                    if (cur == length) {
                        break;
                    }
                } else {
                    String msg = "data is null";
                    Logger.error(msg);
                }
            }

            for(int i = 0; i <= chunked; ++i) {
                this.chunks.poll();
            }

            if (cur != 0) {
                data.position();
            }

            if (cur > 0) {
                resultFrame = new Frame();
                data.rewind();
                resultFrame.data = data;
                resultFrame.width = this.width;
                resultFrame.height = this.height;
                resultFrame.stride = this.stride;
            }

            return resultFrame;
        } else {
            return null;
        }
    }

    public final void write(Frame pktData) {
        this.width = pktData.width;
        this.stride = pktData.stride;
        this.height = pktData.height;
        this.chunks.add(pktData);
    }

    public final int getState() {
        return this.state;
    }

    public final boolean isOpen() {
        // Any state except -2, including the initial 0, counts as open.
        return this.state != -2;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final boolean isDrained() {
        return !this.isOpen() || this.chunks.size() == 0;
    }

    public final void clear() {
        this.chunks.clear();
        this.state = -2;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final void setStride(int stride) {
        this.stride = stride;
    }
}
