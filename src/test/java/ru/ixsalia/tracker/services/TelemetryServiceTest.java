/*
 * Drives TelemetryService with its network calls going through ProxyServer. Fix messages are fed
 * in as TGPS would send them, and the checks cover which are posted to the server, how clients
 * receive them and what onCreate stores. start puts KEY3 into the "iTaxi" preferences, creates the
 * service and waits for the /dev/get_ip/ answer to be stored. withoutTimer then cancels TGPS's
 * timer, so each Message a test sends counts as exactly one tick. Tests change the static Config
 * timings, and tearDown restores them and stops the service.
 */
package ru.ixsalia.tracker.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.RecordedRequest;
import ru.ixsalia.tracker.ProxyServer;
import ru.ixsalia.tracker.config.Config;

@RunWith(RobolectricTestRunner.class)
public class TelemetryServiceTest {
    @Rule
    public final ProxyServer proxy = new ProxyServer();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("iTaxi", Context.MODE_PRIVATE);
    private ServiceController<TelemetryService> service;

    private Messenger start() throws InterruptedException {
        // KEY3 must be stored before create, because onCreate is expected to send it as the KEY3
        // query parameter of /dev/get_ip/.
        prefs.edit().putString("KEY3", "k3").commit();
        proxy.answerGetIp();
        service = Robolectric.buildService(TelemetryService.class).create();
        // The address is fetched asynchronously, and Port appearing in the preferences shows that
        // the service has stored the answer.
        ProxyServer.await(() -> prefs.contains("Port"));
        return new Messenger(service.get().onBind(null));
    }

    /** A fix message as TGPS sends it every second. */
    public static Message fix(int gpsType, double speed, double distance, double course) {
        // arg1 and arg2 are passed on unchanged; a registered client is expected to receive arg1
        // as 2.
        Message message = Message.obtain(null, 1, 2, 8);
        Bundle data = new Bundle();
        data.putInt("GPSType", gpsType);
        data.putDouble("Speed", speed);
        data.putDouble("Distance", distance);
        data.putDouble("CourseMadeGood", course);
        data.putDouble("Latitude", 55.75);
        data.putDouble("Longitude", 37.62);
        data.putInt("NumberOfSatellites", 8);
        data.putLong("TeleTime", 1000L);
        message.setData(data);
        return message;
    }

    /**
     * Destroys the service. Without location permission TGPS never registered its receiver, and
     * finishAll stops at unregisterReceiver before the timer (the phone's process is killed next).
     */
    public static void stop(ServiceController<TelemetryService> service) {
        TGPS gps = service.get().ConnectGPS;
        service.destroy();
        // finishAll did not reach the timer here, so it is cancelled directly; otherwise it would
        // keep ticking into later tests.
        if (gps.CurrentTimer != null)
            gps.CurrentTimer.cancel();
    }

    @After
    public void tearDown() {
        // Config's fields are static and outlive each test, so the timings a test changes are set
        // back here before the next test runs.
        Config.TInMoveTime = 15;
        Config.TInStopTime = 45;
        Config.TTimeMoveStatus = 5;
        Config.TTimeStopStatus = 5;
        if (service != null)
            stop(service);
    }

    /** The started service with TGPS's timer stopped, so that only the test sends it ticks. */
    private Messenger withoutTimer() throws InterruptedException {
        Messenger messenger = start();
        service.get().ConnectGPS.CurrentTimer.cancel();
        // The idle runs any ticks the timer posted before it was cancelled.
        shadowOf(Looper.getMainLooper()).idle();
        return messenger;
    }

