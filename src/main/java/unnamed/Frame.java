/*
 * Carries one buffer of frame bytes with its geometry, timestamp and flags; clone gives a new
 * Frame whose buffer wraps the same backing array, so byte changes show through both.
 */
package unnamed;

import java.nio.ByteBuffer;

final class Frame implements Cloneable {
    public int width;
    public int stride;
    public long timestamp;
    public int height;
    public int flags;
    public ByteBuffer data;

    @Override
    protected final Object clone() {
        return this.duplicate();
    }

    public final int capacity() {
        return this.data == null ? 0 : this.data.capacity();
    }

    /**
     * Returns the backing array itself, so the buffer must be array-backed; null when there is no
     * buffer.
     */
    public final byte[] toBytes() {
        return this.data == null ? null : this.data.array();
    }

    private Frame duplicate() {
        Frame frame = null;
        try {
           frame = (Frame) super.clone();
           frame.data = this.data == null ? null : ByteBuffer.wrap(this.data.array());
        } catch (CloneNotSupportedException e) {
           e.printStackTrace();
        }
       return frame;
    }
}
