/*
 * Robolectric tests of the temperature service. The service posts its foreground notification, id
 * 121, only when the battery reads above 30 whole degrees, and a tap on that notification opens
 * the home screen. start() creates the service, sends it one start command and then idles the main
 * looper.
 */
package com.eltevel.cooler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.eltevel.cooler.service.TempListenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TempListenServiceTest {

    private static TempListenService start(Intent intent) {
        TempListenService service = Robolectric.buildService(TempListenService.class, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void overheatNoticeFromTheServiceThatHomeStarts() {
        Phone.battery(367);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Passes in the intent that home started, so the service runs as home launched it.
        TempListenService service = start(shadowOf(Phone.app()).getNextStartedService());
        assertEquals(121, shadowOf(service).getLastForegroundNotificationId());
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.device_overheated), notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // 367 tenths appears in the text as 36 whole degrees.
        assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("36°"));
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void noticeOnlyAboveThirtyWholeDegrees() {
        Phone.battery(309);
        TempListenService service = start(null);
        assertNull(shadowOf(service).getLastForegroundNotification());
        // 309 tenths is 30 whole degrees, which is not above 30; 310 makes 31, and the new
        // broadcast alone brings the notice, with no restart.
        Phone.battery(310);
        assertEquals(121, shadowOf(service).getLastForegroundNotificationId());
    }
}
