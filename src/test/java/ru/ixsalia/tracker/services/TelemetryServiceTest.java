package ru.ixsalia.tracker.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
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
        prefs.edit().putString("KEY3", "k3").commit();
        proxy.answerGetIp();
        service = Robolectric.buildService(TelemetryService.class).create();
        ProxyServer.await(() -> prefs.contains("Port"));
        return new Messenger(service.get().onBind(null));
    }

    /** A fix message as TGPS sends it every second. */
    public static Message fix(int gpsType, double speed, double distance, double course) {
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

    @After
    public void tearDown() {
        Config.TInStopTime = 45;
        if (service != null)
            service.destroy();
    }

    @Test
    public void onCreateStoresTheAddressFromGetIp() throws Exception {
        start();
        assertEquals("http://" + proxy.server.getHostName(), prefs.getString("IP", ""));
        assertEquals(String.valueOf(proxy.server.getPort()), prefs.getString("Port", ""));
        assertEquals("k3", ProxyServer.url(proxy.take("/dev/get_ip/")).queryParameter("KEY3"));
    }

    @Test
    public void postedFixReachesTheServerAsJsonWithKey3() throws Exception {
        proxy.answer("/", 200, "{}");
        Messenger messenger = start();
        Config.TInStopTime = 0;
        messenger.send(fix(1, 0, 12.5, 90));
        ProxyServer.await(() -> proxy.server.getRequestCount() >= 2);
        RecordedRequest post;
        String json;
        do { // TGPS's own ticks may be posted first
            post = proxy.take("/");
            json = post.getBody().readUtf8();
        } while (!json.contains("\"lat\":55.75"));
        assertEquals("POST", post.getMethod());
        assertEquals("k3", post.getHeader("key3"));
        assertTrue(json, json.contains("\"gpstype\":1") && json.contains("\"lat\":55.75") && json.contains("\"dist\":12.5")
                && json.contains("\"course\":90.0") && json.contains("\"sat\":8") && json.contains("\"teletime\":\""));
    }
}
