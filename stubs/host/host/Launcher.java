// The start: launches the manifest's launcher activity on Robolectric with the stand-ins and runs an
// engine script (one call a line), printing each line's result and every engine callback.
//   mvn -q test -Dtest=Launcher -Dscript=stubs/host/default.script
// Script lines:
//   activity <method> <args...>   a public method of the game activity, as the engine calls it (JNI)
//   openrec <method> <args...>    a static method of jp.co.dalrizo.openrec.Openrec (a parameter of an
//                                 Activity/Context type gets the game activity and takes no argument)
//   click <id-name> | type <id-name> <text> | back | idle <ms> | shot <name>   (the host's own steps;
//                                 click/type/back act on the top window, shot writes <build dir>/<name>.png)
// Arguments are split at spaces; "double quotes" keep spaces. Lines starting with # are comments.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /** A screen on Robolectric: its controller and, if started for a result, who waits for it. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Screen caller;
        int requestCode = -1;
    }

    private final Deque<Screen> screens = new ArrayDeque<Screen>();
    private Application app;
    private Activity game;
    private BillingService store;
    private int failures;
    private int notifications;
    private final Map<WebView, String> pages = new WeakHashMap<WebView, String>();

    @Test
    public void run() throws Exception {
        Device.install();
        ShadowLog.stream = System.out;
        AnalyticsServer.start();
        ApiServer.start();
        S3Server.start();
        YoutubeServer.start();
        NiconicoServer.start();
        System.out.println("started the stand-in servers");
        // the device's free space, which the recorder checks against its limit
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        store = BillingService.install();
        ShadowAlarmManager.setAutoSchedule(true);
        app = RuntimeEnvironment.getApplication();
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launch " + launch.getComponent().getClassName());
        Screen first = new Screen();
        first.controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        screens.push(first);
        game = first.controller.get();
        settle();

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
            settle();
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
            return call(game.getClass(), game, w.get(1), args);
        } else if (cmd.equals("openrec")) {
            return call(Class.forName("jp.co.dalrizo.openrec.Openrec"), null, w.get(1), args);
        } else if (cmd.equals("click")) {
            final View v = find(w.get(1));
            return onViewThread(v, new Callable<Object>() {
                public Object call() {
                    return v.performClick();
                }
            });
        } else if (cmd.equals("type")) {
            final TextView v = (TextView) find(w.get(1));
            final String text = w.get(2);
            return onViewThread(v, new Callable<Object>() {
                public Object call() {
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
        }
        throw new IllegalArgumentException("cannot pass \"" + s + "\" as " + t.getName());
    }

    /** Lets the app's threads run, then plays the system's part: opens the screens the app started,
     * closes the store's buy screen (unpaid), and returns finished screens' results to their callers. */
    private void settle() throws Exception {
        for (int round = 0; round < 5; round++) {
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
            boolean changed = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                changed = true;
                open(started);
            }
            if (store.closeBuyScreen(game)) {
                changed = true;
                System.out.println("store: the buy screen was closed (unpaid unless a test paid)");
            }
            List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            for (Notification n : posted.subList(Math.min(notifications, posted.size()), posted.size())) {
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            notifications = posted.size();
            changed |= loadPages(topWindow());
            Screen top = screens.peek();
            if (top != null && top.controller.get().isFinishing() && screens.size() > 1) {
                changed = true;
                screens.pop();
                Activity done = top.controller.get();
                ShadowActivity shadow = shadowOf(done);
                System.out.println("closed " + done.getClass().getSimpleName() + " (result " + shadow.getResultCode() + ")");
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

    /** The web renderer's part: a WebView's new URL is fetched with its headers and its client told how it went. */
    private boolean loadPages(View v) {
        boolean changed = false;
        if (v instanceof WebView) {
            WebView web = (WebView) v;
            String url = shadowOf(web).getLastLoadedUrl();
            WebViewClient client = shadowOf(web).getWebViewClient();
            if (url != null && client != null && !url.equals(pages.put(web, url))) {
                changed = true;
                client.onPageStarted(web, url, null);
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
                    for (Map.Entry<String, String> h : headers == null ? new HashMap<String, String>().entrySet() : headers.entrySet()) {
                        c.setRequestProperty(h.getKey(), h.getValue());
                    }
                    if (c.getResponseCode() >= 400) {
                        throw new IOException("HTTP " + c.getResponseCode());
                    }
                    System.out.println("page " + url);
                } catch (IOException e) {
                    System.out.println("page " + url + " failed: " + e.getMessage());
                    client.onReceivedError(web, WebViewClient.ERROR_CONNECT, String.valueOf(e.getMessage()), url);
                }
                client.onPageFinished(web, url);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                changed |= loadPages(((ViewGroup) v).getChildAt(i));
            }
        }
        return changed;
    }

    private void open(Intent intent) throws Exception {
        ActivityInfo info = intent.getComponent() == null ? null : app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        if (info == null || !info.packageName.equals(app.getPackageName())) {
            System.out.println("started (outside the app): " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            return;
        }
        Screen screen = new Screen();
        screen.caller = screens.peek();
        ShadowActivity.IntentForResult forResult = shadowOf(screen.caller.controller.get()).getNextStartedActivityForResult();
        if (forResult != null && forResult.intent.filterEquals(intent)) {
            screen.requestCode = forResult.requestCode;
        }
        System.out.println("open " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
        screen.caller.controller.pause();
        screen.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screens.push(screen);
    }

    /** The top window: the last root view added that is showing (a dialog over its activity, or an activity). */
    private static View topWindow() {
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        String[] names = wm.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View v = wm.getRootView(names[i]);
            if (v != null && v.isAttachedToWindow() && v.getVisibility() == View.VISIBLE && v.isShown()) {
                return v;
            }
        }
        throw new IllegalStateException("no window shows");
    }

    private View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        View v = id == 0 ? null : topWindow().findViewById(id);
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " in the top window");
        }
        return v;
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
        for (char c : line.toCharArray()) {
            if (c == '"') {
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
