package jp.co.dalrizo.openrec.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import jp.co.dalrizo.openrec.Openrec;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.network.task.OpenrecApiTask;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.util.DataSource;

import host.ApiServer;
import host.Engine;
import host.Launcher;

/**
 * The host side of the screen tests: the screens' AsyncTasks wait in a queue and run in order
 * when the test idles; started activities are built from the intents the screens started.
 */
public final class Screens {
    /**
     * Tasks that the AsyncTasks hand to their executor. It accepts adds from any thread while
     * idle() drains it on the test thread.
     */
    private static final Queue<Runnable> TASKS = new ConcurrentLinkedQueue<Runnable>();

    /**
     * Each test starts with an empty task queue, no recorded engine calls, no SDK user and an
     * emptied server. The executor is swapped before any screen can start a task.
     */
    static ApiServer setUp() throws IOException {
        TASKS.clear();
        // From here on no AsyncTask work runs by itself. It waits in TASKS until idle().
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                TASKS.add(command);
            }
        });
        // Cleared so that a test sees only the engine calls made during that test.
        Engine.calls.clear();
        // the SDK's user is a process-wide singleton: each test registers anew with the reset server
        try {
            Field user = LoginUserInfo.class.getDeclaredField("instance");
            // The field is static, so the object passed to set() is null. A renamed field fails
            // the test with an AssertionError.
            user.setAccessible(true);
            user.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // start() hands back the server that is already running if it holds the port, so reset()
        // is what clears users, movies and requests left by earlier tests.
        ApiServer server = ApiServer.start();
        server.reset();
        return server;
    }

    /** The game's activity with the SDK set going, as the engine does at start. */
    static Activity game() {
        Activity game = Robolectric.setupActivity(Activity.class);
        Openrec.init(game, "dev", "private-dev", "s3-access", "s3-secret", ApiServer.HOST, false);
        Openrec.setNickname("player");
        Openrec.setPlayerId("p1");
        Openrec.setLevel(3);
        // Lets the work that init and the setters queued, such as the user's registration, finish
        // before the test uses the SDK.
        idle();
        return game;
    }

    /**
     * Runs the waiting tasks and the main looper until both are empty and no request of the SDK's
     * API thread (OpenrecApiTask, a thread of its own) is under way.
     */
    static void idle() {
        // Repeats because each stage can feed another. A task can post to the main looper, a
        // looper message can start a new task, and the API thread's result comes back through the
        // looper. That is why the looper is idled again after the wait.
        do {
            for (Runnable r; (r = TASKS.poll()) != null; ) {
                r.run();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Polls every 10 ms until no API thread is alive.
            while (apiThreadRunning()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (!TASKS.isEmpty());
    }

    private static boolean apiThreadRunning() {
        // Matching on the class-name prefix also catches nested and anonymous subclasses, such as
        // OpenrecApiTask$1. Only live threads are listed.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(OpenrecApiTask.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Builds, shows and idles the activity that {@code from} started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // This takes the intent off the list, so the next call sees the activity started after it.
        // If nothing was started, getComponent() fails on null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Launcher.turn is asked only about an activity that is not already finishing.
        if (!controller.get().isFinishing() && Launcher.turn(controller.get())) {
            // the display turns where it asks for the other side, as the launcher does
            Launcher.deliver(controller);
        }
        idle();
        return controller.get();
    }

    /** Hands a finished child's result back to the activity that started it. */
    static void returnResult(Activity parent, Activity child) {
        // The child's own intent stands in for the request. The parent gets the result code and
        // data that the child set. The idle runs whatever the parent starts on receiving them.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    /** What the WebView would show: the page at its last URL, fetched with its headers. */
    static String page(WebView view) throws IOException {
        // The shadow WebView loads nothing, so the page is fetched for real. getInputStream throws
        // for a 4xx or 5xx answer, so such a page fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
        Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders();
        // This is null when the last load carried no extra headers.
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        return read(c);
    }

    /** What the WebView would show after its postUrl: its body posted as a form, as the renderer does. */
    static String posted(WebView view) throws IOException {
        Object shadow = Shadow.extract(view);
        // The posted URL and body are read from the shadow's fields by name.
        HttpURLConnection c = (HttpURLConnection) new URL((String) ReflectionHelpers.getField(shadow, "postedUrl")).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Writing to the output stream of a connection with doOutput set sends a POST.
        c.getOutputStream().write((byte[]) ReflectionHelpers.getField(shadow, "postedData"));
        return read(c);
    }

    private static String read(HttpURLConnection c) throws IOException {
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read() gives -1 at the end of the stream. The body is decoded as UTF-8 whatever charset
        // the page declares.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * A game recording as the recorder leaves it: the MP4 under the session's prefs, written by
     * the device's muxer (a 320x180 video track, a frame each half second and a key frame each
     * second, and a second of 16-bit PCM per second; each sample's first byte is its time in tenths
     * of a second).
     */
    static String recording(Context context, int seconds) throws IOException {
        // The file name and the stored start time share this one timestamp string.
        String timestamp = "20240101_120000";
        String path = new File(context.getExternalFilesDir(null), timestamp + ".mp4").getPath();
        writeMovie(path, seconds);
        // commit(), unlike apply(), writes the prefs before returning, so the screens read the
        // path at once.
        context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE).edit()
                .putString("openrec_record_path", path).putString("openrec_record_start_time", timestamp).commit();
        return path;
    }

    /** An MP4 of the given length, as the device's muxer writes it from the encoders' output. */
    public static void writeMovie(String path, int seconds) throws IOException {
        MediaMuxer muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Tracks must be added before start(). Their indices are passed to writeSampleData.
        int video = muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 320, 180));
        int audio = muxer.addTrack(MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1));
        muxer.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Each audio sample is 1600 frames of 16-bit mono, which is 3200 bytes, or 0.1 s at 16000
        // Hz. It is stamped i × 100000 µs, so 2 seconds give 20 samples at 0.0 s to 1.9 s. The
        // first byte (byte) i wraps after 127, that is, past 12.7 s.
        for (int i = 0; i < seconds * 10; i++) {
            info.set(0, 1600 * 2, i * 100000L, 0);
            muxer.writeSampleData(audio, ByteBuffer.allocate(1600 * 2).put(0, (byte) i), info);
        }
        // i steps by 5 tenths, so there is a frame every 0.5 s of 320 × 180 × 3 = 172800 bytes.
        // Only i % 10 == 0 is a key frame, so with 2 seconds the frames sit at 0, 0.5, 1.0 and 1.5
        // s, and the keys at 0 and 1.0 s.
        for (int i = 0; i < seconds * 10; i += 5) {
            info.set(0, 320 * 180 * 3, i * 100000L, i % 10 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(video, ByteBuffer.allocate(320 * 180 * 3).put(0, (byte) i), info);
        }
        // stop() finishes the file and must come before release().
        muxer.stop();
        muxer.release();
    }

    /**
     * The player behind a VideoView (Robolectric's VideoView has none): a MediaPlayer prepared on
     * the view's source is handed to the view's prepared listener, and the seek the view asked
     * for is carried out.
     */
    static MediaPlayer prepare(VideoView view, int durationMs) throws IOException {
        // A width of 0 skips the video-size callback.
        return prepare(view, durationMs, 0, 0);
    }

    /** The same for a player that then reports its video's size. */
    static MediaPlayer prepare(VideoView view, int durationMs, int width, int height) throws IOException {
        ShadowVideoView shadow = shadowOf(view);
        // The view was given either a path or a URI. The path wins if both are set.
        String source = shadow.getVideoPath() != null ? shadow.getVideoPath() : shadow.getVideoURIString();
        // Registers the duration for this source so that the shadow player prepares with it. The 0
        // is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(source);
        player.prepare();
        // The shadow view keeps its own duration and does not take it from the player, so both are
        // set.
        shadow.setDuration(durationMs);
        // The shadow view never prepares anything itself, so its prepared listener is called by
        // hand with the prepared player.
        shadow.getOnPreparedListener().onPrepared(player);
        try {
            Field sizeListener = MediaPlayer.class.getDeclaredField("mOnVideoSizeChangedListener");
            sizeListener.setAccessible(true);
            // The size is reported only when a width was given and the prepared callback
            // registered a size listener on the player.
            if (width > 0 && sizeListener.get(player) != null) {
                ((MediaPlayer.OnVideoSizeChangedListener) sizeListener.get(player)).onVideoSizeChanged(player, width, height);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Carries out the seek the view recorded before the player existed, for example a position
        // restored earlier.
        player.seekTo(view.getCurrentPosition());
        idle();
        return player;
    }
}
