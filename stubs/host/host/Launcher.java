// The start: launches the manifest's launcher activity on Robolectric with the stand-ins and runs an
// engine script (one call a line), printing each line's result and every engine callback.
//   mvn -q test -Dtest=Launcher -Dscript=stubs/host/default.script
// Script lines:
//   activity <method> <args...>   a method of the game activity that the engine calls (JNI), ENGINE_CALLS
//   openrec <method> <args...>    a static method of jp.co.dalrizo.openrec.Openrec (a parameter of an
//                                 Activity/Context type gets the game activity and takes no argument)
//   click <id-name> | type <id-name> <text> | back | idle <ms> | shot <name>   (the host's own steps;
//                                 click/type/back act on the top window, shot writes <build dir>/<name>.png)
//   tap <id-name>                 a press and a lift through the top window at the view's middle
//   press <id-name>               a long press there (held past the long-press timeout)
//   pull <id-name>                a drag down by 100dp from the view's top (a list in it scrolled to its top first)
//   an <id-name> that names no id is a shown view's text (a button made in code); toasts are printed
//   drag <id-name> <fromX> <fromY> <toX> <toY>   a press, moves and a lift through the top window (the
//                                 points in the view's own coordinates)
//   link <url>                    a tap on a link in the top window's WebView
//   push <text>                   a GCM message arrives (its extra "message" is the text)
//   start <class> <key>=<value>...   the engine starts an activity from the game activity (JNI startActivity)
//   result <code> [<file> | <key>=<value>...]   the answer of the outside screen last started for a result
//                                 (the crop app's answer OK crops the picture it was given to its outputX x outputY)
//   space <blocks> | network on|off|wifi|mobile [<type>]   the device's free space and connection (a mobile
//                                 network's type: lte where none is given, edge, gprs and the like)
//   tilt <degrees>                the phone turned from upright (90: its left side up), to the sensor's listeners
//   devices <json>                the device list that the API stand-in serves from now on (its operator's data)
//   file <path>                   a file's size, line count and first lines, an image's size and colours, or an MP4's tracks
//                                 (a * in a path's file name, here and in start's values: the newest file that matches)
// Arguments are split at spaces; "double quotes" keep spaces, \" writes a double quote; pcm:<value>x<count>
// is a byte[] of that many 16-bit samples (little-endian). Lines starting with # are comments.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Edit;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /** The game activity's methods that the engine calls through JNI (the others are the Java side's own;
     * showDialog and showEditTextDialog the engine reaches through Cocos2dxHelper). */
    private static final List<String> ENGINE_CALLS = Arrays.asList("getPushToken", "getScreenDpi",
            "getScreenWidth", "getScreenHeight", "getInternalStoragePath", "getExternalStoragePath",
            "getExternalStorageState", "getDownloadCacheStoragePath", "getPackageFirstInstallTime",
            "getPackageLastUpdateTime", "purchaseProduct", "consumeLastBoughtProduct", "getBillingReceipt",
            "getBillingSignature", "openInGameUrl", "openUrl", "openStorePage", "scheduleLocalNotification",
            "getLocaleCode", "copyToClipBoard", "getDeviceModel", "setKeepAwake", "isNetworkAvailble",
            "reportPurchasement", "reportInGameCurrencyObtain", "reportInGameCurrencyConsume", "reportEvent",
            "mailTo", "unlockAchievement", "showDialog", "showEditTextDialog", "processPendingRunnables");

    /** A screen on Robolectric: its controller and, if started for a result, who waits for it. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Screen caller;
        int requestCode = -1;
        /** the display's side (Configuration.ORIENTATION_*) that its activity has taken */
        int side;
    }

    /** What the web renderer has taken of a WebView: its last load, data, reload count and the page shown. */
    private static class Page {
        String url;
        Object data;
        int reloads;
        String shown;
    }

    private final Deque<Screen> screens = new ArrayDeque<Screen>();
    private Application app;
    private Activity game;
    private BillingService store;
    private int failures;
    private final Map<String, Notification> notifications = new HashMap<String, Notification>();
    private final Map<WebView, Page> pages = new WeakHashMap<WebView, Page>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private int startIds;
    private int toasts;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
    /** the outside screen last started for a result: who waits, its request code and intent */
    private Screen outsideCaller;
    private int outsideRequest;
    private Intent outsideIntent;
    private ClipData clip;

    @Test
    public void run() throws Exception {
        Device.install();
        // the app's log goes to the run's output and to the file that the logcat stand-in prints
        final PrintStream file = ShadowLog.stream;
        ShadowLog.stream = file == null || file == System.out ? System.out : new PrintStream(new OutputStream() {
            public void write(int b) {
                System.out.write(b);
                file.write(b);
            }

            public void write(byte[] b, int off, int len) {
                System.out.write(b, off, len);
                file.write(b, off, len);
            }

            public void flush() {
                System.out.flush();
                file.flush();
            }
        }, true);
        AnalyticsServer.start();
        ApiServer.start();
        S3Server.start();
        YoutubeServer.start();
        NiconicoServer.start();
        System.out.println("started the stand-in servers");
        store = BillingService.install();
        ShadowAlarmManager.setAutoSchedule(true);
        app = RuntimeEnvironment.getApplication();
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
        // the device: free space (the recorder checks it against its limit), external storage mounted (at a
        // fixed place, as a device's /sdcard, so a script can name a file there), the app's install and
        // update times, Wi-Fi
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "sdcard").toAbsolutePath());
        // one clock, as a phone has: the app's clock reads the real date and time, and idle goes on from there
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        space(1000000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.firstInstallTime = System.currentTimeMillis();
        installed.lastUpdateTime = installed.firstInstallTime;
        network("wifi", null);
        // the app's AsyncTasks wait here and run when the launcher settles
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                tasks.add(command);
            }
        });

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launch " + launch.getComponent().getClassName());
        Screen first = new Screen();
        build(first, launch, app.getPackageManager().getActivityInfo(launch.getComponent(), 0));
        screens.push(first);
        game = first.controller.get();
        settleOrFail();

        String script = System.getProperty("script", "stubs/host/default.script");
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                System.out.println("= " + step(split(line)));
            } catch (InvocationTargetException e) {
                failures++;
                System.out.println("! " + e.getCause());
                e.getCause().printStackTrace(System.out);
            } catch (Exception e) {
                failures++;
                System.out.println("! " + e);
            }
            settleOrFail();
        }
        System.out.println("script done: " + failures + " line(s) failed");
        if (failures > 0) {
            throw new AssertionError(failures + " script line(s) failed");
        }
    }

    private Object step(List<String> w) throws Exception {
        String cmd = w.get(0);
        List<String> args = w.subList(Math.min(2, w.size()), w.size());
        if (cmd.equals("activity")) {
            if (!ENGINE_CALLS.contains(w.get(1))) {
                throw new IllegalArgumentException(w.get(1) + " is not a method the engine calls");
            }
            return call(game.getClass(), game, w.get(1), args);
        } else if (cmd.equals("openrec")) {
            return call(Class.forName("jp.co.dalrizo.openrec.Openrec"), null, w.get(1), args);
        } else if (cmd.equals("click")) {
            final View v = find(w.get(1));
            if (!v.isEnabled()) {
                return w.get(1) + " is disabled: the click does nothing";
            } else if (!v.isClickable()) {
                return w.get(1) + " is not clickable: the click does nothing";
            }
            return onViewThread(v, new Callable<Object>() {
                public Object call() {
                    return v.performClick();
                }
            });
        } else if (cmd.equals("tap") || cmd.equals("press") || cmd.equals("pull")) {
            final View v = find(w.get(1));
            final boolean pull = cmd.equals("pull");
            final long hold = cmd.equals("tap") ? 0 : pull ? 50 : ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 50;
            return onViewThread(v, new Callable<Object>() {
                public Object call() {
                    if (pull && v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof AbsListView) {
                        // a person first scrolls the list to its top
                        ((AbsListView) ((ViewGroup) v).getChildAt(0)).setSelection(0);
                        shadowOf(Looper.myLooper()).idle();
                    }
                    int[] at = new int[2];
                    v.getLocationInWindow(at);
                    float x = at[0] + v.getWidth() / 2f;
                    float y = at[1] + (pull ? 1 : v.getHeight() / 2f);
                    float drag = pull ? 100 * v.getResources().getDisplayMetrics().density : 0;
                    long now = SystemClock.uptimeMillis();
                    boolean down = v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    shadowOf(Looper.myLooper()).idleFor(hold, TimeUnit.MILLISECONDS);
                    v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + drag, 0));
                    boolean up = v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + drag, 0));
                    return down || up;
                }
            });
        } else if (cmd.equals("drag")) {
            final View v = find(w.get(1));
            final float[] p = {Float.parseFloat(w.get(2)), Float.parseFloat(w.get(3)), Float.parseFloat(w.get(4)), Float.parseFloat(w.get(5))};
            return onViewThread(v, new Callable<Object>() {
                public Object call() {
                    int[] at = new int[2];
                    v.getLocationInWindow(at);
                    long now = SystemClock.uptimeMillis();
                    boolean taken = false;
                    for (int i = 0; i <= 6; i++) {
                        int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                        float f = Math.min(i, 5) / 5f;
                        taken |= v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, action,
                                at[0] + p[0] + f * (p[2] - p[0]), at[1] + p[1] + f * (p[3] - p[1]), 0));
                    }
                    return taken;
                }
            });
        } else if (cmd.equals("type")) {
            final TextView v = (TextView) find(w.get(1));
            final String text = w.get(2);
            return onViewThread(v, new Callable<Object>() {
                public Object call() {
                    // The whole text is set at once. No key events or keyboard input reach the
                    // view, as typing on a device would send them.
                    v.setText(text);
                    return v.getText();
                }
            });
        } else if (cmd.equals("back")) {
            final View root = topWindow();
            return onViewThread(root, new Callable<Object>() {
                public Object call() {
                    root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    return root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
            });
        } else if (cmd.equals("link")) {
            final WebView web = findWebView(topWindow());
            if (web == null) {
                throw new IllegalArgumentException("no WebView in the top window");
            }
            final String url = w.get(1);
            return onViewThread(web, new Callable<Object>() {
                public Object call() {
                    WebViewClient client = shadowOf(web).getWebViewClient();
                    if (client != null && client.shouldOverrideUrlLoading(web, request(url, false))) {
                        return "the app took the link";
                    }
                    // With no client, or one that lets the link pass, the link loads in this
                    // WebView. A device's WebView with no client hands a tapped link to another
                    // app instead.
                    web.loadUrl(url);
                    return "the link loads in the page";
                }
            });
        } else if (cmd.equals("push")) {
            // as Play services does: the RECEIVE intent goes to the app's listener service
            Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
            message.putExtra("from", app.getString(app.getResources().getIdentifier("gcm_defaultSenderId", "string", app.getPackageName())));
            message.putExtra("message", w.get(1));
            // Play services sends RECEIVE as a broadcast to the app's receiver, which then starts
            // the listener. Here the service is started directly, so no receiver takes part.
            app.startService(message);
            return "message from " + message.getStringExtra("from");
        } else if (cmd.equals("start")) {
            Intent intent = new Intent().setClassName(game, w.get(1));
            for (String kv : args) {
                intent.putExtra(kv.substring(0, kv.indexOf('=')), kv.contains("*") ? newest(kv.substring(kv.indexOf('=') + 1)).getPath() : kv.substring(kv.indexOf('=') + 1));
            }
            game.startActivity(intent);
            return "started " + w.get(1);
        } else if (cmd.equals("result")) {
            return result(Integer.parseInt(w.get(1)), args);
        } else if (cmd.equals("file")) {
            return file(newest(w.get(1)));
        } else if (cmd.equals("space")) {
            space(Long.parseLong(w.get(1)));
            return "free space " + w.get(1) + " blocks";
        } else if (cmd.equals("network")) {
            return network(w.get(1), w.size() > 2 ? w.get(2) : "lte");
        } else if (cmd.equals("tilt")) {
            return tilt(Integer.parseInt(w.get(1)));
        } else if (cmd.equals("devices")) {
            ApiServer.start().deviceList = w.get(1);
            return "the API stand-in serves the device list " + w.get(1);
        } else if (cmd.equals("idle")) {
            ShadowLooper.idleMainLooper(Long.parseLong(w.get(1)), java.util.concurrent.TimeUnit.MILLISECONDS);
            return "idled " + w.get(1) + " ms";
        } else if (cmd.equals("shot")) {
            final View root = topWindow();
            final String name = w.get(1);
            return onViewThread(root, new Callable<Object>() {
                public Object call() throws Exception {
                    return shot(root, name);
                }
            });
        }
        throw new IllegalArgumentException("unknown step " + cmd);
    }

    /** Calls the public method of that name whose parameters the arguments fill, converted to their types. */
    private Object call(Class<?> cls, Object target, String name, List<String> args) throws Exception {
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || (target == null && !Modifier.isStatic(m.getModifiers()))) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            List<Object> values = new ArrayList<Object>();
            int next = 0;
            for (Class<?> t : types) {
                if (t != Object.class && t.isInstance(game)) {
                    values.add(game);
                } else if (next < args.size()) {
                    values.add(convert(args.get(next++), t));
                } else {
                    break;
                }
            }
            if (values.size() == types.length && next == args.size()) {
                Object r = m.invoke(target, values.toArray());
                return m.getReturnType() == void.class ? "(void)" : r;
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name + " with " + args.size() + " argument(s)");
    }

    private static Object convert(String s, Class<?> t) {
        if (t == String.class || t == CharSequence.class) {
            return s.equals("null") ? null : s;
        } else if (t == int.class || t == Integer.class) {
            return Integer.valueOf(s);
        } else if (t == long.class || t == Long.class) {
            return Long.valueOf(s);
        } else if (t == boolean.class || t == Boolean.class) {
            return Boolean.valueOf(s);
        } else if (t == float.class || t == Float.class) {
            return Float.valueOf(s);
        } else if (t == double.class || t == Double.class) {
            return Double.valueOf(s);
        } else if (t == byte[].class && s.startsWith("pcm:")) {
            // pcm:<value>x<count>: that many 16-bit little-endian samples of that value
            short value = Short.parseShort(s.substring(4, s.indexOf('x')));
            byte[] pcm = new byte[2 * Integer.parseInt(s.substring(s.indexOf('x') + 1))];
            for (int i = 0; i < pcm.length; i += 2) {
                pcm[i] = (byte) value;
                pcm[i + 1] = (byte) (value >> 8);
            }
            return pcm;
        }
        throw new IllegalArgumentException("cannot pass \"" + s + "\" as " + t.getName());
    }

    /** The answer of the outside screen that the app started for a result: a file the script names (the
     * picture, copied to the screen's EXTRA_OUTPUT where it has one) or extras, back to the screen that asked. */
    private Object result(int code, List<String> args) throws IOException {
        if (outsideCaller == null) {
            throw new IllegalStateException("no outside screen waits for a result");
        }
        Intent data = args.isEmpty() ? null : new Intent();
        for (String a : args) {
            if (a.indexOf('=') > 0) {
                data.putExtra(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
            } else {
                Object out = outsideIntent.getExtras() == null ? null : outsideIntent.getExtras().get(MediaStore.EXTRA_OUTPUT);
                if (out instanceof Uri) {
                    Files.copy(Paths.get(a), Paths.get(((Uri) out).getPath()), StandardCopyOption.REPLACE_EXISTING);
                    data.setData((Uri) out);
                } else {
                    // the gallery's answer: the picture's content Uri, as its media provider gives it
                    final File picture = new File(a).getAbsoluteFile();
                    Uri uri = Uri.parse("content://media/external/images/media/" + (picture.hashCode() & 0x7fffffff));
                    shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, new Supplier<InputStream>() {
                        public InputStream get() {
                            try {
                                return new FileInputStream(picture);
                            } catch (FileNotFoundException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    });
                    data.setData(uri);
                }
            }
        }
        if (code == Activity.RESULT_OK && outsideIntent.hasExtra("outputX")) {
            crop(outsideIntent);
        }
        Activity to = outsideCaller.controller.get();
        outsideCaller = null;
        shadowOf(to).callOnActivityResult(outsideRequest, code, data);
        return "result " + code + " " + (data == null ? "" : data + " " + data.getExtras() + " ") + "to " + to.getClass().getSimpleName();
    }

    /** The crop app's part: the middle square of the picture it was given (the app asks 1:1), turned as
     * its EXIF orientation says, scaled to outputX x outputY and written to its EXTRA_OUTPUT. */
    private void crop(Intent intent) throws IOException {
        Bitmap in = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(intent.getData()));
        int exif = new ExifInterface(app.getContentResolver().openInputStream(intent.getData()))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int turn = exif == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : exif == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : exif == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (turn != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(turn);
            in = Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), matrix, true);
        }
        int side = Math.min(in.getWidth(), in.getHeight());
        Bitmap square = Bitmap.createBitmap(in, (in.getWidth() - side) / 2, (in.getHeight() - side) / 2, side, side);
        Bitmap out = Bitmap.createScaledBitmap(square, intent.getIntExtra("outputX", side), intent.getIntExtra("outputY", side), true);
        OutputStream file = new FileOutputStream(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try {
            out.compress(Bitmap.CompressFormat.PNG, 100, file);
        } finally {
            file.close();
        }
    }

    /** The file at the path; a * in its name stands for any text, and the newest file there that matches is
     * taken (a recording's files are named by its start time). */
    private static File newest(String path) {
        File f = new File(path);
        File[] there = f.getParentFile() == null ? null : f.getParentFile().listFiles();
        if (!f.getName().contains("*") || there == null) {
            return f;
        }
        File found = f;
        for (File c : there) {
            if (c.getName().matches(f.getName().replace(".", "\\.").replace("*", ".*")) && (found == f || c.lastModified() >= found.lastModified())) {
                found = c;
            }
        }
        return found;
    }

    /**
     * A file's size, line count and first lines, an image's width and height, a binary file's size,
     * or an MP4's tracks read with isoparser (kind, samples, duration, the first sample's time).
     */
    private static String file(File f) throws IOException {
        Bitmap image = BitmapFactory.decodeFile(f.getPath());
        if (image != null) {
            // the colours at the middle of its top and bottom rows show which way up it stands
            return f + ": an image " + image.getWidth() + "x" + image.getHeight() + String.format(", top #%06x, bottom #%06x",
                    image.getPixel(image.getWidth() / 2, 0) & 0xffffff, image.getPixel(image.getWidth() / 2, image.getHeight() - 1) & 0xffffff);
        }
        byte[] head = new byte[8];
        InputStream in = new FileInputStream(f);
        int read = in.read(head);
        in.close();
        if (read == 8 && new String(head, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp")) {
            StringBuilder sb = new StringBuilder(f + ": " + f.length() + " bytes, an MP4");
            for (Track track : MovieCreator.build(f.getPath()).getTracks()) {
                // the first sample's time on the movie's timeline: its edit list's empty edits, less the media time
                double first = 0;
                for (Edit edit : track.getEdits()) {
                    if (edit.getMediaTime() != -1) {
                        first -= edit.getMediaTime() / (double) edit.getTimeScale();
                        break;
                    }
                    first += edit.getSegmentDuration();
                }
                sb.append("\n  ").append(track.getHandler()).append(' ').append(track.getSamples().size()).append(" sample(s) ")
                        .append(track.getDuration() * 1000 / track.getTrackMetaData().getTimescale()).append(" ms, first at ")
                        .append(Math.round(first * 1000)).append(" ms");
                track.close();
            }
            return sb.toString();
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        } catch (MalformedInputException e) {
            return f + ": " + f.length() + " bytes, binary";
        }
        StringBuilder sb = new StringBuilder(f + ": " + f.length() + " bytes, " + lines.size() + " lines");
        for (String line : lines.subList(0, Math.min(5, lines.size()))) {
            sb.append("\n  ").append(line);
        }
        return sb.toString();
    }

    private static void space(long blocks) {
        // Total, free and available blocks all take the same count, so the storage reads as wholly
        // free, unlike a device's.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) blocks, (int) blocks, (int) blocks);
    }

    /** The phone's tilt as its accelerometer reads it, to the enabled listeners: gravity for a phone turned
     * that many degrees from upright (an OrientationEventListener's degrees: 90 with its left side up). */
    private String tilt(int degrees) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        double turned = Math.toRadians(degrees);
        // One event is sent for each tilt line. A device's sensor keeps reporting at the
        // listener's rate.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setTimestamp(SystemClock.elapsedRealtimeNanos())
                .setValues(new float[] {(float) (-SensorManager.GRAVITY_EARTH * Math.sin(turned)), (float) (SensorManager.GRAVITY_EARTH * Math.cos(turned)), 0})
                .build());
        return "tilted to " + degrees + " degrees (" + shadowOf(sensors).getListeners().size() + " listener(s))";
    }

    private String network(String kind, String type) throws ReflectiveOperationException {
        NetworkInfo info = null;
        if (kind.equals("mobile")) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                    TelephonyManager.class.getField("NETWORK_TYPE_" + type.toUpperCase()).getInt(null), true, NetworkInfo.State.CONNECTED);
        } else if (kind.equals("wifi") || kind.equals("on")) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                    0, true, NetworkInfo.State.CONNECTED);
        } else if (!kind.equals("off")) {
            throw new IllegalArgumentException("network on|off|wifi|mobile [<type>]");
        }
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        if (info != null) {
            // the type's name, as a device's NetworkInfo gives it
            org.robolectric.util.ReflectionHelpers.setField(info, "mTypeName", kind.equals("mobile") ? "MOBILE" : "WIFI");
        }
        return info == null ? "no network" : info.getTypeName() + (kind.equals("mobile") ? " " + type.toUpperCase() : "") + " connected";
    }

    /** A throw while the launcher plays the system's part fails the line, and the script goes on. */
    private void settleOrFail() {
        try {
            settle();
        } catch (Exception e) {
            failures++;
            System.out.println("! " + e);
            e.printStackTrace(System.out);
        }
    }

    /** Lets the app's threads run, then plays the system's part: opens the screens the app started, runs
     * the services it started, closes the store's buy screen (unpaid), prints posted notifications and the clipboard,
     * turns the display where the screen shown asks for its other side and hands the turn to it, loads pages and returns finished screens'
     * results to their callers. */
    private void settle() throws Exception {
        for (int round = 0; round < 10; round++) {
            idleThreads();
            boolean changed = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                changed = true;
                open(started);
            }
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                changed = true;
                startService(started);
            }
            for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> i = services.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, ServiceController<? extends Service>> s = i.next();
                if (shadowOf(s.getValue().get()).isStoppedBySelf()) {
                    changed = true;
                    i.remove();
                    s.getValue().destroy();
                    System.out.println("service " + s.getKey() + " stopped");
                }
            }
            if (store.closeBuyScreen(game)) {
                changed = true;
                System.out.println("store: the buy screen was closed (unpaid unless a test paid)");
            }
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification posted : nm.getActiveNotifications()) {
                Notification n = posted.getNotification();
                if (notifications.put(posted.getTag() + "/" + posted.getId(), n) != n) {
                    System.out.println("notification " + posted.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                            + n.extras.getCharSequence(Notification.EXTRA_TEXT) + (n.contentIntent == null ? ""
                            : " (opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName() + ")"));
                }
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            ClipData copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
            if (copied != null && copied != clip) {
                clip = copied;
                System.out.println("clipboard: " + copied.getItemAt(0).getText());
            }
            Screen top = screens.peek();
            if (!top.controller.get().isFinishing() && turn(top.controller.get())) {
                changed = true;
                System.out.println("the display turns to " + (side() == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait"));
            }
            if (!top.controller.get().isFinishing() && top.side != side()) {
                changed = true;
                top.side = side();
                System.out.println(deliver(top.controller));
                idleThreads();
            }
            // Only WebViews in the top window load. One under a dialog, or in a screen behind,
            // waits until its window is on top; a device loads it at once.
            changed |= loadPages(topWindow());
            if (top.controller.get().isFinishing() && screens.size() > 1) {
                changed = true;
                screens.pop();
                Activity done = top.controller.get();
                ShadowActivity shadow = shadowOf(done);
                System.out.println("closed " + done.getClass().getSimpleName() + " (result " + shadow.getResultCode() + ")");
                // The finished screen is destroyed before its caller resumes. A device resumes the
                // caller first and only then stops and destroys the finished one.
                top.controller.pause().stop().destroy();
                if (top.requestCode >= 0) {
                    shadowOf(top.caller.controller.get()).callOnActivityResult(top.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                screens.peek().controller.resume();
            }
            if (!changed) {
                return;
            }
        }
    }

    /** Runs the app's loopers and waiting AsyncTasks until none has work and no app thread is busy
     * (running with the app's code on its stack, as the SDK's API requests and the log uploads do). */
    private void idleThreads() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        String busy;
        do {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l != Looper.getMainLooper() && l.getThread().isAlive()) {
                    try {
                        shadowOf(l).idle();
                    } catch (RuntimeException e) {
                        // a looper that quit meanwhile
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Runnable r; (r = tasks.poll()) != null; ) {
                r.run();
            }
            shadowOf(Looper.getMainLooper()).idle();
            busy = busyThread();
            if (busy == null && tasks.isEmpty()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        System.out.println("(still busy after 10 s: " + busy + ")");
    }

    private static String busyThread() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = t.getKey().getState();
            if (t.getKey() == Thread.currentThread() || (state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED)) {
                continue;
            }
            for (StackTraceElement e : t.getValue()) {
                String c = e.getClassName();
                if (c.startsWith("jp.co.") || c.startsWith("com.zalsaria.") || c.startsWith("unnamed.")) {
                    return t.getKey().getName();
                }
            }
        }
        return null;
    }

    /** The web renderer's part: a WebView's new URL is fetched with its headers and the cookies for it, a
     * redirect offered to its client; loaded data and reloads are shown; back and forward reach the history;
     * a javascript: URL runs in the page. The client is told how each page went. Nothing is drawn. */
    private boolean loadPages(View v) {
        boolean changed = false;
        if (v instanceof WebView) {
            WebView web = (WebView) v;
            ShadowWebView shadow = shadowOf(web);
            WebViewClient client = shadow.getWebViewClient();
            Page page = pages.get(web);
            if (page == null) {
                page = new Page();
                pages.put(web, page);
            }
            String url = shadow.getLastLoadedUrl();
            // A WebView with no client loads nothing here, while a device's WebView loads the URL
            // all the same.
            if (client == null) {
                return false;
            } else if (url != null) {
                changed = true;
                page.url = url;
                // taken: a later loadUrl of the same String (Home's reload button) is a new load
                org.robolectric.util.ReflectionHelpers.setField(shadow, "lastUrl", null);
                page.data = shadow.getLastLoadDataWithBaseURL();
                page.reloads = shadow.getReloadInvocations();
                // The script is only printed and nothing runs it. The page's handlers and any
                // JavaScript interface the app added are never reached, unlike on a device.
                if (url.startsWith("javascript:")) {
                    System.out.println("script in the page " + url);
                } else {
                    load(web, client, page, url, shadow.getLastAdditionalHttpHeaders(), true, null);
                }
            } else if (((ShadowPostingWebView) shadow).postedUrl != null) {
                changed = true;
                ShadowPostingWebView posting = (ShadowPostingWebView) shadow;
                String posted = posting.postedUrl;
                posting.postedUrl = null;
                load(web, client, page, posted, null, true, posting.postedData);
            } else if (shadow.getLastLoadDataWithBaseURL() != page.data) {
                changed = true;
                page.data = shadow.getLastLoadDataWithBaseURL();
                page.shown = web.getUrl() == null ? "about:blank" : web.getUrl();
                System.out.println("page " + page.shown + " (data)");
                client.onPageStarted(web, page.shown, null);
                client.onPageFinished(web, page.shown);
            } else if (shadow.getReloadInvocations() != page.reloads && page.shown != null) {
                changed = true;
                page.reloads = shadow.getReloadInvocations();
                load(web, client, page, page.shown, null, false, null);
            } else if (web.getUrl() != null && !web.getUrl().startsWith("javascript:") && !web.getUrl().equals(page.shown)) {
                // back or forward through the history
                changed = true;
                load(web, client, page, web.getUrl(), null, false, null);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                changed |= loadPages(((ViewGroup) v).getChildAt(i));
            }
        }
        return changed;
    }

    /** Loads the page, posting the body where it is given (a redirect is then followed with GET). */
    private void load(WebView web, WebViewClient client, Page page, String url, Map<String, String> headers, boolean toHistory, byte[] post) {
        page.shown = url;
        client.onPageStarted(web, url, null);
        try {
            if (url.startsWith("file:///android_asset/")) {
                app.getAssets().open(url.substring("file:///android_asset/".length())).close();
            }
            // After 10 redirects the loop stops and the last URL counts as shown without an error.
            // A WebView's Chromium gives up with an error after 20.
            for (int hop = 0; url.startsWith("http") && hop < 10; hop++) {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setInstanceFollowRedirects(false);
                for (Map.Entry<String, String> h : headers == null ? new HashMap<String, String>().entrySet() : headers.entrySet()) {
                    c.setRequestProperty(h.getKey(), h.getValue());
                }
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null) {
                    c.setRequestProperty("Cookie", cookies);
                }
                if (post != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream body = c.getOutputStream();
                    body.write(post);
                    body.close();
                    // From the second hop on, the request is a GET with no body, even after a 307
                    // or 308, where a browser repeats the POST.
                    post = null;
                }
                int code = c.getResponseCode();
                List<String> set = c.getHeaderFields().get("Set-Cookie");
                for (String cookie : set == null ? new ArrayList<String>() : set) {
                    CookieManager.getInstance().setCookie(url, cookie);
                }
                String next = code / 100 == 3 ? c.getHeaderField("Location") : null;
                if (next == null) {
                    if (code >= 400) {
                        throw new IOException("HTTP " + code);
                    }
                    break;
                }
                next = new URL(new URL(url), next).toString();
                System.out.println("page " + url + " redirects to " + next);
                if (client.shouldOverrideUrlLoading(web, request(next, true))) {
                    System.out.println("the app took " + next);
                    return;
                }
                url = next;
            }
            System.out.println("page " + url);
        } catch (IOException e) {
            System.out.println("page " + url + " failed: " + e.getMessage());
            // Every failure reaches the old onReceivedError as ERROR_CONNECT, HTTP 400 and up
            // included. A WebView reports HTTP error statuses through onReceivedHttpError and
            // other failures with their own codes.
            client.onReceivedError(web, WebViewClient.ERROR_CONNECT, String.valueOf(e.getMessage()), url);
        }
        if (toHistory) {
            shadowOf(web).pushEntryToHistory(url);
        }
        page.shown = url;
        client.onPageFinished(web, url);
    }

    private static WebResourceRequest request(final String url, final boolean redirect) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return redirect;
            }

            public boolean hasGesture() {
                return !redirect;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<String, String>();
            }
        };
    }

    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView web = findWebView(((ViewGroup) v).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    private void open(Intent intent) throws Exception {
        PackageManager pm = app.getPackageManager();
        ActivityInfo info = null;
        if (intent.getComponent() == null) {
            ResolveInfo r = pm.resolveActivity(intent, 0);
            info = r == null ? null : r.activityInfo;
        } else {
            try {
                info = pm.getActivityInfo(intent.getComponent(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this device's packages
            }
        }
        Screen caller = screens.peek();
        ShadowActivity.IntentForResult forResult = shadowOf(caller.controller.get()).peekNextStartedActivityForResult();
        int requestCode = -1;
        if (forResult != null && forResult.intent.filterEquals(intent)) {
            shadowOf(caller.controller.get()).getNextStartedActivityForResult();
            requestCode = forResult.requestCode;
        }
        if (info == null || !info.packageName.equals(app.getPackageName())) {
            System.out.println("started (outside the app): " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            if (requestCode >= 0 && "com.android.vending".equals(intent.getPackage())) {
                System.out.println("(the store's buy screen: the store stand-in answers it)");
            } else if (requestCode >= 0) {
                outsideCaller = caller;
                outsideRequest = requestCode;
                outsideIntent = intent;
                System.out.println("(it answers " + caller.controller.get().getClass().getSimpleName() + " with a result line)");
            }
            return;
        }
        Screen screen = new Screen();
        screen.caller = caller;
        screen.requestCode = requestCode;
        System.out.println("open " + info.name + " " + intent.getExtras());
        // The caller is only paused. A device also stops it once an opaque screen covers it, so
        // the caller's onStop never runs here, nor its onRestart and onStart on return.
        screen.caller.controller.pause();
        build(screen, intent, info);
        screens.push(screen);
    }

    /** Creates the screen's activity with the orientation its manifest asks for already in force, as the
     * system does: the display turns first where that names its other side. */
    private static void build(Screen screen, Intent intent, ActivityInfo info) throws Exception {
        screen.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        screen.controller.get().setRequestedOrientation(info.screenOrientation);
        if (turn(screen.controller.get())) {
            System.out.println("the display turns for " + info.name);
        }
        screen.side = side();
        screen.controller.setup();
    }

    /** The display's side: Configuration.ORIENTATION_PORTRAIT (at the start) or ORIENTATION_LANDSCAPE. */
    public static int side() {
        return RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation;
    }

    /** The system's part when an activity asks for an orientation: the display turns only where the request
     * names its other side (landscape and its reverse, sensor and user forms are one side, portrait's the
     * other; unspecified, behind, user and the like keep the side shown). A turn swaps the display's width
     * and height (Robolectric's qualifiers). True when it turned. */
    public static boolean turn(Activity activity) {
        int asked;
        switch (activity.getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                asked = Configuration.ORIENTATION_LANDSCAPE;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                asked = Configuration.ORIENTATION_PORTRAIT;
                break;
            default:
                return false;
        }
        if (asked == side()) {
            return false;
        }
        RuntimeEnvironment.setQualifiers(asked == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
        return true;
    }

    /** A turn reaches the activity shown as on a device: it is recreated, unless it takes the change itself
     * (its manifest's configChanges: onConfigurationChanged) or is translucent (it shows in the orientation
     * of the one behind it). Says what happened. */
    public static String deliver(ActivityController<? extends Activity> screen) throws PackageManager.NameNotFoundException {
        Activity shown = screen.get();
        ActivityInfo info = shown.getPackageManager().getActivityInfo(shown.getComponentName(), 0);
        TypedArray theme = shown.obtainStyledAttributes(info.getThemeResource(), new int[] {android.R.attr.windowIsTranslucent});
        boolean translucent = theme.getBoolean(0, false);
        theme.recycle();
        String name = shown.getClass().getSimpleName();
        if (translucent) {
            return name + " is translucent: it keeps the side of the screen behind it";
        }
        Application app = shown.getApplication();
        screen.configurationChange(new Configuration(app.getResources().getConfiguration()), app.getResources().getDisplayMetrics());
        // every window shown takes the display's new size (a dialog's too), as on a device
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String window : wm.getViewRootNames()) {
            View root = wm.getRootView(window);
            if (root != null && root.getViewRootImpl() != null) {
                ((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callDispatchResized();
            }
        }
        return screen.get() == shown ? name + " takes the turn itself (onConfigurationChanged)" : "recreate " + name;
    }

    private void startService(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo r = app.getPackageManager().resolveService(intent, 0);
            component = r == null ? null : new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name);
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("started (outside the app): " + intent);
            return;
        }
        ServiceController<? extends Service> service = services.get(component.getShortClassName());
        if (service == null) {
            service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
            services.put(component.getShortClassName(), service);
        }
        System.out.println("service " + component.getShortClassName() + " started " + intent.getExtras());
        // The service is called directly and its return value is unread, so START_STICKY and the
        // like change nothing. It goes only when it stops itself, not on stopService. Start ids
        // also run on across all services, where a device counts from 1 for each.
        service.get().onStartCommand(intent, 0, ++startIds);
    }

    /** The top window: the top activity's dialog where it shows one, else the activity's window (or, with
     * none, the last window added that shows). */
    private View topWindow() {
        Activity top = screens.peek().controller.get();
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        String[] names = wm.getViewRootNames();
        View last = null;
        for (int i = names.length - 1; i >= 0; i--) {
            View v = wm.getRootView(names[i]);
            if (v != null && v.isAttachedToWindow() && v.getVisibility() == View.VISIBLE && v.isShown()) {
                Context owner = v.getContext();
                while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                    owner = ((ContextWrapper) owner).getBaseContext();
                }
                if (owner == top && v != top.getWindow().getDecorView()) {
                    return v;
                }
                last = last == null ? v : last;
            }
        }
        if (top.getWindow().getDecorView().isShown()) {
            return top.getWindow().getDecorView();
        } else if (last == null) {
            throw new IllegalStateException("no window shows");
        }
        return last;
    }

    private View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        View v = id == 0 ? withText(topWindow(), idName) : topWindow().findViewById(id);
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " in the top window");
        }
        return v;
    }

    /** The shown view whose text is that (a button made in code has no id-name: a person taps its word). */
    private static View withText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the action on the thread that owns the view's window (a dialog may belong to another looper thread). */
    private static Object onViewThread(View v, final Callable<Object> action) throws Exception {
        Looper looper = v.getHandler() == null ? Looper.getMainLooper() : v.getHandler().getLooper();
        if (looper == Looper.myLooper()) {
            return action.call();
        }
        final Object[] result = new Object[2];
        new Handler(looper).post(new Runnable() {
            public void run() {
                try {
                    result[0] = action.call();
                } catch (Exception e) {
                    result[1] = e;
                }
            }
        });
        shadowOf(looper).idle();
        if (result[1] != null) {
            throw (Exception) result[1];
        }
        return result[0];
    }

    private static String shot(View root, String name) throws Exception {
        // the next frame first: its due callbacks run and the window is laid out anew, as a screen shows it
        shadowOf(Looper.myLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("build.dir", "target"), name + ".png");
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file.getPath() + " (" + root.getWidth() + "x" + root.getHeight() + ")";
    }

    private static List<String> split(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder cur = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                if (cur == null) {
                    cur = new StringBuilder();
                }
                cur.append('"');
                i++;
            } else if (c == '"') {
                quoted = !quoted;
                if (cur == null) {
                    cur = new StringBuilder();
                }
            } else if (c == ' ' && !quoted) {
                if (cur != null) {
                    words.add(cur.toString());
                }
                cur = null;
            } else {
                if (cur == null) {
                    cur = new StringBuilder();
                }
                cur.append(c);
            }
        }
        if (cur != null) {
            words.add(cur.toString());
        }
        return words;
    }
}
