/*
 * Acts as the app's main screen and gate: with no KEY3 stored, it forwards to the activation
 * screen and finishes. Otherwise it wires the exit button to a confirmation dialog, asks for
 * location permissions, binds and starts TelemetryService, registers its Messenger with it and
 * moves the task to the background. Permission results lead to OnConnectGps, whose client triggers
 * onConnected to check the location settings and prompt the user when they need changing. A
 * service message with arg1 equal to 3 clears KEY3 and restarts this activity, which then
 * redirects to activation.
 */
package ru.ixsalia.tracker.ui.app_exit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import ru.ixsalia.tracker.R;
import ru.ixsalia.tracker.config.Config;
import ru.ixsalia.tracker.databinding.ActivityExitBinding;

public class ExitActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private ActivityExitBinding binding;

    /**
     * The platform permission name written out as a string; it is requested in
     * onRequestPermissionsResult once fine location is granted.
     */
    public static final String ACCESS_BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION";

    /**
     * Request code shared by both permission requests; onRequestPermissionsResult matches on it.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    ServiceConnection sConn;
    /**
     * Stays null until onServiceConnected sets it.
     */
    Messenger mService = null;
    /**
     * Created along with the activity; its handler receives whatever the service sends to the
     * replyTo set at registration.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    //Настройки GPS
    LocationRequest mLocationRequest;
    /**
     * Rebuilt on every OnConnectGps call, with this activity as both callback listeners.
     */
    GoogleApiClient mGoogleApiClient;
    PendingResult<LocationSettingsResult> result;
    /**
     * Request code for the location-settings resolution dialog started in onConnected.
     */
    static final int REQUEST_LOCATION = 199;

    /**
     * Set only when Config.isDebug is true; onDestroy cancels it when present.
     */
    Timer CurrentTimer;

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences prefs = getSharedPreferences("iTaxi", MODE_MULTI_PROCESS);
        // An empty or missing KEY3 means activation hasn't completed, so the rest of onCreate is
        // skipped and binding stays null.
        if(prefs.getString("KEY3", "").equals(""))
        {
            Intent intent = new Intent(this, ru.ixsalia.tracker.ui.app_activate.AppActivityActivate.class);
            startActivityForResult(intent, 1);
            finish();
        } else {
            binding = ru.ixsalia.tracker.databinding.ActivityExitBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());

            binding.exitApp.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    DialogFragment dialog = new ru.ixsalia.tracker.ui.app_exit.ConfirmExitDialogFragment();
                    dialog.show(getSupportFragmentManager(), "Confirm");
                }

            });
            // Its dialog and permission request do not block the steps below, which run at once.
            checkLocationPermission();

            TextView logs = binding.logcat;
            if (Config.isDebug) {
                logs.setVisibility(View.VISIBLE);
                CurrentTimer = new Timer();
                // Fires every 1000 ms starting immediately, and hops to the UI thread to dump
                // logcat into the text view.
                CurrentTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        ExitActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // logcat -d prints the current buffer and exits, so the read
                                    // loop below ends at end of stream.
                                    Process process = Runtime.getRuntime().exec("logcat -d");
                                    BufferedReader reader = new BufferedReader(
                                            new InputStreamReader(process.getInputStream()));

                                    StringBuilder log = new StringBuilder();
                                    String line = "";
                                    while (true) {
                                        try {
                                            if (((line = reader.readLine()) == null)) break;
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        // Inserting at 0 puts the newest line first; readLine has
                                        // already stripped the line endings.
                                        log.insert(0, line);
                                    }
                                    reader.close();
                                    process.destroy();
                                    logs.setText(log.toString());

                                } catch (IOException e) {
                                }
                            }
                        });
                    }
                }, 0, 1000);
            }


            try {
                sConn = new ServiceConnection() {

                    @Override
                    public void onServiceDisconnected(ComponentName name) {

                    }

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        mService = new Messenger(service);
                        try {
                            Message msg = new Message();
                            // registers this activity's messenger with the service
                            msg.what = ru.ixsalia.tracker.services.TelemetryService.MSG_REGISTER_CLIENT;
                            msg.replyTo = mMessenger;
                            mService.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // With flags 0 the bind does not create the service; startService below creates
                // it, and then onServiceConnected fires. res is true when the service was found
                // and the bind was accepted.
                boolean res = bindService(new Intent(this, ru.ixsalia.tracker.services.TelemetryService.class).setPackage(getPackageName()), sConn, 0);
                if (res) {
                    startService(new Intent(this, ru.ixsalia.tracker.services.TelemetryService.class).setPackage(getPackageName()));
                    // Sends the whole task to the background right after the service is started.
                    this.moveTaskToBack(true);
                }

            } catch (Exception ex) {
                Log.e("iTaxi", ex.getMessage());
            }


        }

    }

    /**
     * Returns true after starting OnConnectGps when both fine and coarse location are already
     * granted. Otherwise it shows an explanation whose ok button requests both, and the answer
     * arrives in onRequestPermissionsResult.
     */
    public boolean checkLocationPermission(){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

            OnConnectGps();

            return true;
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.title_location_permission)
                    .setMessage(R.string.text_location_permission)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(ExitActivity.this,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                    MY_PERMISSIONS_REQUEST_LOCATION);
                        }
                    })
                    .create();
            // Not cancelable, so the only way out is ok, which always leads to the permission
            // request.
            dialog.setCancelable(false);
            dialog.show();

            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // For the first request grantResults[0] is coarse location, which is first in its
                // array; for the background request it is background location.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(this, ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // background location is requested with the same request code, so its
                        // result comes back here and OnConnectGps() runs again; once it is granted
                        // it is not asked for again
                        ActivityCompat.requestPermissions(this, new String[]{ACCESS_BACKGROUND_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                    }
                }
                // OnConnectGps runs whether or not anything was granted.
                OnConnectGps();
            }
            break;
            default:
                // Any other request code also ends in OnConnectGps.
                OnConnectGps();
        }
    }

    /**
     * the debug timer and the binding to TelemetryService end with this screen; the service runs on
     */
    @Override
    protected void onDestroy() {
        if (CurrentTimer != null)
            CurrentTimer.cancel();
        if (sConn != null)
            unbindService(sConn);
        super.onDestroy();
    }

    /**
     * Called from ConfirmExitDialogFragment's yes button; it stops TelemetryService and then kills
     * the app's own process.
     */
    public void ExitApp() {
        try {
            stopService(new Intent(this, ru.ixsalia.tracker.services.TelemetryService.class));
        } catch (Exception e) {
            Log.d("iTaxi", "Error3->" + e.toString());
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void OnConnectGps() {
        // Below API 23 no client is built; the system location settings screen opens instead, and
        // onConnected is not reached from here.
        if (Build.VERSION.SDK_INT >= 23) {
            // each permission result calls this again; the client before is let go first
            if (mGoogleApiClient != null)
                mGoogleApiClient.disconnect();
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            // Connecting is asynchronous; success calls onConnected, and failure calls
            // onConnectionFailed, which does nothing.
            mGoogleApiClient.connect();
        } else {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // High accuracy, an interval of 30 000 ms and a fastest interval of 5 000 ms; this request
        // is used here only to check whether the device settings can meet it.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(30 * 1000)
                .setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        builder.setAlwaysShow(true);

         result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                // SUCCESS means the settings already fit and nothing is done; RESOLUTION_REQUIRED
                // starts the system dialog to change them, with its result sent to this activity
                // under REQUEST_LOCATION; other codes are ignored.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(ExitActivity.this, REQUEST_LOCATION);
                        } catch (IntentSender.SendIntentException e) { }
                        break;
                }
            }
        });

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Handles the messages TelemetryService sends to mMessenger; as an inner class it calls the
     * activity's stopService, preferences and startActivityForResult. It is built with no Looper
     * argument, so it runs on the thread that created the activity.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only a message whose arg1 is 3 is acted on; every other message is ignored.
            if (msg.arg1 == 3) {
                try {
                    stopService(new Intent(ExitActivity.this, ru.ixsalia.tracker.services.TelemetryService.class));

                    SharedPreferences prefs = getSharedPreferences("iTaxi", MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("KEY3");
                    // apply updates the in-memory preferences at once, so the new ExitActivity
                    // started below already sees KEY3 missing and redirects to activation.
                    editor.apply();

                    Intent intent = new Intent(ExitActivity.this, ExitActivity.class);
                    startActivityForResult(intent, 1);
                    finish();
                } catch (Exception e) {
                    Log.d("iTaxi", "Error3->" + e.toString());
                }
            }
        }
    }

}
