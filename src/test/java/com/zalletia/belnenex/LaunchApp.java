/*
 * Runs the app under Robolectric as a long session rather than as assertions: it opens
 * MainActivity, then polls every 50 ms, moving the main looper on and acting as the system for
 * whatever the app asks. Open screens sit on a stack whose head is the current activity. Each step
 * opens one requested activity on top, starts every requested service and, when the top finishes,
 * pops it, passes its result down if it was opened for one, and resumes the screen below. The run
 * ends when time is up or the stack is empty, and then prints what each remaining screen shows.
 */
package com.zalletia.belnenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.ContextApp;
import com.xming.xmfly.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's start on this machine (not a test: surefire runs it only when named, as the README
 * says). Robolectric is the app's host here, and this class plays the rest of the host's part: it
 * opens the launcher activity, opens the activities that the app starts and hands their results
 * back, runs the services that it starts and binds WebServer. -Dbox.address sets the
 * "discovery_address" setting (127.0.0.1 reaches the TV stand-in); -Drun.seconds is how long it runs;
 * -Dstorage.dir is the phone's mounted external storage (default target/storage).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    /**
     * Stack of live activity controllers; the head is the foreground screen, and push and pop act
     * on the head.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * One controller per service class, so a later start of the same class reaches the same
     * running instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The request code each activity was opened with, -1 when it was not started for a result; the
     * entry is removed when that activity closes.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private ContextApp app;

    @Test
    public void run() throws Exception {
        app = (ContextApp) RuntimeEnvironment.getApplication();
        String box = System.getProperty("box.address");
        if (box != null)
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("discovery_address", box).commit();
        // The default "target/storage" is relative and is made absolute against the working
        // directory before the directory is created.
        File storage = new File(System.getProperty("storage.dir", "target/storage")).getAbsoluteFile();
        storage.mkdirs();
        // Marking storage mounted and pointing it at that directory means Environment calls in the
        // app see the directory as the phone's external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ServiceController<WebServer> webServer = Robolectric.buildService(WebServer.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WebServer.class), webServer.get().onBind(null));
        // one WebServer, as on a phone: Robolectric records bindService as a started service too
        services.put(WebServer.class, webServer);
        open(new Intent(app, MainActivity.class), -1);
        long end = System.currentTimeMillis()
                + 1000L * Long.parseLong(System.getProperty("run.seconds", "20"));
        // Stops when the deadline passes or when the last screen has closed.
        while (System.currentTimeMillis() < end && !screens.isEmpty()) {
            Thread.sleep(50);
            // moves the main looper's clock on too, so that delayed messages run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            step();
        }
        report();
    }

    private void step() {
        // peek is non-null here because the loop only calls step while the stack is non-empty.
        Activity top = screens.peek().get();
        ShadowActivity shadow = shadowOf(top);
        // Only one started activity is taken per step; any others stay queued for later steps.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
            open(started, forResult != null ? forResult.requestCode : -1);
        }
        Intent service;
        // Unlike activities, every queued service start is handled in the same step.
        while ((service = shadowOf(app).getNextStartedService()) != null)
            startService(service);
        if (top.isFinishing()) {
            ActivityController<? extends Activity> closed = screens.pop();
            System.out.println("CLOSED " + top.getClass().getSimpleName());
            // The finished screen is taken down through pause, stop and destroy, the order Android
            // uses.
            closed.pause().stop().destroy();
            Integer requestCode = requestCodes.remove(top);
            if (!screens.isEmpty()) {
                Activity parent = screens.peek().get();
                // A result goes back only when the screen was opened with a request code of 0 or
                // more, as Android delivers onActivityResult only for startActivityForResult with
                // a non-negative code.
                if (requestCode != null && requestCode >= 0)
                    shadowOf(parent).receiveResult(top.getIntent(), shadow.getResultCode(),
                            shadow.getResultIntent());
                // The screen below was stopped when covered, so it is restarted and resumed to
                // become the foreground again.
                screens.peek().restart().resume();
            }
        }
    }

    private void open(Intent intent, int requestCode) {
        Class<? extends Activity> type = resolve(intent, Activity.class);
        // An intent that resolves to no class here is logged and dropped, and the stack is left
        // unchanged.
        if (type == null) {
            System.out.println("NOT HANDLED HERE " + intent);
            return;
        }
        // The current top is paused and stopped first, as it would be when a new activity covers
        // it.
        if (!screens.isEmpty())
            screens.peek().pause().stop();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        // Keyed by the activity instance, which step later removes when that instance finishes.
        requestCodes.put(screen.get(), requestCode);
        screens.push(screen);
        System.out.println("OPENED " + type.getSimpleName());
    }

    private void startService(Intent intent) {
        Class<? extends Service> type = resolve(intent, Service.class);
        if (type == null)
            return;
        // Reuses an existing controller, including the WebServer one put in by run, so a start
        // reaches the instance that was bound.
        ServiceController<? extends Service> running = services.get(type);
        if (running == null) {
            running = Robolectric.buildService(type, intent).create();
            services.put(type, running);
            System.out.println("SERVICE " + type.getSimpleName());
        }
        // Every start is delivered with flags 0 and start id 1.
        running.withIntent(intent).startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private <T> Class<? extends T> resolve(Intent intent, Class<T> kind) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = kind == Service.class
                    ? app.getPackageManager().resolveService(intent, 0)
                    : app.getPackageManager().resolveActivity(intent, 0);
            if (info == null)
                return null;
            // A service match carries serviceInfo and an activity match activityInfo, so the name
            // is taken from whichever is set.
            component = new ComponentName(app, info.activityInfo != null
                    ? info.activityInfo.name : info.serviceInfo.name);
        }
        try {
            return (Class<? extends T>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Walks the stack from the top screen down and prints, for each screen, the R.id.theme text if
     * present, every item of a visible gridview or file_list that has an adapter, and the row
     * count of android.R.id.list.
     */
    private void report() {
        for (ActivityController<? extends Activity> screen : screens) {
            Activity activity = screen.get();
            TextView theme = activity.findViewById(R.id.theme);
            if (theme != null)
                System.out.println("SHOWN " + activity.getClass().getSimpleName()
                        + " device name: " + theme.getText());
            for (int id : new int[] {R.id.gridview, R.id.file_list}) {
                AdapterView<?> files = activity.findViewById(id);
                if (files != null && files.getVisibility() == View.VISIBLE && files.getAdapter() != null)
                    for (int i = 0; i < files.getAdapter().getCount(); i++)
                        System.out.println("SHOWN " + activity.getClass().getSimpleName()
                                + " file tab: " + files.getAdapter().getItem(i));
            }
            ListView list = activity.findViewById(android.R.id.list);
            if (list != null && list.getAdapter() != null)
                System.out.println("SHOWN " + activity.getClass().getSimpleName()
                        + " lists " + list.getAdapter().getCount() + " device(s)");
        }
    }
}
