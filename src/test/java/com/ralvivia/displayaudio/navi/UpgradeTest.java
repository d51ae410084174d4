/*
 * Follows the data upgrade from the USB folder into the navi folder through UpgradeDialog screens,
 * which the tests identify by title. Each test writes version files and data, starts the activity,
 * presses dialog buttons and waits with runUntil, letting both looper time and real time pass. A
 * successful copy replaces the Atlan files, removes ones absent from the USB, rewrites
 * version.dat, and leaves the user file under both usb/user and Atlan/user. Cancelling keeps the
 * old data, and an error screen's button quits.
 */
package com.ralvivia.displayaudio.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class UpgradeTest extends NaviHarness {

    /** Old navi data with a user file, newer data on the USB. */
    private void newerUsbData() throws Exception {
        write(new File(navi, "version.dat"), "2 20000");
        write(new File(navi, "Atlan/map.dat"), "old map");
        write(new File(navi, "Atlan/old.dat"), "gone soon");
        write(new File(navi, "Atlan/user/favourites.dat"), "home");
        write(new File(usb, "version.dat"), "2 20100");
        write(new File(usb, "Atlan/map.dat"), "new map");
        write(new File(usb, "Atlan/Sys/road.dat"), "roads");
        // The hash list mixes backslash and slash paths and hex in both cases, and the copy is
        // expected to accept both forms.
        write(new File(usb, "Atlan/Sys/hash.txt"), "\\Atlan\\map.dat 45afefeb33d1bd01878193c4420cd6a9\n"
                + "/Atlan/Sys/road.dat C8E66B33FA1E9E0A922075366ECDE908\n");
    }

    /** No navi data, data on the USB. */
    private void missingNaviData() throws Exception {
        write(new File(usb, "version.dat"), "2 20100");
        write(new File(usb, "Atlan/map.dat"), "new map");
        start("");
    }

    private void assertCopied() throws Exception {
        assertEquals("new map", read(new File(navi, "Atlan/map.dat")));
        assertEquals("roads", read(new File(navi, "Atlan/Sys/road.dat")));
        assertFalse(new File(navi, "Atlan/old.dat").exists());
        assertEquals("home", read(new File(usb, "user/favourites.dat")));
        assertEquals("home", read(new File(navi, "Atlan/user/favourites.dat")));
        assertEquals("2 20100", read(new File(navi, "version.dat")));
    }

    @Test
    public void newerUsbDataIsCopiedThenNavigationStarts() throws Exception {
        newerUsbData();
        start("");
        assertTrue(showing("Upgrade"));
        // While the upgrade question is open, the engine has not been given an SD root.
        assertFalse(engine().toString().contains("nativeSetSDRoot"));

        screen().btn_yes.performClick();
        UpgradeDialog progress = screen();
        assertTrue(runUntil(() -> showing("UpgradeComplete"), 10));
        assertCopied();
        // The progress screen must end full, at 100 percent.
        assertEquals(progress.pb1.getMax(), progress.pb1.getProgress());
        assertEquals("100%", progress.tw_information4.getText().toString());

        screen().btn_yes.performClick();
        assertTrue(showing("Splash"));
        assertTrue(engine().contains("nativeInit()"));
    }

    @Test
    public void hashMismatchEndsInErrorScreen() throws Exception {
        newerUsbData();
        // This list names a file that does not exist on the USB, and the test expects the upgrade
        // to fail.
        write(new File(usb, "Atlan/Sys/hash.txt"), "/Atlan/gone.dat 5d41402abc4b2a76b9719d911017c592\n"
                + "\\Atlan\\map.dat 5d41402abc4b2a76b9719d911017c592\n");
        start("");

        screen().btn_yes.performClick();
        assertTrue(runUntil(() -> showing("UpgradeError"), 10));
        // Further idling must not move the app off the error screen.
        idle();
        assertTrue(showing("UpgradeError"));
    }

    @Test
    public void cancelStartsNavigationOnOldData() throws Exception {
        newerUsbData();
        start("");
        // Home, back and a touch on the upgrade screen reach no engine, which is not loaded yet.
        controller.userLeaving();
        controller.pause().stop().restart().resume();
        activity.onBackPressed();
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
        // The harness log holds nothing, so none of these steps reached the engine.
        assertEquals(0, engine().size());

        screen().btn_no.performClick();
        assertTrue(showing("Splash"));
        assertTrue(engine().contains("nativeInit()"));
        // The old map stays in place after cancelling.
        assertEquals("old map", read(new File(navi, "Atlan/map.dat")));
    }

    @Test
    public void missingNaviDataIsCopiedAfterThirtySeconds() throws Exception {
        missingNaviData();
        assertTrue(showing("SetUpUpgradeWait"));
        TextView countdown = screen().tw_information1;

        // The countdown text must reach 25 within ten seconds while the wait screen is still
        // showing.
        assertTrue(runUntil(() -> countdown.getText().toString().contains(" 25 "), 10));
        assertTrue(showing("SetUpUpgradeWait"));
        // Without a button press, the copy must run and finish within 35 seconds.
        assertTrue(runUntil(() -> showing("UpgradeComplete"), 35));
        assertEquals("new map", read(new File(navi, "Atlan/map.dat")));
        assertEquals("2 20100", read(new File(navi, "version.dat")));
    }

    @Test
    public void waitScreenButtonCopiesAtOnce() throws Exception {
        missingNaviData();

        screen().btn_yes.performClick();
        assertTrue(runUntil(() -> showing("UpgradeComplete"), 5));
        assertEquals("new map", read(new File(navi, "Atlan/map.dat")));
    }

    @Test
    public void emptyUsbDataEndsInErrorScreenThatQuits() throws Exception {
        write(new File(navi, "version.dat"), "2 20000");
        write(new File(usb, "version.dat"), "2 20100");
        // An existing but empty Atlan folder on the USB must lead to the error screen.
        new File(usb, "Atlan").mkdirs();
        start("");

        screen().btn_yes.performClick();
        assertTrue(runUntil(() -> showing("UpgradeError"), 5));
        screen().btn_yes.performClick();
        assertTrue(activity.isFinishing());
        // The error screen's button kills the process as well as finishing.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
