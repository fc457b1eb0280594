/*
 * Coordinates a pool of AudioTrackPlayers from one dispatcher thread and forwards played audio to
 * a MessageDispatcher. Players enqueue themselves in pending when a write finishes, and go into
 * finished when they are done but still have a queued event. Under queueLock, run waits for a
 * notify, then drains pending through requeueIfNeeded and finished through stealChannel. Once
 * released is seen, both lists are cleared and waiters are woken; after that, later enqueues are
 * ignored.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ChannelDispatcher implements Runnable
{

    public static final String TAG = SoundData.class.getSimpleName(); 
    /**
     * Player order for recycling; moveToFront puts a newly freed player without a queued event at
     * index 0.
     */
    private List channels = new ArrayList();
    private List pending = new ArrayList();
    private List finished = new ArrayList();
    private MessageDispatcher mixer;
    private Object queueLock = new Object();
    private Object playLock = new Object();
    /**
     * Returned to players as the AudioTrack stream type.
     */
    private int count;
    private boolean released;

    public ChannelDispatcher(MessageDispatcher mixer)
    {
        this.mixer = mixer;
    }

    public final int getCount()
    {
        return count;
    }

    /**
     * A player with a queued event goes to finished, so the dispatcher thread starts that event.
     * Otherwise it is moved to the front of channels. When called from run, queueLock is already
     * held by the same thread; Java monitors are reentrant, so this does not block.
     */
    public final void onChannelDone(AudioTrackPlayer player)
    {
        String s = (new StringBuilder("done_l(")).append(player.getChannelId()).append(")").toString();
        if(player.getPriority() != 0)
        {
            synchronized(queueLock)
            {
                if(!released)
                {
                    finished.add(player);
                    queueLock.notifyAll();
                }
            }
            return;
        } else
        {
            moveToFront(player);
            return;
        }
    }

    final void sendAudio(int channelId, byte bytes[], int length)
    {
        // Wraps the bytes as message type 2 tagged with the channel id and posts it to the mixer.
        mixer.post(new AudioMessage(2, channelId, length, bytes));
    }

    private void moveToFront(AudioTrackPlayer player)
    {
        int playerCount = channels.size();

        // Only the first match is moved; a player that is not in the list leaves the order
        // unchanged.
        for(int i = 0; i < playerCount; i++)
        {
            if((AudioTrackPlayer)channels.get(i) == player)
            {
                channels.remove(i);
                channels.add(0, player);
                break;
            }
        }
    }

    public final void enqueueStop(AudioTrackPlayer audioplayer)
    {
        synchronized(queueLock)
        {
            if(!released)
            {
                pending.add(audioplayer);
                queueLock.notifyAll();
            }
        }
    }

    @Override
    public final void run()
    {
        synchronized(queueLock)
        {
            // Each pass sleeps until notified, so work enqueued before the first wait is processed
            // only after a later notify. Interrupts just start another pass.
            while(!released) {
                try
                {
                    queueLock.wait();
                }
                catch(InterruptedException e) { }
                if(released) {
                    break;
                }
                // pending is drained before finished, so players reset in this pass that still
                // hold an event are started in the same pass.
                while(!pending.isEmpty())
                {
                    AudioTrackPlayer audioplayer = (AudioTrackPlayer)pending.remove(0);
                    synchronized(queueLock)
                    {
                        if(audioplayer != null)
                        {
                            synchronized(playLock)
                            {
                                audioplayer.requeueIfNeeded();
                            }
                        }
                    }
                    if(released) {
                        break;
                    }
                }
                while(!finished.isEmpty())
                {
                    AudioTrackPlayer audioplayer1 = (AudioTrackPlayer)finished.remove(0);
                    synchronized(queueLock)
                    {
                        if(audioplayer1 != null)
                        {
                            synchronized(playLock)
                            {
                                audioplayer1.stealChannel();
                            }
                        }
                    }
                    if(released) {
                        break;
                    }
                }
            }
            // Discards queued players on release and wakes anyone waiting on queueLock.
            pending.clear();
            finished.clear();
            queueLock.notifyAll();
        }
    }

}
