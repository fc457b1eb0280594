/*
 * Plays one sound channel on its own worker thread and reports the played audio back to a
 * ChannelDispatcher. stealChannel, run by the dispatcher thread, copies a queued event out of
 * channelHolder: if the player is idle (state 1) it installs the sound, volumes, loop points and
 * pitch, sets state 5, and wakes run through the pendingPlay handshake on waitLock. run builds a
 * fresh AudioTrack, sends the whole sound to the dispatcher, writes it, then enqueues itself for
 * stop. The dispatcher then calls requeueIfNeeded, which resets to idle and reports back through
 * onChannelDone. stateLock guards the channel state shared between these threads.
 */
package unnamed;

import android.media.AudioTrack;

public class AudioTrackPlayer extends AudioChannelBase
    implements AudioTrack.OnPlaybackPositionUpdateListener, Runnable
{

    public static final String TAG = AudioTrackPlayer.class.getSimpleName(); 
    private ChannelDispatcher eventQueue;
    private Object stateLock = new Object();
    private Object waitLock = new Object();
    /**
     * Set under waitLock by stealChannel and cleared by run, so each wake-up starts exactly one
     * playback even if notifyAll fires early.
     */
    private boolean pendingPlay = false;
    boolean streaming;
    private AudioTrack audioTrack;
    /**
     * 1 means idle; stealChannel sets 5 when it starts a sound, and resetToIdle returns it to 1.
     */
    private int state;
    private int frameSize;
    /**
     * Last playback-head frame already forwarded by onPeriodicNotification.
     */
    private int playbackPosition;
    private long startedAt;
    private boolean paused;
    private boolean stopped;
    /**
     * Holds an event waiting to be played; its channel id is 0 when none is queued.
     */
    private AudioChannelBase channelHolder;

    public AudioTrackPlayer(ChannelDispatcher eventQueue)
    {
        this.eventQueue = eventQueue;
        streaming = false;
        audioTrack = null;
        state = 1;
        frameSize = 1;
        playbackPosition = 0;
        startedAt = 0;
        paused = false;
        stopped = false;
        channelHolder = new AudioChannelBase();
    }

    @Override
    public void run()
    {
        while(!stopped)
        {
            synchronized(waitLock)
            {
                try
                {
                    // Waits in a loop so a wake-up without pendingPlay set goes back to waiting;
                    // after an interrupt the flag is still cleared and playback goes ahead.
                    while(!pendingPlay)
                        waitLock.wait();
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
                pendingPlay = false;
            }
            SoundData data = currentSound;
            // The dispatcher's count is passed to AudioTrack as the stream type.
            int streamType = eventQueue.getCount();
            int channels = data.getChannels();
            // Pitch scales the playback rate, rounded to the nearest hertz: a 22050 Hz sound at
            // pitch 1.5 plays at 33075 Hz.
            int sampleRate = (int)(data.getSampleRate() * pitch + 0.5D);
            int channelConfig;
            int mode;
            int bufSize;

            // 12 and 4 are the AudioFormat stereo and mono output channel masks.
            if(channels == 2)
                channelConfig = 12;
            else
                channelConfig = 4;

            // With streaming set the track uses mode 0 (static) and a buffer the size of the whole
            // sound; otherwise mode 1 (stream) and the platform minimum buffer for this rate and
            // format.
            if(streaming)
            {
                bufSize = data.getSize();
                mode = 0;
            } else
            {
                mode = 1;
                bufSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, data.getAudioFormat());
            }

            AudioTrack track = new AudioTrack(streamType, sampleRate, channelConfig, data.getAudioFormat(), bufSize, mode);
            // The previous track is stopped and released only after the new one has been
            // configured and stored, so audioTrack never holds a released track.
            AudioTrack trackReleaser = audioTrack;
            track.setStereoVolume(leftVolume, rightVolume);
            audioTrack = track;

            if(trackReleaser != null)
            {
                trackReleaser.stop();
                trackReleaser.release();
            }

            audioTrack.play();

            byte bytes[] = data.getData();

            eventQueue.sendAudio(data.getId(), bytes, bytes.length);

            audioTrack.write(bytes, 0, bytes.length);

            // Hands this player to the dispatcher thread, which will call requeueIfNeeded and
            // return it to the idle pool.
            eventQueue.enqueueStop(this);
        }
    }

    /**
     * Reads the queued event under stateLock and then re-checks state under the lock again. If the
     * player is busy, the event is queued again and the player is reset, and onChannelDone will
     * route it back here once idle. If the player is idle, the event is installed and the worker
     * thread is woken.
     */
    public final void stealChannel()
    {
        int newChannelId;
        SoundData sound;
        float newLeftVolume;
        float newRightVolume;
        int newLoopStart;
        int newLoopEnd;
        float newPitch;
        synchronized(stateLock)
        {
            newChannelId = channelHolder.getChannelId();
            // A zero channel id means no event is waiting, so nothing changes.
            if(newChannelId == 0)
            {
                return;
            }
            sound = channelHolder.getSound();
            newLeftVolume = channelHolder.getLeftVolume();
            newRightVolume = channelHolder.getRightVolume();
            newLoopStart = channelHolder.getLoopStart();
            newLoopEnd = channelHolder.getLoopEnd();
            newPitch = channelHolder.getPitch();
        }

        String s1 = "Starting stolen channel "+getChannelId()+" -> "+newChannelId;

        synchronized(stateLock)
        {
            if(state != 1)
            {
                String s3 = "channel "+getChannelId()+" stolen - event queued for channel "+newChannelId;
                channelHolder.enqueueEvent(sound, newChannelId, newLeftVolume, newRightVolume, newLoopStart, newLoopEnd, newPitch);
                if(resetToIdle()) {
                    eventQueue.onChannelDone(this);
                }
            } else
            {
                playbackPosition = 0;
                currentSound = sound;
                channelId = newChannelId;
                loopStart = newLoopStart;
                loopEnd = newLoopEnd;
                leftVolume = newLeftVolume;
                rightVolume = newRightVolume;
                // frameSize records the sound's channel count.
                frameSize = sound.getChannels();
                pitch = newPitch;
                // Clearing the holder makes getPriority return 0, so the dispatcher treats this
                // player as free once it finishes.
                channelHolder.clearEvent();
                state = 5;
                synchronized(waitLock)
                {
                    pendingPlay = true;
                    waitLock.notifyAll();
                }
            }
        }
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
    }

    /**
     * Forwards only the frames played since the last notification, reading the sound as a ring of
     * size k bytes. Example: 4 bytes per frame, k = 1000, playbackPosition 200, head at 240: j =
     * 160 bytes, l = 960, i1 = 960; 960 + 160 > 1000, so 40 bytes are copied from offset 960 and
     * 120 from offset 0.
     */
    @Override
    public void onPeriodicNotification(AudioTrack track)
    {
        int playCount = audioTrack.getPlaybackHeadPosition();
        // An unchanged head position means nothing new was played, so nothing is sent.
        if(playCount != playbackPosition)
        {
            SoundData data = currentSound;
            // The sound can be cleared by resetToIdle on another thread; in that case the
            // notification is dropped.
            if(data == null)
            {
                return;
            }
            
            byte bytes[] = data.getData();
            int i = data.getBytesPerFrame();
            int k = data.getSize();
            int j = (playCount - playbackPosition) * i;
            byte playbackBuffer[] = new byte[j];

            int l = playCount * i;
            int i1 = l % k;
            if(i1 + j > k)
            {
                int j1 = k - i1;
                System.arraycopy(bytes, i1, playbackBuffer, 0, j1);
                System.arraycopy(bytes, 0, playbackBuffer, j1, j - j1);
            } else
            {
                System.arraycopy(bytes, i1 != 0 ? i1 - i : 0, playbackBuffer, 0, j);
            }

            eventQueue.sendAudio(data.getId(), playbackBuffer, j);
            playbackPosition = playCount;
        }
    }

    /**
     * The reset runs under stateLock, but the dispatcher callback runs after the lock is released.
     */
    public final void requeueIfNeeded()
    {
        boolean flag = false;
        synchronized(stateLock)
        {
            flag = resetToIdle();
        }
        if(flag)
        {
            eventQueue.onChannelDone(this);
        }
    }

    /**
     * Nonzero when an event is queued in channelHolder; the dispatcher uses this to choose between
     * starting the event and recycling the player.
     */
    public final int getPriority()
    {
        return channelHolder.getChannelId();
    }

    /**
     * Returns true only if the player was busy. Volumes, the current sound and loopStart (-1) go
     * back to defaults, and the track is stopped but not released, because run releases it when it
     * replaces it.
     */
    private boolean resetToIdle()
    {
        boolean flag;
        if(state != 1)
        {
            leftVolume = 1.0F;
            rightVolume = 1.0F;
            if(audioTrack != null)
            {
                audioTrack.setStereoVolume(1.0F, 1.0F);
                audioTrack.stop();
            }
            currentSound = null;
            state = 1;
            loopStart = -1;
            flag = true;
        } else
        {
            flag = false;
        }
        return flag;
    }

}
