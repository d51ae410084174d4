/*
 * Exercises the app's helper services outside the activity: the NMEA relay service with its
 * restart watch, HTTP GET results handed to the engine, the value store, the shared-memory folder
 * and the two message parcels. The NMEA test needs real time to pass because the restart watch
 * runs on its own. The HTTP tests run local servers on free loopback ports. Results arrive
 * asynchronously, so they are awaited with runUntil before checking the engine log.
 */
package com.ralvivia.displayaudio.navi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

public class ServicesTest extends NaviHarness {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A numeric loopback address is used both to bind the local servers and to build the request
     * URLs.
     */
    private final String loopback = InetAddress.getLoopbackAddress().getHostAddress();

    @Test
    public void nmeaServiceRelaysSentencesAndIsRestartedWhenTheyStop() throws Exception {
        startNavigation();
        // The first recorded start with an explicit component must be the NMEA service.
        Intent started = shadowOf(app).getAllStartedServices().stream()
                .filter(intent -> intent.getComponent() != null).findFirst().get();
        assertEquals(AtlanNMEAService.class.getName(), started.getComponent().getClassName());
        // The recorded intent is run through a ServiceController, which creates the service and
        // delivers start id 1.
        ServiceController<AtlanNMEAService> service = Robolectric.buildService(AtlanNMEAService.class, started).create().startCommand(0, 1);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // No GPS listener exists right after the start, and one exists after a second of looper
        // time. The registration is therefore posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        GpsStatus.NmeaListener nmea = ReflectionHelpers.getField(service.get(), "mNMEAListener");
        // Each sentence must reach nativeSendNMEAData unchanged.
        nmea.onNmeaReceived(1000, "$GPGGA,123519,4807.038,N");
        assertTrue(engine().contains("nativeSendNMEAData($GPGGA,123519,4807.038,N)"));

        Intent[] stopped = new Intent[1];
        // With no further sentences, the service must be stopped within six seconds and then
        // started again with an intent equal to the first. filterEquals compares action,
        // component, data and categories, not extras.
        assertTrue(runUntil(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null, 6));
        assertTrue(started.filterEquals(stopped[0]));
        List<Intent> starts = shadowOf(app).getAllStartedServices();
        assertTrue(started.filterEquals(starts.get(starts.size() - 1)));

        // Started again, the instance keeps one listener; destroyed, it keeps none and stops monitoring.
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        service.destroy();
        assertTrue(shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(runUntil(() -> shadowOf(app).getNextStoppedService() != null, 5));
    }

    @Test
    public void httpGetHandsBodyOrFailureToTheEngine() throws Exception {
        // Port 0 lets the system choose a free port. The handler answers every request on /route
        // with a fixed body.
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/route", exchange -> {
            byte[] body = "route data".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://" + loopback + ":" + server.getAddress().getPort() + "/route";
        try {
            new AtlanNetService().MgrPlusDataGet(url, 5000, 41);
            // A success reports the body as hex, status 1 and the caller's id 41.
            assertTrue(runUntil(() -> engine().contains("setResult(" + hex("route data".getBytes(UTF_8)) + ", 1, 41)"), 5));
        } finally {
            server.stop(0);
        }
        // With the server stopped the connection fails, which is reported with an empty body,
        // status 0 and id 42.
        new AtlanNetService().MgrPlusDataGet(url, 5000, 42);
        assertTrue(runUntil(() -> engine().contains("setResult(, 0, 42)"), 5));
    }

    @Test
    public void httpConnectTimeoutIsCappedAndReportedAsFour() throws Exception {
        // A listener whose accept queue is full leaves further connects unanswered.
        List<Socket> queued = new ArrayList<>();
        // The backlog of 1 lets the queue fill after few connects. The sockets stay open in the
        // list until the finally block, so the queue stays full.
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            for (int i = 0; i < 4; i++) {
                Socket socket = new Socket();
                queued.add(socket);
                try {
                    socket.connect(full.getLocalSocketAddress(), 300);
                } catch (java.io.IOException expected) {
                    // the queue is full
                }
            }
            long start = System.currentTimeMillis();
            // 60000 ms is asked for as the timeout.
            new AtlanNetService().MgrPlusDataGet("http://" + loopback + ":" + full.getLocalPort() + "/", 60000, 43);
            assertTrue(runUntil(() -> engine().contains("setResult(, 4, 43)"), 20));
            long elapsed = System.currentTimeMillis() - start;
            // A result within 12 to 16 seconds shows that the wait was cut far below 60 s, and
            // status 4 shows that it was reported as a timeout.
            assertTrue("took " + elapsed, elapsed >= 12000 && elapsed < 16000);
        } finally {
            for (Socket socket : queued) {
                socket.close();
            }
        }
    }

    @Test
    public void regServiceKeepsValuesUntilDeleted() {
        AtlanRegService reg = new AtlanRegService();
        reg.SetStringValue("lastRoute", "home");
        // A second instance sees the value, so the store is shared across instances.
        assertEquals("home", new AtlanRegService().GetStringValue("lastRoute"));
        reg.DeleteValue("lastRoute");
        assertNull(reg.GetStringValue("lastRoute"));
    }

    @Test
    public void sharedMemoryCreatesFolderAndHandsItToEngine() throws Exception {
        File folder = new File(tmp.getRoot(), "files/shared/atlan");
        // The folder is nested and does not exist yet. Initialize must create all of its levels
        // and pass the path to setDirectory.
        AtlanSharedMemory.Initialize(folder.getPath());
        assertTrue(folder.isDirectory());
        assertTrue(engine().contains("setDirectory(" + folder.getPath() + ")"));
    }

    /** Writes the value and a marker into a parcel, reads it back and checks that the marker follows. */
    private static <T> T throughParcel(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // The marker is read back after the copy, so a creator that reads more or less than was
        // written fails the check.
        parcel.writeInt(99);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        assertEquals(99, parcel.readInt());
        return copy;
    }

    @Test
    public void parcelsCarryDataOnlyWhenSizeIsPositive() {
        AtlanMsgParcel msg = new AtlanMsgParcel();
        msg.SetMsgID(11);
        msg.SetParam(12);
        msg.SetDataSize(2);
        msg.SetDataArray(new byte[] {7, 8});
        AtlanMsgParcel copy = throughParcel(msg, AtlanMsgParcel.CREATOR);
        assertEquals(11, copy.GetMsgID());
        assertEquals(12, copy.GetParam());
        assertEquals(2, copy.GetDataSize());
        assertArrayEquals(new byte[] {7, 8}, copy.GetDataArray());

        AtlanTPEGParcel tpeg = new AtlanTPEGParcel();
        tpeg.SetMsgID(13);
        tpeg.SetParam(14);
        // Size 0 with a non-null array: the copy has no array, and the marker check shows the
        // array was never written.
        tpeg.SetDataSize(0);
        tpeg.SetDataArray(new byte[] {9});
        AtlanTPEGParcel tpegCopy = throughParcel(tpeg, AtlanTPEGParcel.CREATOR);
        assertEquals(13, tpegCopy.GetMsgID());
        assertEquals(14, tpegCopy.GetParam());
        assertNull(tpegCopy.GetDataArray());
    }
}
