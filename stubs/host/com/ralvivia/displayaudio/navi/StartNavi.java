/*
 * Stand-in for the car's Android host: starts the app under Robolectric and does the host's part
 * and no more. It binds the vehicle-info stand-in with the folders and VIN given, launches
 * MainActivity, runs its main looper while real time passes, plays the window system (the GL
 * surface gets its size once the engine has made it), presses the buttons given as the user, and
 * prints each screen and the engine stand-in's log. Not part of the default test run:
 *
 *   mvn -q test -Dtest=StartNavi -Dnavi=DIR [-Dusb1=DIR] [-Dusb2=DIR] [-Dvin=VIN] [-Ddaynight=0] [-Dpress=yes,no,...] [-Dseconds=2]
 */
package com.ralvivia.displayaudio.navi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralvivia.displayaudio.system.vehicleinfo.VehicleInfoService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartNavi {
    private static final int[] LINES = {R.id.textview_title, R.id.textview_information1, R.id.textview_information2,
            R.id.textview_information3, R.id.textview_information4, R.id.button_yes, R.id.button_cancel};

    private MainActivity activity;
    private boolean surfaceShown;

    @Test
    public void start() throws InterruptedException {
        new VehicleInfoService(System.getProperty("navi"), System.getProperty("usb1"), System.getProperty("usb2"),
                System.getProperty("vin", ""), Integer.getInteger("daynight", 0)).bindTo(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run();
        printScreen();
        for (String button : System.getProperty("press", "").split(",")) {
            if (button.isEmpty()) {
                continue;
            }
            UpgradeDialog dialog = (UpgradeDialog) ShadowDialog.getLatestDialog();
            Button target = dialog == null || !dialog.isShowing() ? null : button.equals("no") ? dialog.btn_no : dialog.btn_yes;
            if (target == null || activity.isFinishing()) {
                System.out.println("> no " + button + " button on this screen");
                break;
            }
            System.out.println("> press " + button);
            target.performClick();
            run();
            printScreen();
        }
        System.out.println("Engine log:");
        ShadowLog.getLogsForTag("atlan3dv4").forEach(item -> System.out.println("  " + item.msg));
    }

    /** Runs the main looper for the given seconds of real time. */
    private void run() throws InterruptedException {
        for (int i = 0; i < Integer.getInteger("seconds", 2) * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            showSurface();
            Thread.sleep(100);
        }
    }

    private void showSurface() {
        AtlanGLSurfaceView gl = contentView(activity, AtlanGLSurfaceView.class);
        if (gl != null && !surfaceShown) {
            shadowOf(gl).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888,
                    gl.getLayoutParams().width, gl.getLayoutParams().height);
            surfaceShown = true;
        }
    }

    /** The view of that type that MainActivity.setSurfaces added to the content, or null. */
    static <T extends View> T contentView(Activity activity, Class<T> type) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) {
                return type.cast(content.getChildAt(i));
            }
        }
        return null;
    }

    private void printScreen() {
        UpgradeDialog dialog = (UpgradeDialog) ShadowDialog.getLatestDialog();
        if (activity.isFinishing()) {
            System.out.println("Screen: none, the app has quit");
        } else if (dialog == null || !dialog.isShowing()) {
            System.out.println("Screen: map");
        } else {
            System.out.println("Screen: " + dialog.Title);
            for (int id : LINES) {
                View view = dialog.findViewById(id);
                if (view instanceof TextView && ((TextView) view).length() > 0) {
                    String text = ((TextView) view).getText().toString();
                    System.out.println(view instanceof Button ? "  [" + text + "]" : "  " + text);
                }
            }
        }
    }
}