    /** Sends the fixes {GPSType, Speed, Distance, CourseMadeGood} as TGPS's ticks and returns those posted, from 1. */
    private List<Integer> posted(double[]... ticks) throws Exception {
        proxy.answer("/", 200, "{}");
        Messenger messenger = withoutTimer();
        int stopTime = Config.TInStopTime;
        Config.TInStopTime = 0; // one post first, so that the count starts after TGPS's own first ticks
        Message first = fix(7, 0, 0, 0);
        // Longitude 0 marks this warm-up post so that the filter below drops it. Each later tick i
        // gets Longitude i + 1, so the lon in a post names its tick, counted from 1.
        first.getData().putDouble("Longitude", 0);
        messenger.send(first);
        shadowOf(Looper.getMainLooper()).idle();
        Config.TInStopTime = stopTime;
        for (int i = 0; i < ticks.length; i++) {
            Message tick = fix((int) ticks[i][0], ticks[i][1], ticks[i][2], ticks[i][3]);
            tick.getData().putDouble("Longitude", i + 1);
            messenger.send(tick);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Integer> posted = new ArrayList<>();
        // Requests are read until none arrives for 2 s. The /dev/get_ip/ request has no lon and
        // the warm-up post has lon 0, so neither is counted.
        for (RecordedRequest request; (request = proxy.server.takeRequest(2, TimeUnit.SECONDS)) != null; ) {
            Matcher lon = Pattern.compile("\"lon\":(\\d+)").matcher(request.getBody().readUtf8());
            if (lon.find() && Integer.parseInt(lon.group(1)) > 0)
                posted.add(Integer.parseInt(lon.group(1)));
        }
        // Sorting makes the result independent of the order in which the posts reach the server.
        Collections.sort(posted);
        return posted;
    }

    @Test
    public void stoppedAndTypes067ArePostedEveryTInStopTimePlusOneTicks() throws Exception {
        Config.TInStopTime = 3;
        Config.TTimeMoveStatus = 0; // any other fast fix switches to moving and is posted at once
        // With TInStopTime 3, a stopped service posts every fourth tick, here ticks 4 and 8. Types
        // 7, 0 and 6 stay stopped despite speed 50, and tick 4 is type 1 but at speed 0, so no
        // tick switches the service to moving.
        assertEquals(Arrays.asList(4, 8), posted(new double[]{7, 50, 0, 0}, new double[]{0, 50, 0, 0}, new double[]{6, 50, 0, 0},
                new double[]{1, 0, 0, 0}, new double[]{7, 50, 0, 0}, new double[]{0, 50, 0, 0}, new double[]{6, 50, 0, 0}, new double[]{6, 50, 0, 0}));
    }

    @Test
    public void movingStatusHysteresisAndItsPostingTriggers() throws Exception {
        Config.TInStopTime = 100;
        Config.TTimeMoveStatus = 2;
        Config.TTimeStopStatus = 2;
        Config.TInMoveTime = 4;
        double[] fast = {1, 20, 0, 0}, slow = {1, 5, 0, 0}, far = {1, 20, 151, 0}, turned = {1, 20, 151, 25}, atStop = {1, 7, 151, 25};
        // Ticks 1 and 2 are fast, but slow tick 3 resets the count. Ticks 4 to 6 switch to moving,
        // being more than TTimeMoveStatus 2, and 6 is posted; 7 is not. Tick 8 at speed 110 is
        // posted, then 9 for its distance of 151 and 10 for its course of 25. Ticks 11 to 14
        // repeat 10 and are not posted. Tick 15 is posted five ticks after 10 because TInMoveTime
        // is 4. Ticks 16 to 18 at speed 7 switch to stopped and post 18, and tick 19 waits on
        // TInStopTime 100.
        assertEquals(Arrays.asList(6, 8, 9, 10, 15, 18), posted(fast, fast, slow, fast, fast, fast /* moving */, fast,
                new double[]{1, 110, 0, 0} /* TSpeedExcess */, far, turned, turned, turned, turned, turned, turned /* TInMoveTime */,
                atStop, atStop, atStop /* stopped */, new double[]{1, 0, 151, 25}));
    }

    @Test
    public void registeredClientsGetFixMessagesUntilUnregistered() throws Exception {
        Messenger messenger = withoutTimer();
        List<Message> received = new ArrayList<>();
        // Message.obtain copies the message, because the looper recycles the one handed to the
        // handler once the handler returns.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), message -> received.add(Message.obtain(message))));
        Message register = Message.obtain(null, TelemetryService.MSG_REGISTER_CLIENT);
        register.replyTo = client;
        messenger.send(register);
        messenger.send(fix(1, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(2, received.get(0).arg1);
        assertEquals(55.75, received.get(0).getData().getDouble("Latitude"), 0);

        Message unregister = Message.obtain(null, TelemetryService.MSG_UNREGISTER_CLIENT);
        unregister.replyTo = client;
        messenger.send(unregister);
        // After unregistering, the same fix must not reach the client.
        messenger.send(fix(1, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }

    @Test
    public void onCreateGoesForegroundAndStoresTheAddressFromGetIp() throws Exception {
        start();
        // onCreate is expected to have gone foreground with an ongoing notification on
        // iTaxi_channel_1, and to have stored the IP and Port from get_ip.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("iTaxi_channel_1", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("http://" + proxy.server.getHostName(), prefs.getString("IP", ""));
        assertEquals(String.valueOf(proxy.server.getPort()), prefs.getString("Port", ""));
        assertEquals("k3", ProxyServer.url(proxy.take("/dev/get_ip/")).queryParameter("KEY3"));
    }

    @Test
    public void postedFixReachesTheServerAsJsonWithKey3() throws Exception {
        proxy.answer("/", 200, "{}");
        Messenger messenger = withoutTimer();
        // TInStopTime 0 makes the very next fix be posted at once.
        Config.TInStopTime = 0;
        messenger.send(fix(1, 0, 12.5, 90));
        shadowOf(Looper.getMainLooper()).idle();
        RecordedRequest post = proxy.take("/");
        assertEquals("POST", post.getMethod());
        assertEquals("k3", post.getHeader("key3"));
        String json = post.getBody().readUtf8();
        // The fix's fields reach the JSON under short keys, with teletime as a quoted string and
        // course keeping its decimal form 90.0.
        assertTrue(json, json.contains("\"gpstype\":1") && json.contains("\"lat\":55.75") && json.contains("\"dist\":12.5")
                && json.contains("\"course\":90.0") && json.contains("\"sat\":8") && json.contains("\"teletime\":\""));
    }
}
