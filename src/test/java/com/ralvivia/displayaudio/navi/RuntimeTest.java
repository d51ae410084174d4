/*
 * Drives a started MainActivity through the calls it receives at run time and checks the results:
 * what reaches the engine log, the broadcasts it sends, audio focus, GPS commands, lifecycle steps
 * and surface callbacks. Most tests start navigation through the harness, act through broadcasts,
 * direct method calls or Robolectric shadows, and then idle the main looper so that posted work
 * has run before they assert. Engine calls are read back as formatted text from the harness's
 * engine() list, oldest first. This lets tests check order and counts as well as content.
 */
package com.ralvivia.displayaudio.navi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.ILocationManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.ralvivia.displayaudio.system.vehicleinfo.VehicleInfoService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class RuntimeTest extends NaviHarness {
    /**
     * The shared application sends the broadcasts and gives access to the system-service shadows
     * that the tests adjust.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private <T extends View> T contentView(Class<T> type) {
        return StartNavi.contentView(activity, type);
    }

    /**
     * Only replaces the wifi NetworkInfo held by the shadow ConnectivityManager and sends nothing.
     * Callers send CONNECTIVITY_ACTION themselves when the app should react, while IsConnected
     * sees the new state at once.
     */
    private void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Here the app itself sends what other apps and the system send, holding what the receiver asks for. */
    @Before
    public void senderMayMessageTheApp() {
        shadowOf(app).grantPermissions("com.ralvivia.displayaudio.navi.permission.NAVI_MESSAGE");
    }

    /**
     * Returns every broadcast the app has sent so far with this action, in send order. Tests that
     * want their own sends take entries from the end.
     */
    private List<Intent> broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void broadcastsInReachTheEngine() throws Exception {
        startNavigation();
        AtlanMsgParcel msg = new AtlanMsgParcel();
        msg.SetMsgID(5);
        msg.SetParam(6);
        msg.SetDataSize(3);
        msg.SetDataArray(new byte[] {1, 2, 3});
        AtlanTPEGParcel tpeg = new AtlanTPEGParcel();
        tpeg.SetMsgID(7);
        tpeg.SetParam(8);
        tpeg.SetDataSize(2);
        tpeg.SetDataArray(new byte[] {9, 10});

        // These bare intents carry no parcel extra. The later assertions still expect the
        // parcelled messages sent after them to arrive.
        app.sendBroadcast(new Intent("kr.mappers.Atlan.RMSG_ATLAN"));
        app.sendBroadcast(new Intent("kr.mappers.Atlan.RMSG_TPEGD"));
        app.sendBroadcast(new Intent("kr.mappers.Atlan.RMSG_ATLAN").putExtra("MSG_ATLAN", msg));
        app.sendBroadcast(new Intent("kr.mappers.Atlan.RMSG_TPEGD").putExtra("MSG_TPEGD", tpeg));
        // The expected result, per the last assertion, is message 1010 with param 1, size 0 and no
        // data.
        app.sendBroadcast(new Intent("com.ralvivia.displayaudio.navi.action.REQ_DELETE_ROUTE"));
        idle();

        // Byte arrays appear in the log as lower-case hex pairs, so {1, 2, 3} reads 010203 and {9,
        // 10} reads 090a.
        assertTrue(engine().contains("nativeReceiveMsgData(5, 6, 3, 010203)"));
        assertTrue(engine().contains("nativeReceiveTPEGData(7, 8, 2, 090a)"));
        assertTrue(engine().contains("nativeReceiveMsgData(1010, 1, 0, null)"));
    }

    @Test
    public void vehicleInfoDisconnectEndsDayNightPollingAndReconnectRestartsIt() throws Exception {
        CountDownLatch polled = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        write(new File(navi, "version.dat"), "2 20000");
        // Blocking getDayNightStatus on the answer latch holds the polling thread inside a call,
        // so the disconnect below lands mid-poll.
        start(new VehicleInfoService(navi.getPath(), usb.getPath(), "", "", 0) {
            @Override
            public int getDayNightStatus() {
                polled.countDown();
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return 1;
            }
        });
        // The polling thread is read from the activity's private field.
        Thread polling = ReflectionHelpers.getField(activity, "mVehicleInfoThread");
        List<Throwable> failures = new ArrayList<>();
        // An exception on another thread would not fail the test, so any uncaught failure is
        // collected and checked to be empty.
        polling.setUncaughtExceptionHandler((thread, failure) -> failures.add(failure));
        assertTrue(polled.await(5, TimeUnit.SECONDS));

        // The disconnect comes before the blocked poll is released. The thread must then finish
        // after its current call returns, within five seconds.
        activity.viSvcConn.onServiceDisconnected(null);
        answer.countDown();
        polling.join(5000);
        assertFalse(polling.isAlive());
        assertEquals(Collections.emptyList(), failures);

        // Reconnecting with a fresh service object must start a new, live polling thread.
        activity.viSvcConn.onServiceConnected(null, new VehicleInfoService(navi.getPath(), usb.getPath(), "", "", 0));
        idle();
        Thread again = ReflectionHelpers.getField(activity, "mVehicleInfoThread");
        assertTrue(again.isAlive());
        // One nativeInit in total shows that a reconnect restarts only the polling and not the
        // engine.
        assertEquals(1, engine().stream().filter(call -> call.equals("nativeInit()")).count());
    }

    @Test
    public void onlineStateFollowsWifiOnceEngineHasInitialised() throws Exception {
        startNavigation();
        setWifi(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Before the engine sends message 17, a wifi change produces no message 1065.
        assertFalse(engine().stream().anyMatch(call -> call.startsWith("nativeReceiveMsgData(1065")));

        // After message 17, the current wifi state is pushed once: connected gives 1065 with param
        // 1. The filter must find exactly that one call.
        activity.SendMsgFromAtlan(17, 0, 0, null);
        idle();
        assertEquals(Collections.singletonList("nativeReceiveMsgData(1065, 1, 0, null)"),
                engine().stream().filter(call -> call.startsWith("nativeReceiveMsgData(1065")).collect(Collectors.toList()));

        setWifi(false);
        // IsConnected reads the state when called, so it already returns 0 before the broadcast is
        // handled.
        assertEquals(0, activity.IsConnected());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(engine().contains("nativeReceiveMsgData(1065, 0, 0, null)"));
    }

    @Test
    public void engineMessagesAreBroadcast() throws Exception {
        startNavigation();
        activity.SendMsgFromAtlan(20, 1, 2, new byte[] {4, 5});
        // Message 21 passes size 0 with a non-null array. The broadcast parcel is expected to have
        // no array, so the size decides whether data travels.
        activity.SendMsgFromAtlan(21, 1, 0, new byte[] {4, 5});
        activity.SendMsgFromTPEGD(30, 2, 1, new byte[] {6});
        activity.ResponseDeleteRoute();
        activity.RequestSystemCancelRoute();
        activity.SendSimpleIntent("com.example.SIMPLE");

        // Only the last two BMSG_ATLAN broadcasts are read, which keeps the check independent of
        // any sent earlier during startup.
        List<Intent> atlan = broadcasts("kr.mappers.Atlan.BMSG_ATLAN");
        AtlanMsgParcel withData = atlan.get(atlan.size() - 2).getParcelableExtra("MSG_ATLAN");
        AtlanMsgParcel noData = atlan.get(atlan.size() - 1).getParcelableExtra("MSG_ATLAN");
        assertEquals(20, withData.GetMsgID());
        assertArrayEquals(new byte[] {4, 5}, withData.GetDataArray());
        assertEquals(21, noData.GetMsgID());
        assertNull(noData.GetDataArray());
        AtlanTPEGParcel tpeg = broadcasts("kr.mappers.Atlan.BMSG_TPEGD").get(0).getParcelableExtra("MSG_TPEGD");
        assertEquals(30, tpeg.GetMsgID());
        assertEquals(2, tpeg.GetParam());
        assertArrayEquals(new byte[] {6}, tpeg.GetDataArray());
        assertEquals(1, broadcasts("com.ralvivia.displayaudio.navi.action.RES_DELETE_ROUTE").size());
        assertEquals(1, broadcasts("com.ralvivia.displayaudio.system.action.REQ_CANCEL_ROUTE").size());
        assertEquals(1, broadcasts("com.example.SIMPLE").size());
    }

    @Test
    public void voiceGuidanceTakesAudioFocusOutsideCalls() throws Exception {
        startNavigation();
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));

        activity.SendMsgFromAtlan(3, 0, 0, null);
        idle();
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        // The request is expected on stream type 15 with a transient gain.
        assertEquals(15, request.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, request.durationHint);
        activity.SendMsgFromAtlan(4, 0, 0, null);
        idle();
        // Message 4 must abandon focus with the same listener that message 3 registered.
        assertSame(request.listener, audio.getLastAbandonedAudioFocusListener());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        activity.SendMsgFromAtlan(3, 0, 0, null);
        idle();
        // During an off-hook call, message 3 makes no new request, so the last request object
        // stays the same one.
        assertSame(request, audio.getLastAudioFocusRequest());
    }

    @Test
    public void callsAndFocusLossReleaseAudioFocus() throws Exception {
        startNavigation();
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        Runnable[] releases = {
            () -> shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING),
            () -> shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK),
            () -> audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS),
        };
        for (Runnable release : releases) {
            activity.GetAudioFocus();
            assertEquals(15, audio.getLastAudioFocusRequest().streamType);
            // Clearing the shadow's last abandoned listener before each round means the assertion
            // sees only the abandon caused by this round's release.
            ReflectionHelpers.setField(audio, "lastAbandonedAudioFocusListener", null);
            release.run();
            idle();
            assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
        }
    }

    @Test
    public void deleteGpsDataSendsGpsItsCommand() throws Exception {
        startNavigation();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        List<Object> commands = new ArrayList<>();
        Field service = LocationManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        // The LocationManager's internal service is swapped for a proxy. The proxy records the
        // provider and command of each sendExtraCommand and returns null for every method.
        service.set(location, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ILocationManager.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendExtraCommand")) {
                        commands.add(args[0] + " " + args[1]);
                    }
                    return null;
                }));

        activity.deleteGpsData();
        // Exactly one command must be sent: provider gps with delete_aiding_data.
        assertEquals(Collections.singletonList("gps delete_aiding_data"), commands);
    }

    @Test
    public void quitStopsGpsAndReceiverAndFinishes() throws Exception {
        startNavigation();
        activity.Quit();

        // Quit must stop the NMEA service and unregister the RMSG_ATLAN receiver as well as
        // finish.
        assertEquals(AtlanNMEAService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("kr.mappers.Atlan.RMSG_ATLAN")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void writeVersionWritesIntoFilesFolder() throws Exception {
        startNavigation();
        // The file lands in the app's files folder, not the navi data folder.
        assertTrue(activity.WriteVersion("version.dat", "2 20100"));
        assertEquals("2 20100", read(new File(activity.getFilesDir(), "version.dat")));
    }

    @Test
    public void touchBackAndHomeReachTheEngine() throws Exception {
        startNavigation();
        // The event is obtained with down time 100 and event time 250. The log shows action 0, the
        // event time 250 and the coordinates as floats 12.0 and 34.0.
        activity.onTouchEvent(MotionEvent.obtain(100, 250, MotionEvent.ACTION_DOWN, 12f, 34f, 0));
        assertTrue(engine().contains("nativeAndroidCallBack_touch(0, 250, 12.0, 34.0)"));

        // Back only hides the home button in the engine and does not finish the activity.
        activity.onBackPressed();
        assertEquals("nativeSetHomeBtnHide(true)", engine().get(engine().size() - 1));
        assertFalse(activity.isFinishing());

        controller.userLeaving();
        List<String> calls = engine();
        // Leaving must end with these three engine calls in this order.
        assertEquals(List.of("nativeSetHomeBtnHide(true)", "nativeIsHomeBtnHide()", "nativeQueryHideMode()"),
                calls.subList(calls.size() - 3, calls.size()));
    }

    @Test
    public void stopAndResumeTellTheEngineAndCoverTheMapUntilGlIsReady() throws Exception {
        startNavigation();
        AtlanGLSurfaceView gl = contentView(AtlanGLSurfaceView.class);
        // The GL surface is destroyed before stopping, so the resume that follows starts without a
        // ready surface.
        gl.surfaceDestroyed(gl.getHolder());
        controller.pause().stop();
        // Stop sends message 1000 with param 2. Param 0 must not appear until the resume.
        assertTrue(engine().contains("nativeReceiveMsgData(1000, 2, 0, null)"));
        assertFalse(engine().contains("nativeReceiveMsgData(1000, 0, 0, null)"));

        controller.restart().resume();
        assertTrue(engine().contains("nativeReceiveMsgData(1000, 0, 0, null)"));
        assertTrue(engine().contains("nativeSetHomeBtnHide(false)"));
        AtlanImageView cover = contentView(AtlanImageView.class);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // With no surface change, the cover must still be visible after a second of looper and
        // real time.
        runUntil(() -> false, 1);
        assertEquals(View.VISIBLE, cover.getVisibility());

        shadowOf(gl).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
        // A surface change must hide the cover within three seconds.
        assertTrue(runUntil(() -> cover.getVisibility() == View.INVISIBLE, 3));
    }

    @Test
    public void uiSurfaceIsCreatedAgainWhenRecreated() {
        // Built without an activity, so the log holds only this view's surface calls.
        AtlanUISurfaceView ui = new AtlanUISurfaceView(app);
        ui.surfaceCreated(ui.getHolder());
        ui.surfaceDestroyed(ui.getHolder());
        ui.surfaceCreated(ui.getHolder());
        ui.surfaceChanged(ui.getHolder(), PixelFormat.RGBA_8888, 800, 480);
        // The regex keeps only UI-surface calls. Each surfaceCreated must call createUISF again,
        // including after a destroy.
        assertEquals(List.of("createUISF(null)", "destroyUISF()", "createUISF(null)", "changedUISF()"), engine().stream()
                .filter(call -> call.matches("\\w+UISF.*")).collect(Collectors.toList()));
    }

    @Test
    public void glSurfaceIsCreatedOnFirstChangeAndDestroyedWithSurface() throws Exception {
        startNavigation();
        AtlanGLSurfaceView gl = contentView(AtlanGLSurfaceView.class);
        // Remembering the log size limits the check to calls made after startup.
        int before = engine().size();

        shadowOf(gl).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
        // A second change with swapped size must not create the GL surface again.
        shadowOf(gl).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);
        assertTrue(gl.isGLSFInit());
        gl.surfaceDestroyed(gl.getHolder());
        assertFalse(gl.isGLSFInit());
        shadowOf(gl).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
        // After a destroy, the next change creates it again, giving exactly create, destroy,
        // create.
        assertEquals(List.of("createGLSF(null)", "destroyGLSF()", "createGLSF(null)"), engine().subList(before, engine().size())
                .stream().filter(call -> call.matches("(create|destroy)GLSF.*")).collect(Collectors.toList()));
    }
}
