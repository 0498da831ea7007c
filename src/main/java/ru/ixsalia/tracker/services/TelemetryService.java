/*
 * Runs as a foreground service that takes GPS fixes as Messenger messages, decides which fixes to
 * upload, and passes every message other than register and unregister on to bound clients. Clients
 * bind, get the Messenger binder and register their replyTo messenger. A message with arg1 2
 * carries a Bundle of fix values that overwrites the one shared CurrentTelemetry object and then
 * runs TelemetrySendTimer_Tick, which keeps a stop/move state and a tick counter to limit uploads.
 * Uploads, and a server address lookup made at creation, go out through asynchronous Retrofit
 * calls.
 */
package ru.ixsalia.tracker.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

import ru.ixsalia.tracker.R;
import ru.ixsalia.tracker.config.Config;
import ru.ixsalia.tracker.data.model.GetIpResponse;
import ru.ixsalia.tracker.data.model.TelemetryRequest;
import ru.ixsalia.tracker.data.model.TelemetryResponse;
import ru.ixsalia.tracker.helper.DateTime;
import ru.ixsalia.tracker.network.SystemApi;
import ru.ixsalia.tracker.network.TelemetryApi;
import ru.ixsalia.tracker.ui.app_exit.ExitActivity;

public class TelemetryService extends Service {
    /**
     * Message "what" codes clients use to add or remove their replyTo messenger; any other code
     * falls to the forwarding branch.
     */
    public static final int MSG_UNREGISTER_CLIENT = 65531;
    public static final int MSG_REGISTER_CLIENT = 65530;
    /**
     * One notification id, shared by notify and startForeground, so both refer to the same ongoing
     * notification.
     */
    static final int myID = 1234;
    /**
     * The no-argument Handler constructor binds the handler to the looper of the thread that
     * builds the service, so all messages, client list changes and ticks run one at a time on that
     * thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Holds the reply messengers of registered clients; it is read and changed only inside
     * handleMessage.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    TGPS ConnectGPS = null;
    /**
     * The single fix record that each arg1 2 message overwrites field by field and that is handed
     * to each telemetry upload.
     */
    private TCurrentTelemetry CurrentTelemetry = new TCurrentTelemetry();
    Notification notification = null;
    PendingIntent pIntent = null;
    String name = "iTaxi_channel";
    /**
     * Channel id used both to look up and to create the channel and to build the notification on
     * Android O and later.
     */
    String id = "iTaxi_channel_1"; 
    String description = "My Background Service";

