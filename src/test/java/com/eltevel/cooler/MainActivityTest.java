/*
 * Robolectric tests of the home screen. They check that it hides its action bar, starts the
 * temperature service, opens the settings, cooling and help screens, and keeps the RAM gauge and
 * the temperature text current. Each screen opened by a tap is brought up with Phone.next, which
 * also checks its type.
 */
package com.eltevel.cooler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import com.eltevel.cooler.cool.CoolerActivity;
import com.eltevel.cooler.service.TempListenService;
import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void homeHidesActionBarStartsServiceAndOpensScreens() {
        MainActivity main = main();
        assertFalse(main.getSupportActionBar().isShowing());
        // The service is only recorded as started here; TempListenServiceTest runs it.
        assertEquals(TempListenService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
        main.findViewById(R.id.star_button).performClick();
        assertNotNull(Phone.next(SettingsActivity.class).findViewById(R.id.privacy));
        main.findViewById(R.id.cool_button_main).performClick();
        assertNotNull(Phone.next(CoolerActivity.class).findViewById(R.id.recyclerview_app));
    }

    @Test
    public void helpShowsTheHints() {
        main().findViewById(R.id.help).performClick();
        HintActivity hint = Phone.next(HintActivity.class);
        // The content frame's first child is the hint layout, and that layout's first text must be
        // the RAM hint.
        ViewGroup hints = (ViewGroup) ((ViewGroup) hint.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(hint.getString(R.string.hint_ram), ((TextView) hints.getChildAt(0)).getText().toString());
    }

    @Test
    public void ramGaugeShowsUsedPercentEverySecond() throws Exception {
        Phone.memory();
        ArcProgress gauge = main().findViewById(R.id.arc_progress_ram);
        // The progress starts at 0, so any other value means a refresh has read the seeded
        // figures.
        Phone.waitFor(() -> gauge.getProgress() != 0);
        // 1536 of 4096 MiB used, one percent being 40 MiB
        assertEquals(38, gauge.getProgress());
    }

    @Test
    public void ramGaugeStopsWhenTheScreenIsDestroyed() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ArcProgress gauge = main.get().findViewById(R.id.arc_progress_ram);
        main.pause().stop().destroy();
        // A 100 ms run lets destroy finish before the new memory figures are set; the gauge must
        // then stay at 0 for 1.5 s.
        Phone.waitFor(100, () -> false);
        Phone.memory();
        Phone.waitFor(1500, () -> gauge.getProgress() != 0);
        assertEquals(0, gauge.getProgress());
    }

    @Test
    public void temperatureShowsWholeDegreesAndZeroWithoutReading() {
        // 367 tenths is 36.7 degrees and is shown as 36, so the reading is cut to whole degrees,
        // not rounded.
        Phone.battery(367);
        TextView temperature = main().findViewById(R.id.cpu_temp_textview);
        assertEquals("36°c", temperature.getText().toString());
        // The open screen follows the broadcast: a broadcast without the temperature extra shows
        // 0.
        Phone.battery(null);
        assertEquals("0°c", temperature.getText().toString());
    }
}
