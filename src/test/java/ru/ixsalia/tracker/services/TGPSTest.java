/*
 * Runs TGPS inside a created TelemetryService and acts as the phone's GPS receiver through
 * Robolectric's location manager. NMEA sentences or a network Location go in. The Bundles of the
 * fix messages that TGPS's timer sends to a client registered with MSG_REGISTER_CLIENT come out.
 * Every test goes through feed, which pushes the sentences, runs the main looper until new fixes
 * arrive and returns the last one. The cases cover degree conversion, the type-7 network fallback,
 * stopping the timer and the rules for adding distance.
 */
package ru.ixsalia.tracker.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.ixsalia.tracker.ProxyServer;

/** TGPS as TelemetryService creates it, fed as the phone's GPS receiver; its fix messages reach a registered client. */
@RunWith(RobolectricTestRunner.class)
public class TGPSTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Bundle> fixes = new CopyOnWriteArrayList<>();
    private ServiceController<TelemetryService> service;
    private ShadowLocationManager gps;

    @Before
    public void start() throws Exception {
        // Location permission is granted before create, because without it TGPS does not register
        // its receiver and no sentence would reach it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        service = Robolectric.buildService(TelemetryService.class).create();
        gps = shadowOf(service.get().getSystemService(LocationManager.class));
        Message register = Message.obtain(null, TelemetryService.MSG_REGISTER_CLIENT);
        // The reply handler runs on the main looper, so fixes only grows while the looper is
        // idled, as feed and ProxyServer.await do.
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper(), message -> fixes.add(message.getData())));
        new Messenger(service.get().onBind(null)).send(register);
    }

    @After
    public void stop() {
        service.destroy();
    }

    /** Feeds the sentences and returns a fix message that TGPS's timer sent after them. */
    private Bundle feed(String... sentences) throws InterruptedException {
        for (String sentence : sentences)
            gps.simulateNmeaMessage(sentence, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        int seen = fixes.size();
        // Waiting for two new messages rather than one means the last of them comes from a tick
        // that began after the sentences were handled, not from one already under way.
        ProxyServer.await(() -> fixes.size() >= seen + 2);
        return fixes.get(fixes.size() - 1);
    }

    private static String gga(int second, double minutes, int quality, int satellites) {
        // With second 1 and minutes 45.0 this gives
        // "$GPGGA,100001.00,5545.0000,N,03737.2000,E,1,08,...", and 55 + 45/60 and 37 + 37.2/60
        // are the 55.75 and 37.62 that the assertions expect.
        return String.format(Locale.ROOT, "$GPGGA,1000%02d.00,55%07.4f,N,03737.2000,E,%d,%02d,0.9,150.0,M,14.0,M,,", second, minutes, quality, satellites);
    }

    private static String rmc(int second, double minutes, double knots) {
        return String.format(Locale.ROOT, "$GPRMC,1000%02d.00,A,55%07.4f,N,03737.2000,E,%.1f,0.0,171226,,,A", second, minutes, knots);
    }

    @Test
    public void ggaAndRmcGiveDegreesSpeedCourseSatellitesAndType() throws Exception {
        // South and west give negative degrees. 33 + 52.1234/60 = 33.868723 is expected as
        // -33.86872, and 151 + 12.5678/60 = 151.209463 as -151.20946, so both are rounded to five
        // places. The speed of 10.0 knots times 1.852 gives 18.52.
        Bundle fix = feed("$GNGGA,101500.00,3352.1234,S,15112.5678,W,2,11,0.8,20.0,M,0.0,M,,",
                "$GNRMC,101500.00,A,3352.1234,S,15112.5678,W,10.0,123.4,171226,,,A");
        assertEquals(-33.86872, fix.getDouble("Latitude"), 1e-9);
        assertEquals(-151.20946, fix.getDouble("Longitude"), 1e-9);
        assertEquals(18.52, fix.getDouble("Speed"), 1e-9);
        assertEquals(123.4, fix.getDouble("CourseMadeGood"), 1e-9);
        assertEquals(11, fix.getInt("NumberOfSatellites"));
        assertEquals(2, fix.getInt("GPSType"));

        fix = feed(gga(1, 45.0, 1, 8));
        assertEquals(55.75, fix.getDouble("Latitude"), 1e-9);
        assertEquals(37.62, fix.getDouble("Longitude"), 1e-9);
        assertEquals(1, fix.getInt("GPSType"));
    }

    @Test
    public void networkLocationIsSentAsType7UntilGgaGivesAFix() throws Exception {
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(10.5);
        network.setLongitude(20.25);
        gps.simulateLocation(network);
        // A null entry feeds nothing. An RMC, and a GGA whose fix quality is 0, both leave the
        // network location in place; only the quality-1 GGA after the loop replaces it.
        for (String sentence : new String[]{null, rmc(0, 45.0, 0), gga(1, 45.0, 0, 0)}) {
            Bundle fix = sentence == null ? feed() : feed(sentence);
            assertEquals(7, fix.getInt("GPSType"));
            assertEquals(10.5, fix.getDouble("Latitude"), 1e-9);
            assertEquals(20.25, fix.getDouble("Longitude"), 1e-9);
        }
        assertEquals(55.75, feed(gga(2, 45.0, 1, 8)).getDouble("Latitude"), 1e-9);
    }

    @Test
    public void repeatedInitGpsLeavesOneTimerThatFinishAllStops() throws Exception {
        TGPS receiver = service.get().ConnectGPS;
        // A second initGps call on a receiver that is already running; afterwards finishAll must
        // leave no timer still sending.
        receiver.initGps(service.get().mMessenger);
        feed();
        receiver.finishAll();
        // The sleep and idle deliver fixes already in flight, so sent counts only what comes after
        // finishAll. The 1.5 s wait spans more than one tick of the one-second timer.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        int sent = fixes.size();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, fixes.size());
    }

    @Test
    public void distanceAddsFastStepsWithSatellitesAndDropsJumps() throws Exception {
        // Each latitude step of 0.0054 minutes is 0.0054 × 1852 m ≈ 10.0 m, and 19.4 knots is
        // about 36 km/h. The first fast step is added, but the one at 1.0 knot is not.
        assertEquals(0, feed(gga(0, 45.0, 1, 8), rmc(0, 45.0, 19.4)).getDouble("Distance"), 0);
        double step = feed(rmc(1, 45.0054, 19.4)).getDouble("Distance");
        assertEquals(10.0, step, 0.2);
        assertEquals(step, feed(rmc(2, 45.0108, 1.0)).getDouble("Distance"), 0);
        // After a GGA reporting 2 satellites, the next step is not added either.
        assertEquals(step, feed(gga(3, 45.0108, 1, 2), rmc(3, 45.0162, 19.4)).getDouble("Distance"), 0);
        // Once a GGA with 8 satellites arrives at 45.0162, the total is 3 steps. The distance is
        // measured from the last counted point at 45.0054, so steps skipped on the way are not
        // lost.
        double total = feed(gga(4, 45.0162, 1, 8)).getDouble("Distance");
        assertEquals(3 * step, total, 0.5);
        // A jump of 0.54 minutes, about 1000 m in one second, is dropped.
        assertEquals(total, feed(rmc(5, 45.5562, 19.4)).getDouble("Distance"), 0);
    }
}
