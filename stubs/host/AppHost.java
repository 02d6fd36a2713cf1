/*
 * Stand-in for the Android system's part in a run of the app, on Robolectric (the host here):
 * it gives the device Bluetooth LE, starts the server stand-in and points the app at it, starts each
 * activity and service the app asks the system to start, answers permission requests, runs the
 * app's AsyncTasks and waits for them, lets the app's timers run, and reads what the screens,
 * dialogs and toasts show.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.DiagnosticServer;

public class AppHost {

    private static DiagnosticServer server;
    private static int port = 0;

    /** Whether the user grants the permissions the app asks for. */
    public boolean grantPermissions = true;
    /** Prints each new screen, dialog and toast as the app shows it. */
    public boolean print = false;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Activity, ShadowActivity.PermissionsRequest> answered = new IdentityHashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Dialog> seenDialogs = new ArrayList<>();
    private int seenToasts = 0;
    /** The app's AsyncTasks (its server requests) that have not finished yet. */
    private final AtomicInteger requests = new AtomicInteger();
    private boolean dataCleared = false;

    /** The server stand-in, started once on a free port of 127.0.0.1, with the app pointed at it. */
    public static synchronized DiagnosticServer server() {
        if (server == null) {
            try {
                server = new DiagnosticServer(port, Paths.get("stubs", "server")).start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            port = server.port();
            System.setProperty("celestelab.server", server.address());
        }
        return server;
    }

    /** Stops the server stand-in; the next call of server() starts it again on the same port. */
    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public AppHost() {
        server();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            requests.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    requests.decrementAndGet();
                }
            }).start();
        });
    }

    /** Starts an activity as the launcher or the system would. */
    public <T extends Activity> T launch(Class<T> activity) {
        return start(activity, new Intent(app, activity));
    }

    private <T extends Activity> T start(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        activities.add(controller);
        controller.setup();
        show("screen " + activity.getSimpleName(), controller.get().getWindow().getDecorView());
        return controller.get();
    }

    /** The newest activity that has not finished. */
    private Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity a = top();
        return type.isInstance(a) ? (T) a : null;
    }

    /** The newest dialog still showing. */
    public Dialog dialog() {
        return dialog("");
    }

    /** The newest dialog still showing that shows this text. */
    public Dialog dialog(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && text(shown.get(i)).contains(text)) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Taps a button of the newest dialog that shows this text (Dialog.BUTTON_POSITIVE, ...). */
    public void tap(String dialogText, int button) {
        Dialog d = dialog(dialogText);
        if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(button).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) d).getButton(button).performClick();
        }
        settle();
    }

    /** The Bluetooth LE scans that the phone is running for the app. */
    public static Set<ScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    /** Switches the phone's Bluetooth, as the user does in the settings; the system tells the apps. */
    public void bluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (on) {
            adapter.enable();
        } else {
            adapter.disable();
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        settle();
    }

    /** Lets fake time pass for the app's timers, in small steps, doing the system's part. */
    public void run(Duration time) {
        for (long step = 0; step < time.toMillis(); step += 100) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        settle();
    }

    /** Lets time pass until the condition holds, waiting for the app's own threads as well. */
    public boolean until(BooleanSupplier condition, Duration realTime) {
        long end = System.currentTimeMillis() + realTime.toMillis();
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pause(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Runs what is due, then starts and stops what the app asked for, until nothing is left,
     * waiting for the answers to the requests that the app sent with an AsyncTask.
     */
    public void settle() {
        boolean busy = true;
        while (busy) {
            pause(5);
            shadowOf(Looper.getMainLooper()).idle();
            busy = requests.get() > 0 | clearData() | startServices() | startActivities() | answerPermissions();
            report();
        }
    }

    /** The app asked the system to clear its data: its settings go, and its screens close. */
    private boolean clearData() {
        if (dataCleared || !shadowOf(app.getSystemService(ActivityManager.class)).isApplicationUserDataCleared()) {
            return false;
        }
        dataCleared = true;
        String[] files = new File(app.getApplicationInfo().dataDir, "shared_prefs").list();
        for (String file : files == null ? new String[0] : files) {
            app.getSharedPreferences(file.replace(".xml", ""), 0).edit().clear().commit();
        }
        for (ActivityController<? extends Activity> c : activities) {
            c.get().finish();
        }
        show("system", "the app's data cleared, the app closed");
        return true;
    }

    private boolean startActivities() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                show("intent to another app", intent.toString());
                continue;
            }
            start(component(intent).asSubclass(Activity.class), intent);
            any = true;
        }
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
                any = true;
            }
        }
        return any;
    }

    private boolean startServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> running = services.remove(component(intent));
            if (running != null) {
                running.destroy();
            }
        }
        services.values().removeIf(c -> shadowOf(c.get()).isStoppedBySelf());
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = component(intent).asSubclass(Service.class);
            ServiceController<? extends Service> running = services.get(type);
            if (running == null) {
                running = Robolectric.buildService(type, intent).create();
                services.put(type, running);
            }
            running.withIntent(intent).startCommand(0, 1);
            any = true;
        }
        return any;
    }

    private boolean answerPermissions() {
        boolean any = false;
        for (ActivityController<? extends Activity> c : activities) {
            Activity a = c.get();
            ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            if (request == null || a.isDestroyed() || answered.get(a) == request) {
                continue;
            }
            answered.put(a, request);
            // From Android 11 the system refuses the whole of a request that asks for background
            // location together with foreground location.
            List<String> asked = Arrays.asList(request.requestedPermissions);
            boolean grant = grantPermissions && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && asked.contains(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    && (asked.contains(android.Manifest.permission.ACCESS_FINE_LOCATION)
                            || asked.contains(android.Manifest.permission.ACCESS_COARSE_LOCATION)));
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if (grant) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            any = true;
        }
        return any;
    }

    private void report() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !seenDialogs.contains(d)) {
                seenDialogs.add(d);
                show("dialog", d.getWindow().getDecorView());
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; seenToasts < toasts.size(); seenToasts++) {
            if (print) {
                System.out.println("[toast] " + ReflectionHelpers.getField(shadowOf(toasts.get(seenToasts)), "text"));
            }
        }
    }

    private void show(String what, View view) {
        show(what, String.join(" | ", texts(view)));
    }

    private void show(String what, String text) {
        if (print) {
            System.out.println("[" + what + "] " + text);
        }
    }

    /** Every text a view shows: labels, fields, list rows and the page in a WebView. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    public static String text(View view) {
        return String.join("\n", texts(view));
    }

    public static String text(Dialog dialog) {
        return text(dialog.getWindow().getDecorView());
    }

    public static String text(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        } else if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                out.add(String.valueOf(list.getAdapter().getItem(i)));
            }
        } else if (view instanceof NumberPicker && ((NumberPicker) view).getDisplayedValues() != null) {
            NumberPicker picker = (NumberPicker) view;
            out.add(picker.getDisplayedValues()[picker.getValue() - picker.getMinValue()]);
        } else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            out.add(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Whether a toast with this text was shown, waiting a little for the thread that posts it. */
    public boolean toasted(String text) {
        for (int i = 0; i < 250 && !ShadowToast.showedToast(text); i++) {
            pause(20);
            settle();
        }
        return ShadowToast.showedToast(text);
    }

    private static Class<?> component(Intent intent) {
        ComponentName name = intent.getComponent();
        try {
            return Class.forName(name.getClassName(), true, AppHost.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
