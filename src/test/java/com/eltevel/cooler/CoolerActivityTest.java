/*
 * Robolectric tests that drive the cooling screen through its stages: the scan of recently used
 * apps, the cooling run, and the complete screen with its rate dialog. Each test seeds the
 * simulated phone through Phone's static helpers before building the activity. It then polls with
 * Phone.waitFor, because the views change only after posted and background work has run. scanned()
 * and cooled() bring a fresh screen to a known stage, and tests that call cooled() more than once
 * rely on data stored by one run being read by the next.
 */
package com.eltevel.cooler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltevel.cooler.cool.CoolerActivity;
import com.eltevel.cooler.data.DataItems;
import com.eltevel.cooler.data.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CoolerActivityTest {

    private static final String MAIL = "com.example.mail";
    private static final String MAPS = "com.example.maps";

    /**
     * Every test that waits for the clean layout records usage through Phone.use first; the test
     * that builds the screen with no recorded usage expects it to ask for usage access instead.
     */
    private static void mailUsed() {
        Phone.install(MAIL, "Mail");
        Phone.use(MAIL);
    }

    /**
     * waitFor gives the scan three seconds but never fails, so a scan that does not finish shows
     * up only in the caller's later assertions.
     */
    private static CoolerActivity scanned() throws Exception {
        CoolerActivity cooler = Robolectric.buildActivity(CoolerActivity.class).setup().get();
        Phone.waitFor(() -> cooler.findViewById(R.id.clean_layout).getVisibility() == View.VISIBLE);
        return cooler;
    }

    /**
     * Each call builds a new activity, so repeated calls in one test get separate screens that
     * share only the app's stored data.
     */
    private static CoolerActivity cooled() throws Exception {
        CoolerActivity cooler = scanned();
        cooler.findViewById(R.id.clean_ram_button).performClick();
        Phone.waitFor(() -> cooler.findViewById(R.id.complete_cooling_layout).getVisibility() == View.VISIBLE);
        return cooler;
    }

    /**
     * The default is true, so this is false only when false has been stored under the key.
     */
    private static boolean rateKey() {
        return new DataManager(Phone.app()).getBoolean(DataItems.RATE_APP_KEY, true);
    }

    @Test
    public void withoutUsageAccessAsksForItAndFinishes() throws Exception {
        ActivityController<CoolerActivity> controller = Robolectric.buildActivity(CoolerActivity.class).setup();
        CoolerActivity cooler = controller.get();
        assertEquals(cooler.getString(R.string.grand_usage_access_setting_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(Phone.app()).getNextStartedActivity().getAction());
        assertTrue(cooler.isFinishing());

        // Once destroyed, the RAM text is no longer updated.
        controller.pause().stop().destroy();
        // Runs the looper for about 100 ms with a condition that never holds, so the work posted
        // while destroying has run before the text is read.
        Phone.waitFor(100, () -> false);
        TextView ram = cooler.findViewById(R.id.usaged_ram_size);
        String shown = ram.getText().toString();
        Phone.memory();
        // New memory figures are set only now, and the test passes only if the text stays
        // unchanged for the whole 1.5 s wait.
        Phone.waitFor(1500, () -> !shown.equals(ram.getText().toString()));
        assertEquals(shown, ram.getText().toString());
    }

    @Test
    public void scanListsRecentAppsButPlatformSignedOnesAndItself() throws Exception {
        // Platform-signed packages and the app's own package are also marked used, so the single
        // row expected below shows that all of them are left out.
        Phone.install("android", "Android", Phone.PLATFORM);
        Phone.install("com.example.system", "System", Phone.PLATFORM);
        Phone.use("com.example.system");
        Phone.use(Phone.app().getPackageName());
        mailUsed();
        // A second bucket for Mail, and Maps, whose daily bucket spans the last minute but which
        // was last used three hours ago.
        Phone.use(MAIL);
        Phone.install(MAPS, "Maps");
        // Maps' bucket is added directly rather than through Phone.use, so Maps has no running
        // task and its last use lies well outside the last minute.
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) Phone.app().getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(MAPS)
                        .setFirstTimeStamp(now - 10800000).setLastTimeStamp(now).setLastTimeUsed(now - 10800000).build());
        Phone.memory();
        CoolerActivity cooler = scanned();
        RecyclerView list = cooler.findViewById(R.id.recyclerview_app);
        TextView ram = cooler.findViewById(R.id.usaged_ram_size);
        Phone.waitFor(() -> list.getChildCount() > 0 && ram.getText().length() > 0);
        // Mail's two buckets must yield one row, and Maps must be dropped even though its daily
        // bucket ends now.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Mail", ((TextView) list.getChildAt(0).findViewById(R.id.app_title)).getText().toString());
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.app_icon)).getDrawable());
        // 4096 MiB total minus 2560 MiB free leaves 1536 MiB, and 1536 / 1024 = 1.5 GB.
        assertEquals("1.5 GB", ram.getText().toString());
    }

    @Test
    public void coolingKillsTasksThenServicesAndShowsComplete() throws Exception {
        mailUsed();
        Phone.install(MAPS, "Maps");
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(MAPS, MAPS + ".Sync");
        ActivityManager am = (ActivityManager) Phone.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(service));
        CoolerActivity cooler = cooled();
        // Maps runs only as a service, while Phone.use made Mail a running task. Maps being both
        // the last name shown and the last package passed to killBackgroundProcesses shows that
        // services are handled after tasks.
        assertEquals("Maps", ((TextView) cooler.findViewById(R.id.cleaning_app_name)).getText().toString());
        assertEquals(MAPS, shadowOf(am).getBackgroundPackage());
        assertEquals(View.GONE, cooler.findViewById(R.id.snow_layout).getVisibility());
    }

    @Test
    public void noRateDialogWhenLeftDuringCooling() throws Exception {
        mailUsed();
        CoolerActivity cooler = scanned();
        cooler.findViewById(R.id.clean_ram_button).performClick();
        // Leaves right after cooling starts; cooling must still reach the complete layout, but no
        // dialog may be shown.
        cooler.findViewById(R.id.back_cooler).performClick();
        Phone.waitFor(() -> cooler.findViewById(R.id.complete_cooling_layout).getVisibility() == View.VISIBLE);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateDialogAfterCoolingUntilRated() throws Exception {
        mailUsed();
        cooled();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Declining closes the dialog without storing the key, so the next cooling shows the
        // dialog again.
        dialog.findViewById(R.id.not_show_button).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Phone.app()).contains(DataItems.RATE_APP_KEY));

        cooled();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Rating stores false under the key and opens the store page for the app's package.
        dialog.findViewById(R.id.rate_button).performClick();
        assertFalse(rateKey());
        assertEquals("market://details?id=com.eltevel.cooler", shadowOf(Phone.app()).getNextStartedActivity().getDataString());

        int shown = ShadowDialog.getShownDialogs().size();
        cooled();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void feedbackOpensEmailChooserOrToastsWithoutEmailApp() throws Exception {
        mailUsed();
        cooled();
        ShadowDialog.getLatestDialog().findViewById(R.id.feedback_button).performClick();
        Intent chooser = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("message/rfc822", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Asking for feedback also stores false, which is why the preferences are cleared before
        // the second run.
        assertFalse(rateKey());

        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().clear().commit();
        // Makes startActivity throw ActivityNotFoundException when no activity matches the intent;
        // nothing handles the email chooser here, so the app's toast is expected.
        shadowOf(Phone.app()).checkActivities(true);
        cooled();
        ShadowDialog.getLatestDialog().findViewById(R.id.feedback_button).performClick();
        assertEquals("There are no email clients installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formatFileSizeUsesWholeStepsOf1024() {
        // Zero and negative sizes both give "0". 1536 / 1024 = 1.5 gives "1.5 kB", and 1048576 /
        // 1024 / 1024 = 1 gives "1 MB" with no decimal.
        assertEquals("0", CoolerActivity.formatFileSize(0));
        assertEquals("0", CoolerActivity.formatFileSize(-1));
        assertEquals("1.5 kB", CoolerActivity.formatFileSize(1536));
        assertEquals("1 MB", CoolerActivity.formatFileSize(1048576));
    }
}
