package ru.ixsalia.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ixsalia.tracker.services.TelemetryService;

/**
 * Starts the app under Robolectric, its host here, and does Android's part and no more: it starts the
 * launcher activity and each activity the app starts, creates TelemetryService when the app starts it
 * (its binder goes to the app's connection), grants the location permissions the app asks for, acts
 * as the phone's keyboard and touch (the PIN, the activate button, the permission dialog's button and,
 * with -Dexit=SECONDS, once that many seconds have passed, Exit with No and then Exit with Yes) and as its
 * GPS receiver (one NMEA sentence of the file a second), and prints what each screen shows and the
 * service's notification. The run ends when the app ends its process. Not a test: the README's test
 * command does not run it.
 *
 * mvn -q test -Dtest=Launch -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -Dpin=NNNN -Dnmea=FILE -Dseconds=N [-Dexit=N]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication android = shadowOf(app);
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final ServiceController<TelemetryService> service = Robolectric.buildService(TelemetryService.class);
    private final long started = System.currentTimeMillis();
    private boolean serviceCreated;
    private Activity typedInto;
    private ShadowActivity.PermissionsRequest granted;
    private String shown = "";
    private int notifications;

    @Test
    public void run() throws Exception {
        List<String> nmea = Files.readAllLines(Paths.get(System.getProperty("nmea", "src/test/resources/drive.nmea")));
        long end = started + 1000L * Integer.getInteger("seconds", 60);
        android.setComponentNameAndServiceForBindService(new ComponentName(app, TelemetryService.class), service.get().onBind(null));
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        long nextSentence = 0;
        int sentence = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = android.getNextStartedActivity()) != null)
                start(intent);
            if (android.getNextStartedService() != null && !serviceCreated) {
                service.create().startCommand(0, 1);
                serviceCreated = true;
            }
            if (android.getNextStoppedService() != null && serviceCreated) {
                service.destroy();
                serviceCreated = false;
            }
            if (ended())
                return;
            Activity top = top();
            if (top != null) {
                actAsUser(top);
                grantPermissions(top);
                print(top);
                exitWhenDue(top);
            }
            if (ended())
                return;
            if (serviceCreated && sentence < nmea.size() && System.currentTimeMillis() >= nextSentence) {
                LocationManager gps = service.get().getSystemService(LocationManager.class);
                shadowOf(gps).simulateNmeaMessage(nmea.get(sentence++), System.currentTimeMillis());
                nextSentence = System.currentTimeMillis() + 1000;
            }
            Thread.sleep(50);
        }
    }

    private void start(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("[start] not on this host: " + intent);
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("[start] " + type.getSimpleName());
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** The newest activity that is not finishing; finished ones are destroyed as Android would. */
    private Activity top() {
        Activity top = null;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
            } else
                top = controller.get();
        }
        return top;
    }

    private void actAsUser(Activity top) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing() && !shadowOf(dialog).isCancelable()) {
            tap(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
        }
        EditText pin = top.findViewById(R.id.pin_code_activate);
        String typed = System.getProperty("pin", "");
        if (pin != null && typedInto != top && !typed.isEmpty() && pin.isEnabled()) {
            typedInto = top;
            pin.requestFocus();
            for (char c : typed.toCharArray())
                pin.getText().append(c);
            print(top);
            tap(top.findViewById(R.id.button));
        }
    }

    /** With -Dexit, once its seconds have passed and the main screen shows no dialog: Exit, No, Exit, Yes. */
    private void exitWhenDue(Activity top) {
        Integer exit = Integer.getInteger("exit");
        Button exitApp = top.findViewById(R.id.exit_app);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (exit != null && exitApp != null && (dialog == null || !dialog.isShowing())
                && System.currentTimeMillis() >= started + 1000L * exit) {
            tapExit(top, exitApp, DialogInterface.BUTTON_NEGATIVE);
            print(top);
            tapExit(top, exitApp, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /** Taps Exit, prints the confirm dialog and taps its answer. */
    private void tapExit(Activity top, Button exitApp, int answer) {
        tap(exitApp);
        shadowOf(Looper.getMainLooper()).idle();
        print(top);
        tap(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Button button) {
        System.out.println("[touch] " + button.getText());
        button.performClick();
    }

    /** Whether the app has ended its process: Android runs none of its code after that. */
    private boolean ended() {
        if (!ShadowProcess.wasKilled(Process.myPid()))
            return false;
        System.out.println("[process] the app ended its process");
        return true;
    }

    private void grantPermissions(Activity top) {
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null || request == granted)
            return;
        granted = request;
        System.out.println("[grant] " + Arrays.toString(request.requestedPermissions));
        android.grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void print(Activity top) {
        StringBuilder screen = new StringBuilder();
        texts(top.getWindow().getDecorView(), screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            texts(dialog.getWindow().getDecorView(), screen.append(" || dialog:"));
        if (!screen.toString().equals(shown))
            System.out.println("[" + top.getClass().getSimpleName() + "]" + screen);
        shown = screen.toString();
        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        if (all.size() != notifications)
            for (Notification n : all)
                System.out.println("[notification] channel " + n.getChannelId() + ", ongoing "
                        + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) + ", foreground " + serviceCreated);
        notifications = all.size();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof EditText && ((EditText) view).getText().length() == 0)
            out.append(" | (").append(((EditText) view).getHint()).append(")");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(" | ").append(((TextView) view).getText()).append(view.isEnabled() ? "" : " (disabled)");
        else if (view instanceof ProgressBar)
            out.append(" | (waiting)");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }
}