    public TelemetryService() {
        Log.e("Tracker", "3");
    }
    
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case TelemetryService.MSG_REGISTER_CLIENT:
                        try {

                            // No duplicate check is made, so a client that registers twice is
                            // stored twice and gets each forwarded message twice.
                            mClients.add(msg.replyTo);
                        } catch (Exception ex) {
                            Log.e("iTaxi", "IncomingHandler1->" + ex.toString());
                        }
                        break;
                    case TelemetryService.MSG_UNREGISTER_CLIENT:
                        try {
                            mClients.remove(msg.replyTo);
                        } catch (Exception ex) {
                            Log.e("iTaxi", "IncomingHandler2->" + ex.toString());
                        }
                        break;
                    default:
                        // arg1 2 marks a GPS fix; other arg1 values are only forwarded, for
                        // example the arg1 3 message posted after a 401 reply.
                        if (msg.arg1 == 2) {
                            try {
                                Bundle b = msg.getData();

                                // A missing key yields 0, so a partial Bundle leaves zeros rather
                                // than the previous fix values.
                                CurrentTelemetry.CourseMadeGood = b.getDouble("CourseMadeGood", 0);
                                CurrentTelemetry.Distance = b.getDouble("Distance", 0);
                                CurrentTelemetry.GPSType = b.getInt("GPSType", 0);
                                CurrentTelemetry.Latitude = b.getDouble("Latitude", 0);
                                CurrentTelemetry.Longitude = b.getDouble("Longitude", 0);
                                CurrentTelemetry.NumberOfSatellites = b.getInt("NumberOfSatellites", 0);
                                CurrentTelemetry.Speed = b.getDouble("Speed", 0);
                                CurrentTelemetry.TeleTime = b.getLong("TeleTime", 0);
                                TelemetrySendTimer_Tick();
                            } catch (Exception ex) {
                            }
                        }
                        // Walking from the end lets a dead client be removed at index i without
                        // skipping the client that would move into its slot.
                        for (int i = mClients.size() - 1; i >= 0; i--) {
                            try {
                                Message mm = new Message();
                                mm.what = msg.what;
                                mm.arg1 = msg.arg1;
                                mm.arg2 = msg.arg2;
                                // Each client gets a new Message with the same what, arg1, arg2
                                // and the Bundle returned by msg.getData().
                                mm.setData(msg.getData());
                                mClients.get(i).send(mm);
                            } catch (RemoteException e) {
                                // Если мы тут - клиент помер. Удаляем его из списка
                                Log.e("iTaxi1", "UNREGISTER_CLIENT");
                                // A RemoteException means the client's process is gone; dropping
                                // it keeps later broadcasts from failing on it again.
                                mClients.remove(i);
                            }
                        }
                }
            } catch (Exception ex) {
                // Any other exception is logged so that one bad message does not stop the handler
                // from taking later messages.
                Log.e("iTaxi", "Грохнулся главный поток :" + ex.getMessage());
            }

        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only through this Messenger binder, not through a local
        // binder object.
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) 
    {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is put in the foreground before the GPS work starts.
        sendNotif(R.drawable.ic_start_icon, "");
        // The address lookup runs asynchronously; its reply writes IP and Port into preferences at
        // some later time.
        GetIp();

        ConnectGPS = new TGPS(this);
        // Passing the service's own messenger means messages sent to it arrive in IncomingHandler
        // on the same path as client messages.
        ConnectGPS.initGps(mMessenger);
        Log.e("Tracker", "2");
    }

    private NotificationManager notifManager;
    NotificationCompat.Builder builder;
    private void sendNotif (int resId, String text)
    {
        try
        {
            // The manager is fetched once and reused on later calls.
            if(notifManager == null)
                notifManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // The channel is created only when it is missing, so a channel the system already
                // holds keeps its settings.
                NotificationChannel mChannel = notifManager.getNotificationChannel(id);
                if (mChannel == null)
                {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    mChannel = new NotificationChannel(id, name, importance);
                    mChannel.setDescription(description);
                    mChannel.setSound(null, null);
                    mChannel.enableVibration(false);
                    mChannel.setShowBadge(false);
                    mChannel.setBypassDnd(false);
                    notifManager.createNotificationChannel(mChannel);
                }
                builder = new NotificationCompat.Builder(getApplicationContext(), id);
                Intent intent = new Intent(this, ExitActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // On Android 12 and later a PendingIntent must declare mutability, so
                // FLAG_IMMUTABLE is set; FLAG_UPDATE_CURRENT keeps one intent for request code 0.
                pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else
            {
                builder = new NotificationCompat.Builder(this);
                Intent intent = new Intent(this, ExitActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Before Android O no channel exists, so the builder is made without a channel id
                // and the intent with no flags.
                pIntent = PendingIntent.getActivity(this, 0, intent, 0);
            }
            builder.setAutoCancel(false);
            builder.setTicker("" + System.currentTimeMillis());
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            builder.setSound(null);
            builder.setContentTitle("");
            builder.setContentText(text);
            builder.setPriority(Notification.PRIORITY_MIN);
            builder.setCategory(Notification.CATEGORY_SERVICE);
            builder.setSmallIcon(R.drawable.ic_start_icon);
            builder.setContentIntent(pIntent);
            builder.setOngoing(true);

            // notify posts the notification, then startForeground ties the same id to the service;
            // a failure in startForeground is logged and the notification stays posted.
            notification = builder.build();
            notifManager.notify(myID, notification);
            try {
                startForeground(myID, notification);
            } catch (Exception ex)
            {
                Log.e("iTaxi", "startForeground: " + ex.getMessage());
            }
        }
        catch (Exception ex)
        {
            Log.e("iTaxi", "sendNotif: " + ex.getMessage());
        }
    }

    private int StatusGo = 0; //0-стоим/1-едем
    private int CountStopPorog = 0; //Счетчик снижения скорости от взведения включения стоянки
    private int CountMovePorog = 0; //Счетчик превышения скорости от взведения включения движения
    private long LastSendCoordinate = new DateTime().Now.AddMinutes(-10); //Последнее время отправки координат
    private double LastDistance = 0; //Дистанция на момент последней срабатываемой отправки
    private double LastCourseMadeGood = 0;
    private Boolean ChangeStatusMove = false;
    private double LastReciveDistance = 0;
    private long IncTelemtryCounter = 0;

    /**
     * Runs once per incoming fix, not on a timer. It updates StatusGo, then either returns without
     * sending or uploads the fix and resets the baselines used for later comparisons.
     */
    private void TelemetrySendTimer_Tick() {
        IncTelemtryCounter += 1;
        Boolean SendedTelemetry = false;
        try {
            // Forcing StatusGo to 0 does not skip the limit below: these GPS types go through the
            // stopped-interval check like a standing vehicle.
            if (CurrentTelemetry.GPSType == 0 || CurrentTelemetry.GPSType == 6 || CurrentTelemetry.GPSType == 7) {
                //При этих типах GPS статус движения не отслеживаем
                StatusGo = 0;
                SendedTelemetry = true;
            } else {

                if (CurrentTelemetry.Speed <= Config.TExcessStop) { //Скорость не выше порога стоянки
                    if (StatusGo == 1) {
                        // A change of state needs the counter to reach the threshold first. With a
                        // threshold of 3, the counter goes 0,1,2,3 and the 4th consecutive slow
                        // fix flips to stopped. Any fast fix in between resets both counters.
                        if (CountStopPorog >= Config.TTimeStopStatus) {
                            CountStopPorog = 0;
                            CountMovePorog = 0;
                            StatusGo = 0; //Считаем, что стоим
                            ChangeStatusMove = true;
                        } else
                            CountStopPorog++;
                    } else {
                        // Already stopped and still slow, so both counters restart and a later
                        // fast run must count up again from 0.
                        CountStopPorog = 0;
                        CountMovePorog = 0;
                        StatusGo = 0;
                    }
                } else
                if (StatusGo == 0) {
                    // This mirrors the stop case: with a threshold of 3, the 4th consecutive fast
                    // fix in a row flips to moving.
                    if (CountMovePorog >= Config.TTimeMoveStatus) {
                        CountStopPorog = 0;
                        CountMovePorog = 0;
                        StatusGo = 1; //Считаем, что едем
                        ChangeStatusMove = true;
                    } else
                        CountMovePorog++;
                } else {
                    // Already moving and still fast, so any partial slow count is cleared.
                    CountStopPorog = 0;
                    CountMovePorog = 0;
                    StatusGo = 1;
                }
            }


            {
                //Без смены статуса отправляем только по истечении интервала или при заметном изменении
                if (!ChangeStatusMove) {
                    if (StatusGo == 0) {
                        // While stopped, a fix is sent only once the counter passes TInStopTime;
                        // with TInStopTime 5, ticks 1 to 5 return and the 6th sends.
                        if (IncTelemtryCounter <= Config.TInStopTime) {
                            LastReciveDistance = CurrentTelemetry.Distance;
                            return;
                        }
                    } else if ((CurrentTelemetry.Speed < Config.TSpeedExcess) && (IncTelemtryCounter <= Config.TInMoveTime)
                            && (Math.abs(LastDistance - CurrentTelemetry.Distance) <= Config.TLenDistanceSend)
                            && !(Math.abs(LastCourseMadeGood - CurrentTelemetry.CourseMadeGood) >= Config.TDeltaAngleSend)) {
                        // Reaching here means all four held: speed under TSpeedExcess, counter
                        // within TInMoveTime, distance change within TLenDistanceSend and heading
                        // change under TDeltaAngleSend; if any one fails, the fix is sent.
                        LastReciveDistance = CurrentTelemetry.Distance;
                        return;
                    }
                }

                // A status change, an expired interval or a large enough change restarts the tick
                // count from this send.
                IncTelemtryCounter = 0;
                SendedTelemetry = true;
            }

            if(SendedTelemetry)
            {
                // TeleTime in milliseconds is formatted in the device's default time zone;
                // replacing the space with T gives text shaped like yyyy-MM-ddTHH:mm:ss with no
                // zone offset.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                Date dt = new Date(CurrentTelemetry.TeleTime);
                String st = sdf.format(dt);
                st = st.replace(" ", "T");
                CurrentTelemetry.TimeGSM = st;
                TelemetryApi api = new TelemetryApi(this);
                // The upload is asynchronous; onFailure does nothing, so a failed upload is not
                // sent again.
                api.getJSONApi().sendTelemetry(new TelemetryRequest(CurrentTelemetry)).enqueue(new retrofit2.Callback<TelemetryResponse>() {
                    @Override
                    public void onResponse(Call<TelemetryResponse> call, Response<TelemetryResponse> response) {
                        // обрабатываем результат
                        if(response.code() == 401) {
                            // A 401 reply is posted to the service's own handler as arg1 3 with
                            // what 0, which takes the forwarding branch and reaches every client.
                            try {
                                Message mm = new Message();
                                mm.arg1 = 3;
                                mMessenger.send(mm);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<TelemetryResponse> call, Throwable t) {
                    }
                });

                // Baselines move as soon as the call is queued, not when it succeeds, so the next
                // distance and heading checks compare against this fix whatever the reply.
                LastSendCoordinate = System.currentTimeMillis();
                LastReciveDistance = CurrentTelemetry.Distance;
                LastDistance = CurrentTelemetry.Distance;
                LastCourseMadeGood = CurrentTelemetry.CourseMadeGood;
                ChangeStatusMove = false;

            }

        } catch (Exception ex) {
            // An exception here leaves StatusGo and the counters at whatever values they had
            // reached.
            Log.e("iTaxi", "Ошибка TelemetrySendTimer_Tick " + ex.getMessage());
        }


    }





    /**
     * Reports OS release, device model, the app version and the stored KEY3 value, and saves the
     * first returned IP and Port to the shared iTaxi preferences.
     */
    private void GetIp()
    {
        SharedPreferences sp = getSharedPreferences("iTaxi", MODE_MULTI_PROCESS);
        String key3_account = sp.getString("KEY3", "");
        SystemApi api = SystemApi.getInstance();
        // The third and fifth arguments are fixed strings, not values read from the device.
        retrofit2.Call call =  api.getJSONApi().GetIp(Build.VERSION.RELEASE, Build.MODEL, "android_id", GetVerInfo(), "3", key3_account);
        call.enqueue(new retrofit2.Callback<List<GetIpResponse>>() {
            @Override
            public void onResponse(retrofit2.Call<List<GetIpResponse>> call, Response<List<GetIpResponse>> response) {
                List<GetIpResponse> body = response.body();
                // A null or empty reply leaves any earlier IP and Port in preferences unchanged.
                if (body == null || body.isEmpty())
                    return;
                GetIpResponse data = body.get(0);
                SharedPreferences sp = getSharedPreferences("iTaxi", MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("IP", data.IP);
                editor.putString("Port", data.Port);
                // commit writes synchronously, so readers in this process see the new values once
                // it returns.
                editor.commit();
            }
            @Override
            public void onFailure(retrofit2.Call<List<GetIpResponse>> call, Throwable t) {

            }
        });
    }

    /**
     * Returns the installed versionName, or the text ErrorPackage if the package lookup fails.
     */
    private String GetVerInfo() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "ErrorPackage";
        }
    }




    @Override
    public void onDestroy() {
        try {
            // GPS shutdown runs first and its failure is logged so that notification cleanup still
            // runs.
            ConnectGPS.finishAll();
        } catch (Exception ex) {
            Log.d("iTaxi", "Error2->" + ex.toString());
        }

        // true removes the foreground notification along with leaving the foreground state.
        stopForeground(true);
        try {
            NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notifManager.cancelAll();
        } catch (Exception ex) {
            Log.e("iTaxi", "Error5->" + ex.toString());
        }
        super.onDestroy();
        // After cleanup the whole process is ended, which also stops any other component running
        // in it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service if it kills it; the start intent
        // itself is ignored.
        return START_STICKY;
    }


}
