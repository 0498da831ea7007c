/*
 * Robolectric tests that drive ExitActivity through its start and exit paths. Without a stored
 * KEY3 preference it sends the user to activation. With KEY3 it leads the user through the
 * location-permission requests, starts and binds TelemetryService, registers a Play Services
 * client, and offers an exit dialog. A 401 from the server clears KEY3 and restarts the activity.
 * startActivated prepares the shared preferences and the service binder before the activity is
 * built, and stopService undoes the static Config change and stops the service after each test.
 */
package ru.ixsalia.tracker.ui.app_exit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Messenger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

import ru.ixsalia.tracker.ProxyServer;
import ru.ixsalia.tracker.R;
import ru.ixsalia.tracker.config.Config;
import ru.ixsalia.tracker.services.TelemetryService;
import ru.ixsalia.tracker.services.TelemetryServiceTest;
import ru.ixsalia.tracker.ui.app_activate.AppActivityActivate;

/**
 * Robolectric queues work posted to the main looper, so each test idles the looper after a click
 * before it checks dialogs, permission requests or services.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitActivityTest {
    /**
     * Only the last test registers answers, and it does so before startActivated, so they are
     * ready when the service begins sending requests.
     */
    @Rule
    public final ProxyServer proxy = new ProxyServer();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this stays null unless the test called
     * startActivated; stopService relies on that.
     */
    private ServiceController<TelemetryService> service;

    /** Activated, with the service's binder handed to the app's connection as Android would. */
    private ExitActivity startActivated() {
        // A stored KEY3 is what separates an activated app from
        // withoutKey3OpensActivationAndFinishes. commit() writes synchronously, so the value is
        // there before the activity reads it.
        app.getSharedPreferences("iTaxi", Context.MODE_PRIVATE).edit().putString("KEY3", "k3").commit();
        // create() runs only onCreate. The binder from onBind(null) is registered with the shadow,
        // so the activity's bindService receives this same instance, which the tests later message
        // and stop.
        service = Robolectric.buildService(TelemetryService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TelemetryService.class), service.get().onBind(null));
        // setupActivity takes the activity through create, start and resume before returning.
        return Robolectric.setupActivity(ExitActivity.class);
    }

    @After
    public void stopService() {
        // Undoes the 0 that unauthorizedPostStopsTrackingAndReturnsToActivation sets, so the
        // static value does not carry into later tests.
        Config.TInStopTime = 45;
        if (service != null)
            TelemetryServiceTest.stop(service);
    }

    @Test
    public void withoutKey3OpensActivationAndFinishes() {
        // No KEY3 is written here, so the activity should launch activation and finish itself.
        ExitActivity activity = Robolectric.setupActivity(ExitActivity.class);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivityActivate.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withKey3AsksForLocationAndStartsTheService() {
        ExitActivity activity = startActivated();
        // No location permission is granted in this test, so the explanation dialog comes first.
        // It cannot be cancelled, so its positive button is the only way on.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.title_location_permission), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)));
        // granted: background location is asked for next, and once it is granted nothing more
        String[] foreground = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Granting first makes the permission checks agree with the result codes passed next,
        // where 0 is PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(foreground);
        // Robolectric only records permission requests and never calls back, so the test delivers
        // the result itself with the same request code.
        activity.onRequestPermissionsResult(ExitActivity.MY_PERMISSIONS_REQUEST_LOCATION, foreground, new int[]{0, 0});
        ShadowActivity.PermissionsRequest background = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ExitActivity.ACCESS_BACKGROUND_LOCATION, background.requestedPermissions[0]);
        shadowOf(app).grantPermissions(ExitActivity.ACCESS_BACKGROUND_LOCATION);
        activity.onRequestPermissionsResult(ExitActivity.MY_PERMISSIONS_REQUEST_LOCATION, background.requestedPermissions, new int[]{0});
        // The same request object means no new request followed the background grant.
        assertSame(background, shadowOf(activity).getLastRequestedPermission());

        // The activity both binds the service (one connection) and starts it.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(TelemetryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withPermissionAPlayServicesClientChecksLocationSettings() {
        // With fine and coarse location granted in advance, no explanation dialog appears and the
        // activity goes straight to the Play Services client, registering itself as the connection
        // callback.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ExitActivity activity = startActivated();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.mGoogleApiClient.isConnectionCallbacksRegistered(activity));
    }

    @Test
    public void exitDialogStopsServiceOnYesOnly() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ExitActivity activity = startActivated();

        activity.findViewById(R.id.exit_app).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The exit dialog is an AppCompat dialog, not the framework AlertDialog used for the
        // permission prompt, so it is fetched through ShadowDialog and cast.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // No must only dismiss the dialog: no service stop and no process kill.
        assertNull(shadowOf(app).getNextStoppedService());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        activity.findViewById(R.id.exit_app).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TelemetryService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // ShadowProcess records killProcess on our own pid instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void unauthorizedPostStopsTrackingAndReturnsToActivation() throws Exception {
        // Every POST to "/" gets 401, and the test expects the activity to answer that with
        // deactivation.
        proxy.answerGetIp();
        proxy.answer("/", 401, "{}");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ExitActivity activity = startActivated();
        SharedPreferences prefs = app.getSharedPreferences("iTaxi", Context.MODE_PRIVATE);
        // Waits until the Port preference is stored from the get-ip answer, so the address the
        // point is posted to is known before a fix is sent.
        ProxyServer.await(() -> prefs.contains("Port"));

        Config.TInStopTime = 0;
        // A Messenger over the service's own binder delivers the fix as a bound client would.
        new Messenger(service.get().onBind(null)).send(TelemetryServiceTest.fix(1, 0, 0, 0));
        ProxyServer.await(activity::isFinishing);
        assertFalse(prefs.contains("KEY3"));
        assertEquals(TelemetryService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The activity relaunches itself. With KEY3 removed, the new instance takes the same route
        // as withoutKey3OpensActivationAndFinishes.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), restart.getComponent().getClassName());
        ExitActivity again = Robolectric.buildActivity(ExitActivity.class, restart).setup().get();
        assertEquals(AppActivityActivate.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
