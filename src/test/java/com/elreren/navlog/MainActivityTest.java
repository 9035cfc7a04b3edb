/*
 * Starts MainActivity through WebApp.start and checks that the bridge holds all six named plugins,
 * that the content view has the dark background colour with light status-bar icons, and how it
 * handles window insets. A status-bar inset of 24 and a keyboard inset of 800 are dispatched to
 * the content view, which must turn them into top and bottom padding and consume them.
 */
package com.elreren.navlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBuildsTheBridgeWithSixPluginsAndPadsTheContent() {
        MainActivity activity = WebApp.start();
        for (String plugin : new String[] {"Email", "FlightGps", "PdfPage", "MapFiles", "RemovableStorage", "GoogleAuth"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        View content = activity.findViewById(android.R.id.content);
        assertEquals(Color.parseColor("#0f2a44"), ((ColorDrawable) content.getBackground()).getColor());
        // A false light-status-bar appearance means the icons are drawn light, suiting the dark
        // background.
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), content).isAppearanceLightStatusBars());

        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 800))
            .build();
        // The returned insets must come back consumed, so children of the content view do not
        // apply the same padding again.
        WindowInsetsCompat left = ViewCompat.dispatchApplyWindowInsets(content, insets);
        assertEquals(24, content.getPaddingTop());
        assertEquals(800, content.getPaddingBottom());
        assertTrue(left.isConsumed());
    }
}
