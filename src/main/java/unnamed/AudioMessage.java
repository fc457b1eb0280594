/*
 * Plain message carried through the sound dispatcher's queue: a kind in what, two int arguments
 * and an optional payload. The four-argument form always yields kind 2, whatever what is passed.
 */
package unnamed;

public final class AudioMessage {
    public int what;
    public int arg1;
    public int arg2;
    public byte[] data;

    public AudioMessage() {
        this(-1, 0);
    }

    public AudioMessage(int what, int mData) {
        this.what = what;
        this.arg1 = mData;
        this.arg2 = -1;
        this.data = null;
    }

    public AudioMessage(int what, int streamId, int arg2, byte[] data) {
        this.what = 2;
        this.arg1 = streamId;
        this.arg2 = arg2;
        this.data = data;
    }
}
