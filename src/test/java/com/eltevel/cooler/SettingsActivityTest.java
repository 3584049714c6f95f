/*
 * Robolectric test of the settings screen. Each card opens a dialog titled for its page, with a
 * web view loading that page, and the dialog's close button dismisses it. The screen's back button
 * finishes it.
 */
package com.eltevel.cooler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void cardsOpenTheirPagesInDialogsAndBackFinishes() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The three arrays run in parallel: card i must open titles[i] and load urls[i].
        int[] cards = {R.id.privacy, R.id.licensetext, R.id.icons_authors};
        String[] titles = {"Privacy-Policy", "Open source licenses", "Icons/Logos Authors"};
        String[] urls = {"http://policy.example/privacy_cooler.html", "file:///android_asset/license_l.html", "file:///android_asset/icons.html"};
        for (int i = 0; i < cards.length; i++) {
            settings.findViewById(cards[i]).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(titles[i], ((TextView) dialog.findViewById(R.id.title_source)).getText().toString());
            // The shadow's record of the last URL loaded shows which page the dialog asked for.
            assertEquals(urls[i], shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl());
            dialog.findViewById(R.id.close_license).performClick();
            assertFalse(dialog.isShowing());
        }
        // open() throws if the asset is missing, so the two local pages that the dialogs load must
        // ship with the app.
        settings.getAssets().open("license_l.html").close();
        settings.getAssets().open("icons.html").close();
        settings.findViewById(R.id.back_settings).performClick();
        assertTrue(settings.isFinishing());
    }
}
