/*
 * Seeds a simulated phone and, in run(), drives the app through it as a script. The static helpers
 * write into Robolectric's shadows of the package, usage, activity and battery services, which the
 * app reads, and the other test classes share these helpers. run() seeds the phone and launches
 * the app. After the launch and after each tap it calls show(), which pumps the looper, turns
 * started intents into live activities and services, and pops finished screens. show() then prints
 * and draws the window that front() picks.
 */
package com.eltevel.cooler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: runs the app with Robolectric as its phone (see README; surefire runs it only when
 * named with -Dtest=Phone). It seeds the phone from -Dtemp (battery tenths of a degree), -Dapps
 * (package:Label pairs, installed, used in the last minute and running as tasks) and -Dtaps (view
 * id names), launches the launcher activity, brings up what the app starts, taps each view and
 * prints the texts, notifications and a screenshot under target/screens after each step. The tests
 * seed the phone through its static methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Phone {

    /** The platform key: "android" and the packages signed with it are system apps. */
    static final Signature PLATFORM = new Signature("0a0b0c0d");

    /**
     * Back stack of built activities with the top first: show() pushes what the app starts and
     * pops what finishes, and front() reads the top.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * Numbers the screenshots in step order: 00 for the start, then one for each tap that found
     * its view.
     */
    private int step;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sends the sticky battery broadcast, with the temperature extra unless tenths is null. */
    static void battery(Integer tenths) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        if (tenths != null) {
            intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths);
        }
        // The broadcast is sticky, so a receiver registered later still gets this last value;
        // idling the main looper delivers it to receivers already registered.
        app().sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 4 GiB of RAM with 2.5 GiB free: 1.5 GiB used, 38 percent of the gauge. */
    static void memory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Shifting by 20 turns MiB into bytes: 4096 MiB in total and 2560 MiB available.
        info.totalMem = 4096L << 20;
        info.availMem = 2560L << 20;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    static void install(String packageName, String label, Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = signatures.length == 0 ? null : signatures;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        // The app's icon: a solid colour of its own.
        shadowOf(app().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(0xFF000000 | label.hashCode()));
    }

    /** Marks the package as used half a minute ago and running as a task. */
    static void use(String packageName) {
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE));
        // Each package gets a bucket in both intervals, so a query at either interval finds it;
        // each bucket is a single instant 30 s back.
        for (int interval : new int[]{UsageStatsManager.INTERVAL_BEST, UsageStatsManager.INTERVAL_DAILY}) {
            usage.addUsageStats(interval, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(packageName).setFirstTimeStamp(now - 30000).setLastTimeStamp(now - 30000).setLastTimeUsed(now - 30000).build());
        }
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // Copies the tasks set so far and appends to them, so calls accumulate and using a package
        // twice adds it twice; at most 64 tasks are read back.
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>(am.getRunningTasks(64));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(packageName, packageName + ".Main");
        tasks.add(task);
        shadowOf(am).setTasks(tasks);
    }

    /** Lets the main looper, timers' posts and background tasks run until done, or for at most ms. */
    static void waitFor(long ms, BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, so one that already holds returns at once. A
        // timeout just returns and leaves any failure to the caller's assertion. Each round sleeps
        // 20 ms of real time, then runs whatever has been posted to the main looper.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(3000, done);
    }

    /** Sets up the activity that the app started last, which must be of the given type. */
    static <T extends Activity> T next(Class<T> type) {
        // Takes the intent off Robolectric's queue and builds the activity with it, so any extras
        // the app added reach the new screen.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void run() throws Exception {
        battery(Integer.getInteger("temp"));
        memory();
        // run() installs the platform package before any -Dapps entry, so the app sees at least
        // one platform-signed package.
        install("android", "Android", PLATFORM);
        // An unset -Dapps splits into one empty entry, and any entry without exactly one colon is
        // skipped.
        for (String app : System.getProperty("apps", "").split(",")) {
            String[] packageAndLabel = app.split(":");
            if (packageAndLabel.length == 2) {
                install(packageAndLabel[0], packageAndLabel[1]);
                use(packageAndLabel[0]);
            }
        }
        app().startActivity(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        show("start");
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            // Looks up the id by name on the front window; an unknown name, or a view that is not
            // there, prints "no view" and the remaining taps still run.
            View view = front().findViewById(app().getResources().getIdentifier(tap, "id", app().getPackageName()));
            if (view == null) {
                System.out.println("no view " + tap);
                continue;
            }
            view.performClick();
            show(tap);
        }
    }

    @SuppressWarnings("unchecked")
    private void show(String name) throws Exception {
        // Ten rounds of 200 ms give each step about two seconds, and each round takes in whatever
        // was started meanwhile, so a chain of starts is followed.
        for (int i = 0; i < 10; i++) {
            waitFor(200, () -> false);
            // Intents for other packages, such as settings screens or store links, are only
            // printed.
            for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
                Class<?> type = own(intent);
                if (type == null) {
                    System.out.println("opened: " + intent.getAction() + " " + intent.getData());
                    continue;
                }
                // The screen below is paused and stopped, as on a device, before the new one is
                // set up and pushed.
                if (!activities.isEmpty()) {
                    activities.peek().pause().stop();
                }
                activities.push(Robolectric.buildActivity((Class<Activity>) type, intent).setup());
            }
            for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
                // Each service the app starts is created and sent one start command with flags 0
                // and start id 1.
                Robolectric.buildService((Class<Service>) own(intent), intent).create().startCommand(0, 1);
            }
            // Finished screens are destroyed and the one beneath is restarted and resumed; the
            // bottom one is never popped, so front() has a window.
            while (activities.size() > 1 && activities.peek().get().isFinishing()) {
                activities.pop().pause().stop().destroy();
                activities.peek().restart().resume();
            }
        }
        View root = front();
        System.out.println("== " + name + ": " + (root == activities.peek().get().getWindow().getDecorView()
                ? activities.peek().get().getClass().getSimpleName() : "dialog"));
        print(root);
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Bitmap.createBitmap throws for a zero width or height, which a window that has not been
        // laid out would give, hence the floor of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", String.format("%02d-%s.png", step++, name));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The showing dialog's view, else the front activity's. */
    private View front() {
        // Only the latest dialog is considered, and only while it is showing; otherwise the top
        // activity's window is used.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog != null && dialog.isShowing() ? dialog.getWindow() : activities.peek().get().getWindow()).getDecorView();
    }

    /**
     * Returns the class only for an explicit intent into the app's own package; implicit intents
     * and intents for other packages give null.
     */
    private static Class<?> own(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        return component != null && component.getPackageName().equals(app().getPackageName())
                ? Class.forName(component.getClassName()) : null;
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees print
        // nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ArcProgress) {
            System.out.println("  RAM " + ((ArcProgress) view).getProgress() + "%");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
