/*
 * Runs a worker thread that serves sound requests from a bounded queue of at most five messages,
 * guarded by one lock with wait and notifyAll on both sides. Callers enqueue load (kind 1) or
 * buffer (kind 2) messages; the worker loads the sample or forwards the data and posts a matching
 * SoundEvent back to the pool. quit replaces pending work with a stop message (kind -2) and blocks
 * until the worker has taken it.
 */
package unnamed;

import java.util.Vector;

import jp.co.dalrizo.openrec.SoundPool;

public final class MessageDispatcher implements Runnable {
    private Object lock;
    private Vector queue;
    private boolean running;
    private SoundPool soundPool;

    public MessageDispatcher(SoundPool soundPool) {
        this.lock = new Object();
        this.soundPool = soundPool;
        this.queue = new Vector(5);
        Thread thread = new Thread(this, "SoundPoolThread");
        thread.start();
        this.running = true;
    }

    public final void quit() {
        synchronized (lock) {
            if (!this.running) {
                return;
            }

            this.running = false;
            this.queue.clear();
            this.queue.add(new AudioMessage(-2, 0));
            this.lock.notifyAll();

            try {
                // Woken by the notifyAll in take when the worker removes the stop message.
                this.lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    public final void enqueue(AudioMessage message) {
        synchronized (lock) {
            // Blocks the caller while five messages are waiting; once quit has run, the message is
            // dropped instead of queued.
            while (this.queue.size() >= 5) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (!this.running) {
                return;
            }

            this.queue.add(message);
            this.lock.notifyAll();
        }

    }

    @Override
    public final void run() {
        while (true) {
            AudioMessage message = this.take();
            String logMsg = "Got message m=" + message.what + ", mData=" + message.arg1;
            int sampleId;
            SoundData sample;
            int hz;
            switch (message.what) {
                case 1:
                    sampleId = message.arg1;
                    sample = this.soundPool.getSample(sampleId);
                    hz = -1;
                    if (sample != null) {
                        // The event carries load's result, 0 on success or -1 on failure, and -1
                        // when the id has no sample.
                        hz = sample.load();
                    }

                    this.soundPool.postEvent(new SoundEvent(1, sampleId, hz));
                    continue;
                case 2:
                    sampleId = message.arg1;
                    byte[] data = message.data;
                    hz = message.arg2;
                    this.soundPool.postEvent(new SoundEvent(2, sampleId, hz, data));
                    continue;
                case -2:
                    return;
                default:
                    String unrecognized = "run: Unrecognized message " + message.what;
            }
        }
    }

    public final void queueBuffer(int streamId, int sampleID) {
        // Builds a kind-2 message with sampleID as arg1, arg2 of -1 and no payload.
        enqueue(new AudioMessage(2, sampleID));
    }

    public final void playSound(int streamId) {
        // run treats arg1 of a kind-1 message as a sample id.
        this.enqueue(new AudioMessage(1, streamId));
    }

    private AudioMessage take() {
        synchronized (lock) {
            while (this.queue.size() == 0) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            AudioMessage tmpMsg = (AudioMessage) this.queue.get(0);
            this.queue.remove(0);
            this.lock.notifyAll();
            return tmpMsg;
        }
    }
}
