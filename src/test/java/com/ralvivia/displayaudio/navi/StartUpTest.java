/*
 * Checks what MainActivity does at start, given the navi folder's version data and the VIN it
 * receives. Fitting data shows the splash and starts the engine. A VIN selects the car-info start
 * instead of nativeInit. Missing or other-version data shows a caution screen whose button quits.
 */
package com.ralvivia.displayaudio.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

public class StartUpTest extends NaviHarness {

    @Test
    public void validDataStartsIntoNavigation() throws Exception {
        startNavigation();

        assertTrue(showing("Splash"));
        // The SD root handed to the engine is the navi path with a trailing slash.
        assertTrue(engine().contains("nativeSetSDRoot(" + navi.getPath() + "/)"));
        assertTrue(engine().contains("nativeInit()"));
        // Seven seconds of looper time must be enough for the splash to close.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertFalse(screen().isShowing());
    }

    @Test
    public void carWithVinStartsEngineWithCarInfo() throws Exception {
        write(new File(navi, "version.dat"), "5 20000");
        start("JH4KA8260MC012345");

        assertTrue(engine().contains("nativeInitCarInfo(JH4KA8260MC012345)"));
        assertFalse(engine().contains("nativeInit()"));
    }

    @Test
    public void missingNaviDataShowsCautionThatQuits() throws Exception {
        start("");

        assertTrue(showing("CautionSD"));
        assertEquals(activity.getString(R.string.CautionData), ((TextView) screen().findViewById(R.id.textview_information1)).getText().toString());
        assertFalse(engine().toString().contains("nativeSetSDRoot"));
        screen().btn_yes.performClick();
        assertTrue(activity.isFinishing());
        // The caution button also kills the process, not only finishing the activity.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void dataOfAnotherVersionShowsCautionThatQuits() throws Exception {
        write(new File(navi, "version.dat"), "3 30000");
        start("");

        assertTrue(showing("CautionDataversion"));
        screen().btn_yes.performClick();
        assertTrue(activity.isFinishing());
    }
}
