package com.daldeno.kalashnikov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainScreen start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.daldeno.kalashnikov");
        assertEquals(MainScreen.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainScreen.class, launcher).setup().get();
    }

    private String text(MainScreen activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTargetWindSightAndAd() {
        MainScreen activity = start();

        int distance = Integer.parseInt(text(activity, R.id.textViewDistance).trim());
        assertTrue(distance >= 50 && distance <= 498);
        assertTrue(text(activity, R.id.textViewWind).matches("<- \\d |  ?\\d ->"));
        assertEquals("200", text(activity, R.id.textViewDistanceAdust));
        assertFalse(activity.findViewById(R.id.seekBar_Reload).isEnabled());
        FrameLayout ad = (FrameLayout) activity.findViewById(R.id.FrameLayoutReclama);
        assertEquals(1, ad.getChildCount());
    }
}
