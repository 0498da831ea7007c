/*
 * Exercises the activation screen with ProxyServer standing in for the server. The PIN field
 * enables the button at four characters, and a tap sends the PIN to /ActivateMobile/. A successful
 * answer stores KEY3, fetches the telemetry address and opens ExitActivity; a refused PIN or a
 * failure shows a snackbar instead. activate types the PIN, taps the button and checks that the
 * screen is waiting. snackbar returns the message being shown, or null when there is none.
 */
package ru.ixsalia.tracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.HttpUrl;
import ru.ixsalia.tracker.ProxyServer;
import ru.ixsalia.tracker.R;
import ru.ixsalia.tracker.ui.app_activate.AppActivityActivate;
import ru.ixsalia.tracker.ui.app_exit.ExitActivity;

@RunWith(RobolectricTestRunner.class)
public class AppActivityActivateTest {
    @Rule
    public final ProxyServer proxy = new ProxyServer();

    private final AppActivityActivate activity = Robolectric.setupActivity(AppActivityActivate.class);
    private final EditText pin = activity.findViewById(R.id.pin_code_activate);
    private final Button button = activity.findViewById(R.id.button);
    private final SharedPreferences prefs = activity.getSharedPreferences("iTaxi", Context.MODE_PRIVATE);

    private void activate(String code) {
        pin.requestFocus();
        pin.setText(code);
        button.performClick();
        // The progress bar shows right after the tap, while the request is pending.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar_wait_sms).getVisibility());
    }

    private String snackbar() {
        // Material's snackbar text view exists in the decor view only while a snackbar is shown,
        // hence the null result.
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void pinEnablesButtonAtFourCharactersAndClearIconEmptiesIt() {
        pin.requestFocus();
        pin.setText("123");
        assertFalse(button.isEnabled());
        pin.setText("1234");
        assertTrue(button.isEnabled());
        // Index 2 is the right-hand compound drawable, the clear icon that appears once four
        // characters are typed.
        assertNotNull(pin.getCompoundDrawables()[2]);

        long now = SystemClock.uptimeMillis();
        // A touch 5 px from the right edge lands on that icon. It empties the field, and the empty
        // field disables the button again.
        pin.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pin.getWidth() - 5, pin.getHeight() / 2f, 0));
        assertEquals("", pin.getText().toString());
        assertFalse(button.isEnabled());
    }

    @Test
    public void rightPinStoresKey3AndAddressThenOpensMainScreen() throws Exception {
        proxy.answer("/ActivateMobile/", 200, "{\"result\":\"done\",\"err_txt\":\"Activated\",\"KEY3\":\"k3\"}");
        proxy.answerGetIp();
        activate("1234");

        HttpUrl url = ProxyServer.url(proxy.take("/ActivateMobile/"));
        assertEquals("1234", url.queryParameter("PIN"));
        assertEquals(prefs.getString("KEY2", ""), url.queryParameter("KEY2"));
        // KEY2 is generated by the activity, stored in the preferences and sent as stored: an M,
        // 28 hex digits, then a V.
        assertTrue(url.queryParameter("KEY2").matches("M[0-9a-f]{28}V"));
        assertEquals("Android 15", url.queryParameter("PlatformName"));
        assertEquals("1.0.1", url.queryParameter("Ver"));
        assertEquals("SoftTracker", url.queryParameter("OemInfo"));
        // Finishing marks the end of the flow; only after that is the get_ip request expected,
        // carrying the KEY3 from the activation answer.
        ProxyServer.await(() -> activity.isFinishing());
        assertEquals("k3", ProxyServer.url(proxy.take("/dev/get_ip/")).queryParameter("KEY3"));
        assertEquals("k3", prefs.getString("KEY3", ""));
        assertEquals(String.valueOf(proxy.server.getPort()), prefs.getString("Port", ""));
        // The err_txt of a "done" answer is shown in the dialog, and the PIN field is locked.
        assertEquals("Activated", ((TextView) activity.findViewById(R.id.dialog_message_textView1)).getText().toString());
        assertFalse(pin.isEnabled());
        assertEquals(ExitActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addressErrorAfterActivationStillOpensMainScreen() throws Exception {
        proxy.answer("/ActivateMobile/", 200, "{\"result\":\"done\",\"err_txt\":\"Activated\",\"KEY3\":\"k3\"}");
        // A 500 from /dev/get_ip/ leaves Port empty, yet the flow still ends in ExitActivity, so a
        // failed address fetch does not undo the activation.
        proxy.answer("/dev/get_ip/", 500, "");
        activate("1234");
        ProxyServer.await(() -> activity.isFinishing());
        assertEquals("k3", prefs.getString("KEY3", ""));
        assertEquals("", prefs.getString("Port", ""));
        assertEquals(ExitActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedPinErrorStatusAndNetworkFailureShowSnackbars() throws Exception {
        proxy.answer("/ActivateMobile/", 200, "{\"result\":\"error\",\"err_txt\":\"Unknown PIN\"}");
        activate("1111");
        ProxyServer.await(() -> snackbar() != null);
        assertEquals("Unknown PIN", snackbar());
        // A refusal empties the PIN field and stores no KEY3.
        assertEquals("", pin.getText().toString());
        assertEquals("", prefs.getString("KEY3", ""));

        proxy.answer("/ActivateMobile/", 500, "");
        activate("3333");
        // Each await waits for the snackbar to change from the previous message. An HTTP error
        // keeps the typed PIN, unlike a refusal.
        ProxyServer.await(() -> !"Unknown PIN".equals(snackbar()));
        assertEquals("HTTP 500 Server Error", snackbar());
        assertEquals("3333", pin.getText().toString());

        // With the server shut down, the proxy properties still point to its port, so the
        // connection fails. The message then names that port, the PIN is kept and the activity
        // stays open.
        proxy.server.shutdown();
        activate("2222");
        ProxyServer.await(() -> !snackbar().startsWith("HTTP 500"));
        assertTrue(snackbar().contains(String.valueOf(proxy.server.getPort())));
        assertEquals("2222", pin.getText().toString());
        assertFalse(activity.isFinishing());
    }
}
