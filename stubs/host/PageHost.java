// Stand-in for the phone, the web page and the user (none of them is here): starts MainActivity
// from its launcher intent under Robolectric and plays a page script, one action per line, printing
// what a person would see. Run as `mvn -q test-compile exec:java -Dpage=<script>`; the tests drive
// the same class.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageHost {
    /**
     * Every camera surface gets this fixed 480x640 size, whatever the screen; a phone reports its
     * own surface size.
     */
    private static final int SURFACE_WIDTH = 480;
    private static final int SURFACE_HEIGHT = 640;

    /** Each line printed, in order. */
    public final List<String> out = new ArrayList<>();
    /** The JSON text of each BackMessage the app sent to the page. */
    public final List<String> messages = new ArrayList<>();

    private final Deque<Screen> screens = new ArrayDeque<>();
    private Application app;
    private int toastsSeen;
    private int dialogsSeen;

    /** One screen on the stack, with the request its caller made. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final int requestCode;
        String tips = "";

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.requestCode = requestCode;
        }
    }

    @Test
    public void play() throws IOException {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")), StandardCharsets.UTF_8)) {
            run(line);
        }
    }

    /** The phone starts the app as its launcher does. */
    public void start() {
        app = RuntimeEnvironment.getApplication();
        ShadowPageWebView.loaded.clear();
        ShadowCameraDevice.install();
        // AsyncTask work runs at once on the calling thread, not on Android's background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // All requested permissions are granted up front with no prompt; a phone asks the user for
        // dangerous ones at run time.
        grantManifestPermissions();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch, -1);
        settle();
    }

    /** Runs one line of a page script. */
    public void run(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (screens.isEmpty()) {
            // With no screen left, later lines are only printed; a phone would show the launcher
            // instead.
            print("(the app is closed) " + line);
            return;
        }
        if (line.startsWith("{")) {
            print("page calls Android.callCapture(" + (line.length() > 200
                    ? line.substring(0, 100) + "...(" + line.length() + " characters)" : line) + ")");
            callCapture(line);
        } else {
            String[] words = line.split("\\s+");
            switch (words[0]) {
                case "scene":
                    ShadowCameraDevice.scene = readPicture(line.substring(words[0].length()).trim());
                    break;
                case "frames":
                    // Preview frames arrive only when a script asks for them, one per count; a
                    // real camera keeps calling back with frames while it previews.
                    for (int i = Integer.parseInt(words[1]); i > 0 && !screens.isEmpty(); i--) {
                        frame();
                    }
                    break;
                case "click":
                    click(words[1]);
                    break;
                case "back":
                    back();
                    break;
                case "gps":
                    // The location service broadcasts android.location.PROVIDERS_CHANGED itself.
                    shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, "on".equals(words[1]));
                    break;
                case "location":
                    location(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Float.parseFloat(words[3]));
                    break;
                case "wait":
                    // Waiting moves the main looper's clock forward at once instead of taking real
                    // time.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(words[1]) * 1000)));
                    break;
                default:
                    throw new IllegalArgumentException("unknown action: " + line);
            }
        }
        settle();
    }

    public Activity top() {
        return screens.isEmpty() ? null : screens.peek().activity;
    }

    private void callCapture(String json) {
        // The bridge method is invoked directly on the main thread; a WebView calls JavaScript
        // interface methods on a background thread of its own.
        Object bridge = shadowOf(findView(screens.getLast().activity.getWindow().getDecorView(), WebView.class))
                .getJavascriptInterface("Android");
        try {
            Method method = bridge.getClass().getMethod("callCapture", String.class);
            method.setAccessible(true);
            method.invoke(bridge, json);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void frame() {
        Screen top = screens.peek();
        if (findView(top.activity.getWindow().getDecorView(), SurfaceView.class) == null
                || ShadowCameraDevice.current == null || !shadowOf(ShadowCameraDevice.current).isPreviewing()) {
            print("(no camera preview on " + name(top.activity) + ")");
            return;
        }
        if (ShadowCameraDevice.scene == null) {
            throw new IllegalStateException("frames before any scene");
        }
        shadowOf(ShadowCameraDevice.current).invokePreviewCallback(ShadowCameraDevice.previewFrame());
        settle();
    }

    private void click(String idName) {
        Activity activity = top();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null || !view.isShown() || !view.isEnabled()) {
            print("(" + idName + " is not shown or not enabled on " + name(activity) + ")");
            return;
        }
        print("tap " + idName);
        view.performClick();
    }

    private void back() {
        Activity activity = top();
        print("back key");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void location(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
    }

    /** Lets the app run until nothing more happens, opening and closing screens as a phone does. */
    private void settle() {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            report();
            changed = false;
            Screen top = screens.peek();
            if (top == null) {
                return;
            }
            if (top.activity.isFinishing()) {
                close(top);
                changed = true;
                continue;
            }
            ShadowActivity.IntentForResult started = shadowOf(top.activity).getNextStartedActivityForResult();
            if (started != null) {
                // An implicit intent is only printed and never started, so the app gets no result
                // from it; a phone would open the matching app.
                if (started.intent.getComponent() == null) {
                    print("opens " + started.intent.getAction() + " (outside the app)");
                } else {
                    // The screen below is paused but never stopped, unlike Android, which stops an
                    // activity once another covers it.
                    top.controller.pause();
                    open(started.intent, started.requestCode);
                }
                changed = true;
            }
        }
    }

    private void open(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Screen screen = new Screen(Robolectric.buildActivity(type, intent), requestCode);
        screens.push(screen);
        print("screen opened: " + name(screen.activity));
        screen.controller.setup();
        ShadowSurfaceView.FakeSurfaceHolder holder = surfaceHolder(screen.activity);
        if (holder != null && !screen.activity.isFinishing()) {
            // Surface callbacks fire synchronously right after setup, with the fixed size; on a
            // phone they come once the window is laid out.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, SURFACE_WIDTH, SURFACE_HEIGHT);
        }
    }

    private void close(Screen screen) {
        screens.pop();
        // Here the closing screen is stopped and destroyed before the one below gets its result
        // and resumes; on a phone the screen below resumes first, and the closing one is stopped
        // and destroyed afterwards.
        screen.controller.pause();
        ShadowSurfaceView.FakeSurfaceHolder holder = surfaceHolder(screen.activity);
        if (holder != null) {
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
        }
        screen.controller.stop().destroy();
        ShadowActivity shadow = shadowOf(screen.activity);
        int code = shadow.getResultCode();
        print("screen closed: " + name(screen.activity) + " with "
                + (code == Activity.RESULT_OK ? "RESULT_OK" : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : code)
                + (shadow.getResultIntent() != null && shadow.getResultIntent().getExtras() != null
                ? " " + shadow.getResultIntent().getExtras() : ""));
        Screen below = screens.peek();
        if (below != null) {
            shadowOf(below.activity).callOnActivityResult(screen.requestCode, code, shadow.getResultIntent());
            below.controller.resume();
        }
    }

    /** Prints what appeared since the last look: messages to the page, toasts, dialogs, tips. */
    private void report() {
        List<String> loaded = ShadowPageWebView.loaded;
        while (!loaded.isEmpty()) {
            String url = loaded.remove(0);
            if (url.startsWith("javascript:BackMessage(")) {
                String json = jsString(url.substring("javascript:BackMessage(".length(), url.length() - 1));
                messages.add(json);
                print("BackMessage " + shorten(json));
            } else {
                print("page loads " + url);
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            print("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            if (dialogs.get(dialogsSeen) instanceof AlertDialog) {
                ShadowAlertDialog dialog = Shadow.extract(dialogs.get(dialogsSeen));
                print("dialog: " + dialog.getTitle() + " / " + dialog.getMessage());
            }
        }
        Screen top = screens.peek();
        if (top != null) {
            int id = top.activity.getResources().getIdentifier("tips_view", "id", top.activity.getPackageName());
            View tips = id == 0 ? null : top.activity.findViewById(id);
            if (tips instanceof TextView && !((TextView) tips).getText().toString().equals(String.valueOf(top.tips))) {
                top.tips = ((TextView) tips).getText().toString();
                print("tips: " + top.tips);
            }
        }
    }

    /** The page's view of a JavaScript string literal: its text with the escapes undone. */
    static String jsString(String literal) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i < literal.length() - 1; i++) {
            char c = literal.charAt(i);
            if (c == '\\') {
                c = literal.charAt(++i);
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'u':
                        c = (char) Integer.parseInt(literal.substring(i + 1, i + 5), 16);
                        i += 4;
                        break;
                    default:
                        break;
                }
            }
            text.append(c);
        }
        return text.toString();
    }

    private static String shorten(String json) {
        try {
            JSONObject message = new JSONObject(json);
            for (java.util.Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String value = message.optString(key);
                if (value.length() > 60) {
                    message.put(key, value.substring(0, 40) + "...(" + value.length() + " characters)");
                }
            }
            return message.toString();
        } catch (Exception e) {
            return json;
        }
    }

    private void grantManifestPermissions() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    private static android.graphics.Bitmap readPicture(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + path, e);
        }
    }

    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The holder of the screen's camera surface, or null when it has none. */
    private static ShadowSurfaceView.FakeSurfaceHolder surfaceHolder(Activity activity) {
        SurfaceView surfaceView = findView(activity.getWindow().getDecorView(), SurfaceView.class);
        return surfaceView == null ? null : ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
    }

    private static String name(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    private void print(String line) {
        out.add(line);
        System.out.println(line);
    }
}
