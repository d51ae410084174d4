package com.ralvivia.displayaudio.navi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.ralvivia.displayaudio.system.vehicleinfo.VehicleInfoService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts MainActivity as the car does: the vehicle-info stand-in bound, data folders in a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class NaviHarness {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected File navi;
    protected File usb;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void freshApp() throws Exception {
        // MainActivity keeps its state in static fields, which outlive a test in Robolectric's sandbox;
        // its views stay, for threads of earlier tests that still poll them.
        for (Field field : MainActivity.class.getDeclaredFields()) {
            int mods = field.getModifiers();
            // Views are kept so threads of earlier tests still find them. Only boolean, int and
            // reference statics can be reset this way, because set would throw on null for any
            // other primitive type.
            if (Modifier.isStatic(mods) && !Modifier.isFinal(mods) && !View.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? false : field.getType() == int.class ? (Object) 0 : null);
            }
        }
        // Set after the reset loop, which would otherwise leave it false; every test starts with
        // it true.
        Field startResume = MainActivity.class.getDeclaredField("mbStartResume");
        startResume.setAccessible(true);
        startResume.set(null, true);
        navi = tmp.newFolder("navi");
        usb = tmp.newFolder("usb");
        System.loadLibrary("atlan3dv4");
    }

    protected static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    protected static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    protected MainActivity start(String vin) {
        // Both data paths point into this test's temporary folders, so no test sees another's navi
        // or USB data.
        return start(new VehicleInfoService(navi.getPath(), usb.getPath(), "", vin, 0));
    }

    protected MainActivity start(VehicleInfoService car) {
        // Bound before the activity is built, so MainActivity finds the service during setup.
        car.bindTo(RuntimeEnvironment.getApplication());
        // setup() runs create, start, postCreate and resume, and makes the window visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs what the start-up steps posted to the main looper, such as the first screen.
        idle();
        return activity;
    }

    /** Navigation started on fitting data. */
    protected MainActivity startNavigation() throws IOException {
        // No USB data is written, so no upgrade is offered and start-up goes straight to
        // navigation.
        write(new File(navi, "version.dat"), "2 20000");
        return start("");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while real time passes, until done holds or the seconds are over. */
    protected static boolean runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        // seconds * 10 rounds of 100 ms each; 5 seconds gives 50 rounds, plus one final check.
        for (int i = 0; i < seconds * 10; i++) {
            if (done.getAsBoolean()) {
                return true;
            }
            // Advances the looper clock and then sleeps the same span in real time, so posted
            // tasks and background threads both move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // A last check after the final round, so a condition met during the last 100 ms still
        // counts.
        return done.getAsBoolean();
    }

    protected static UpgradeDialog screen() {
        // Null when no dialog has been shown; the cast fails if the latest dialog is of another
        // type.
        return (UpgradeDialog) ShadowDialog.getLatestDialog();
    }

    protected static boolean showing(String title) {
        UpgradeDialog dialog = screen();
        return dialog != null && dialog.isShowing() && dialog.Title.equals(title);
    }

    /**
     * The calls that reached the engine stand-in, oldest first, without the exit and GL monitors'
     * polls, which threads of earlier tests may still make.
     */
    protected static List<String> engine() {
        return ShadowLog.getLogsForTag("atlan3dv4").stream().map(item -> item.msg)
                .filter(call -> !call.equals("nativeIsProgramExit()") && !call.equals("isGLSFInit()"))
                .collect(Collectors.toList());
    }

    protected static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // For example, {9, 10} gives "090a". A negative byte such as -1 gives "ff", because
            // Formatter adds 256 to negative bytes.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
