package ru.ixsalia.tracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

import ru.ixsalia.tracker.R;
import ru.ixsalia.tracker.services.TelemetryService;
import ru.ixsalia.tracker.ui.app_activate.AppActivityActivate;
import ru.ixsalia.tracker.ui.app_exit.ExitActivity;

@RunWith(RobolectricTestRunner.class)
public class ExitActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<TelemetryService> service;

    /** Activated, with the service's binder handed to the app's connection as Android would. */
    private ExitActivity startActivated() {
        app.getSharedPreferences("iTaxi", Context.MODE_PRIVATE).edit().putString("KEY3", "k3").commit();
        service = Robolectric.buildService(TelemetryService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TelemetryService.class), service.get().onBind(null));
        return Robolectric.setupActivity(ExitActivity.class);
    }

    @After
    public void stopService() {
        if (service != null)
            service.destroy();
    }

    @Test
    public void withoutKey3OpensActivationAndFinishes() {
        ExitActivity activity = Robolectric.setupActivity(ExitActivity.class);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivityActivate.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withKey3AsksForLocationAndStartsTheService() {
        ExitActivity activity = startActivated();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.title_location_permission), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)));

        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(TelemetryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void exitDialogStopsServiceOnYesOnly() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ExitActivity activity = startActivated();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.findViewById(R.id.exit_app).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStoppedService());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        activity.findViewById(R.id.exit_app).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TelemetryService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
