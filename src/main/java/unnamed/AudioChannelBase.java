/*
 * Holds the playback settings of one channel: sample, priority, volume, rate, stream id, loop
 * count and position. set overwrites all seven at once, clear restores the defaults and drops the
 * sample, and the getters only read.
 */
package unnamed;

public class AudioChannelBase {
    protected float position;
    protected SoundData sample;
    protected int priority;
    protected float volume;
    protected float rate;
    protected int streamId;
    protected int loopCount;

    public AudioChannelBase() {
        reset();
    }

    /**
     * Defaults shared by the constructor and clear: volume and rate 1.0, stream id -1, priority,
     * loops and position zero. The sample is left as is here, so clear nulls it separately.
     */
    private void reset() {
        this.priority = 0;
        this.volume = 1.0F;
        this.rate = 1.0F;
        this.streamId = -1;
        this.loopCount = 0;
        this.position = 0.0F;
    }

    public final SoundData getSample() {
        return this.sample;
    }

    public final int getPriority() {
        return priority;
    }

    public final float getVolume() {
        return volume;
    }

    public final float getRate() {
        return rate;
    }

    public final int getStreamId() {
        return streamId;
    }

    public final int getLoopCount() {
        return loopCount;
    }

    public final float getPosition() {
        return position;
    }

    public final void clear() {
        reset();
        this.sample = null;
    }

    public final void set(SoundData sample, int priority, float volume, float rate, int streamId, int loopCount, float position) {
        this.sample = sample;
        this.priority = priority;
        this.volume = volume;
        this.rate = rate;
        this.streamId = streamId;
        this.loopCount = loopCount;
        this.position = position;
    }
}
