/*
 * Turns the device's NMEA stream into position, speed, heading and an accumulated distance, and
 * pushes a snapshot of them once a second to a Messenger. initGps stores the Messenger, starts a
 * one-second timer and registers GPS, network and NMEA listeners plus a receiver for the GPS
 * fix-change broadcast; finishAll removes them again. Each GGA or RMC sentence is split into the
 * shared gpsdata array and then passed to CalcDistance, which adds plausible steps to Distance.
 * NMEA parsing, network-fix updates and the timer tick all lock the instance, so a tick reads one
 * consistent set of fields. When the sentence fix type is outside 1 to 5, the tick reports the
 * last network fix as type 7 instead.
 */
package ru.ixsalia.tracker.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import ru.ixsalia.tracker.helper.DateTime;
import ru.ixsalia.tracker.helper.TBitConverter;

public class TGPS extends BroadcastReceiver implements LocationListener {
    /**
     * Created by the first getInstance call with that call's context; contexts passed later are
     * ignored.
     */
    private static TGPS mInstance = null;
    /**
     * Provider on/off and status callbacks of the GPS provider are ignored; fix state comes from
     * the GPS_FIX_CHANGE broadcast instead.
     */
    @Override
    public void onProviderEnabled(String provider) {
        
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Holds the latest network-provider fix; the network listener fills Lat, Long, GPSType and
     * Satellite, and the timer tick reads Lat and Long when the NMEA fix type is unusable.
     */
    private class TFakeGPSPoint{
        public int ID=0;
        public double Long =0;
        public double Lat=0;
        public double Speed=0;
        public double Direction  = 0;
        public int GPSType =0;
        public int Satellite=0;
    }
    /**
     * Set by startGpsListener once it gets past the permission check; while false, each timer tick
     * asks the handler to run startGpsListener again.
     */
    private Boolean gpsIsInit;
    /**
     * Written by onLocationChanged only while isGPSFix is true; isGpsEnabled requires it to be
     * non-null.
     */
    public Location LastLocation;
    private LocationManager mLocationManager;
    private static final String ACTION_GPS_FIX_CHANGE = "android.location.GPS_FIX_CHANGE";
    private static final String EXTRA_GPS_ENABLED = "enabled";
    /**
     * Mirrors the enabled extra of the last fix-change broadcast and is false until one arrives.
     */
    private boolean isGPSFix;
    private final Context mContext;
    private TBitConverter Convert=null;
    /**
     * Factor from knots, the unit NMEA uses for speed, to km/h: 10 knots gives 18.52.
     */
    private double KnostToKm = 1.852000;
    private long LastNmeaRcv = 0;
    /**
     * Becomes true on the first NMEA sentence of any type and stays true; before that every
     * accessor returns its empty default and GPSType returns 6.
     */
    private Boolean DataReceived ;

    /**
     * Previous point accepted by CalcDistance, with its time and heading; the next step is
     * measured from here, and zero coordinates mean there is no previous point yet.
     */
    private double LastLongitude;
    private double  LastLatitude;
    private double LastDirection;
    /**
     * Running total in meters; only CalcDistance adds to it and nothing in this class resets it.
     */
    private double Distance;
    private  long LastTeletime;
    /**
     * Created by startTickTimer, cancelled and cleared by finishAll.
     */
    Timer CurrentTimer;
    /**
     * Pattern of the string GetTeleTime builds from Date() and Time(); it parses in the default
     * time zone.
     */
    SimpleDateFormat timeFormat =new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    public static TGPS getInstance(Context context){
        if(mInstance == null){
            mInstance = new TGPS(context);
        }
        return mInstance;
    }
    OnNmeaMessageListener mNmeaListener;
    /**
     * NMEA callback for versions below API 24; it forwards to NmeaReceived just as the newer
     * listener does.
     */
    GpsStatus.NmeaListener mListener = new GpsStatus.NmeaListener() {
        public void onNmeaReceived(long timestamp, String nmea) {
            NmeaReceived(timestamp, nmea);
        }
    };
    /**
     * Holding the instance lock means the timer tick and the network listener never read gpsdata
     * while a sentence is being copied in. A sentence is tried as GGA first and as RMC only when
     * it is not GGA; other sentence types only mark data as received. Any exception is logged and
     * the sentence dropped, with whatever slots were already written left in place.
     */
    synchronized void NmeaReceived(long timestamp, String nmea){
        try{
                LastNmeaRcv = timestamp;

                DataReceived = true;

                if (AddGGA(nmea)){
                     CalcDistance(LongitudeReal(),LatitudeReal());
                }else
                if (AddRMC(nmea)) {
                     CalcDistance(LongitudeReal(),LatitudeReal());
                }
            }
        catch (Exception e){
            Log.e("iTaxi","mListener:"+e.getMessage());
        }
        }
    private TFakeGPSPoint LBSGPSPoint = new TFakeGPSPoint();// Точка от сетевого провайдера
    private Handler MainFormMessage = null;
    /**
     * Receiver of every timer snapshot; initGps sets it before the timer starts.
     */
    private Messenger MessageService=null;
    /**
     * Drops this object's GPS updates from an earlier call, fetches the LocationManager, then
     * starts the timer before registering listeners. The first tick runs at once, so before any
     * NMEA arrives it reports the network point, whose coordinates are still 0.
     */
    public void initGps(Messenger messenger) {
        try {
            MessageService = messenger;
            if (mLocationManager != null)
                mLocationManager.removeUpdates(this);
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        catch (Exception e){
            Log.e("iTaxi","initGps: "+e.getMessage());
        }

        try {

                startTickTimer();

        }
        catch (Exception e){
          Log.e("iTaxi","initGps4: "+e.getMessage());
        }
        startGpsListener();
    }

    /**
     * Returns without setting gpsIsInit when neither fine nor coarse location permission is
     * granted, so the timer keeps asking the handler to retry each second until one is granted.
     * GPS fixes go to this object and network fixes to locationListener, both every 500 ms with no
     * minimum distance. Failures while registering are only logged and still end with gpsIsInit
     * true, so they are not retried.
     */
    @SuppressLint("MissingPermission")
    private void startGpsListener() {
        try {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return ;
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, this);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);
            // API 24 and up use OnNmeaMessageListener, kept in mNmeaListener so finishAll can
            // remove it; older versions use the GpsStatus listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                mLocationManager.addNmeaListener(mNmeaListener = new OnNmeaMessageListener() {
                    @Override
                    public void onNmeaMessage(String nmea, long timestamp) {
                        NmeaReceived(timestamp, nmea);
                    }
                });
            else
                mLocationManager.addNmeaListener(mListener);
        }
        catch (Exception e){
            Log.e("iTaxi","initGps2: "+e.getMessage());
        }
        try {
            createGpsFixChangeReceiver();
        }
        catch (Exception e){
          Log.e("iTaxi","initGps3: "+e.getMessage());
        }
        gpsIsInit = true;
    }

    /**
     * Only prepares state; nothing listens until initGps. LastTeletime starts from the DateTime
     * value so the first time delta is measured from creation.
     */
    public TGPS(Context context) {
        this.gpsIsInit = false;
        this.DataReceived = false;
        this.LastTeletime = new DateTime().Value;
        this.mContext = context;
        this.Convert = new TBitConverter(context);
    }

    /**
     * Registers this object for the fix-change broadcast that drives isGPSFix.
     */
    private void createGpsFixChangeReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GPS_FIX_CHANGE);
        mContext.registerReceiver(this, filter);

    }

    /**
     * True only when the last fix-change broadcast said enabled, a GPS location has been stored,
     * and at least four satellites are used in the fix.
     */
    public boolean isGpsEnabled() {
        if (isGPSFix&&LastLocation!=null&&this.getFixedSattelitesCount()>3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts satellites flagged usedInFix in the current GpsStatus; gives 0 before initGps, when
     * the status call throws SecurityException, or when it yields null.
     */
    public int getFixedSattelitesCount() {
        int nsats = 0;
        if (mLocationManager == null)
            return 0;
        GpsStatus gpsStatus = null;
        try {
            //noinspection ConstantConditions
            gpsStatus = mLocationManager.getGpsStatus(null);
        } catch (SecurityException e) {
        }
        if (gpsStatus == null)
            return 0;
        for (GpsSatellite sat : gpsStatus.getSatellites()) {
            if (sat.usedInFix())
                nsats++;
        }
        return nsats;
    }

    /**
     * Bound to the looper of the thread that builds the instance, so a retry sent from the timer
     * thread runs startGpsListener on that thread; arg1 1 is the only code acted on.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1){
                case 1:
                    startGpsListener();
                    break;
            }
            return false;
        }
    });
    /**
     * Every second builds a Bundle snapshot and sends it to MessageService as what 1, arg1 2, arg2
     * the satellite count; a RemoteException just loses that tick.
     */
    private void startTickTimer() {
        // A repeated initGps replaces the previous timer instead of adding a second one.
        if (CurrentTimer != null)
            CurrentTimer.cancel();
        CurrentTimer = new Timer();

        CurrentTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Sentences are parsed on the main thread; the lock keeps a tick from reading a
                // half-parsed one.
                synchronized (TGPS.this) {
                if (!gpsIsInit) {
                    Message message = new Message();
                    message.arg1 = 1;
                    handler.sendMessage(message);
                }
                Bundle DataBundle = new Bundle();
                int GPSType = GPSType();
                Message message = new Message();
                message.what = 1;
                message.arg1 =2;
                try{
                        message.arg2 = NumberOfSatellites();
                        // LastLocation is always 1, and TeleTime is the DateTime value at send
                        // time, not the GPS time.
                        DataBundle.putInt("LastLocation", 1);
                        DataBundle.putDouble("CourseMadeGood", CourseMadeGood());
                        DataBundle.putDouble("Distance", Distance);
                        DataBundle.putInt("GPSType", GPSType());
                        DataBundle.putDouble("Latitude", LatitudeReal());
                        DataBundle.putDouble("Longitude", LongitudeReal());
                        DataBundle.putInt("NumberOfSatellites", NumberOfSatellites());
                        DataBundle.putDouble("Speed", Speed());
                        DataBundle.putLong("TeleTime", new DateTime().Value);

                        // Fix types 1 to 5 count as GNSS positions. Anything else, including 0 for
                        // no fix and the 6 that GPSType returns before any NMEA, swaps in the
                        // network point and type 7, while satellites, speed and course still come
                        // from NMEA.
                        if (!(GPSType  > 0 && GPSType < 6)) {
                            DataBundle.putInt("GPSType", 7);
                            DataBundle.putDouble("Latitude", LBSGPSPoint.Lat);
                            DataBundle.putDouble("Longitude", LBSGPSPoint.Long);
                    }

                }catch (Exception e){
                    // Keys put before the exception are still sent below.
                    Log.e("iTaxi","Ошибка "+e.getMessage());
                }
                try {
                    message.setData(DataBundle);
                    MessageService.send(message);
                } catch (RemoteException e) {
                }
                }
            }
        }, 0, 1000);
    }

    /**
     * Takes degrees and returns meters. Xx is the haversine term and Xy the central angle in
     * radians, Xz the azimuth from the spherical sine rule; Rz and Ro are blended by the squared
     * sine and cosine of that azimuth to give the radius along the path, and angle times radius is
     * the length. Equal points return 0 first, which also keeps sin of a zero angle out of the
     * division. Moving 0.001 degrees north at latitude 55 gives Lo1 0 and Xz 0, so the radius is
     * Rz alone and the result is about 111 m.
     */
    public double GetLengthDistance(double Lat1, double Long1, double Lat2, double Long2){
        if (Lat1 == Lat2 && Long1 == Long2) return 0;
        final double a = 6378137.000000; // Большая полуось
        final double e2 = 0.006739496742337; // Квадрат второго эксцентриситета
        final double d = 0.017453;

        double Lo1 = (Long1 - Long2) * d;
        double La1 = (Lat1 - Lat2) * d;

        if (Lo1 == 0 && La1 == 0) return 0; // Если точки совпадают, возвращаем 0

        double Lom = 0.5 * (Lat1 + Lat2) * d; // Средняя широта в радианах
        double Rz = 6335151.566466321 / Math.pow((1 - e2 * Math.pow(Math.sin(Lom),2)), 1.5); // Радиус Земли в этой точке
        double Ro = a / Math.sqrt(1 - (e2 * (Math.sin(Lom) * Math.sin(Lom)))); // Радиус вертикали этой точке
        double Xx = (Math.pow((Math.sin(La1 / 2)),2)) + (Math.cos(Lat2 * d) * Math.cos(Lat1 * d)) * (Math.pow((Math.sin(Lo1 / 2)),2));
        double Xy = 2 * Math.asin(Math.sqrt(Xx));

        double Xxx = Math.cos(Lat2 * d) * Math.sin(Lo1);
        double Xxy = Math.sin(Xy);
        double Xz = Math.asin(Xxx / Xxy);

        Xx = Xy * ((Rz * Ro) / (Rz * (Math.pow(Math.sin(Xz),2)) + Ro * (Math.pow(Math.cos(Xz),2)))); // Длина дуги

        return Xx;
    }

    /**
     * Each GPS-provider fix is kept only while the broadcast reports a fix; otherwise LastLocation
     * keeps its older value.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null)
            return;
        if (isGPSFix) { // A fix has been acquired.
            LastLocation = location;
        }
    }

    /**
     * Batched fixes go through the interface's default handling.
     */
    @Override
    public void onLocationChanged(@NonNull List<Location> locations) {
        LocationListener.super.onLocationChanged(locations);
    }

    /**
     * Only GPS_FIX_CHANGE intents carrying the enabled extra change isGPSFix; all others leave it
     * as it was.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_GPS_FIX_CHANGE.equals(intent.getAction())) {
            if (intent.hasExtra(EXTRA_GPS_ENABLED)) {
                isGPSFix = intent.getBooleanExtra(EXTRA_GPS_ENABLED, false);
            }
        }
    }

    /**
     * Slots 1 to 14 hold the fields of the latest GGA in sentence order; RMC copies time, position
     * and hemispheres into 1 to 5 and its other fields into 16 to 22. Slots a sentence does not
     * reach keep earlier values, so speed and course come from the last RMC and fix type and
     * satellites from the last GGA; entries start as null.
     */
    private String[] gpsdata = new String[23];
    /**
     * Scratch buffer for one RMC sentence, cleared before each so missing fields read as empty.
     */
    private String[] RMCData = new String[13];

    /**
     * Needs 7 characters to compare the prefix; shorter strings are not GGA. After the prefix each
     * comma opens a new empty slot and other characters append to the current one: for
     * $GNGGA,101500.00,5545.1234,N,03737.5000,E,1,08,... slot 1 is the time, 2 to 5 the position,
     * 6 is 1 and 7 is 08. The trailing checksum ends up inside the last slot.
     */
    private Boolean AddGGA(String data) {
        int f = 0;
        Boolean Result =false;
        if (data.length() < 7)
            return Result;

        if ((data.substring(0, 7)).equals("$GPGGA,")||
                (data.substring(0, 7)).equals("$GNGGA,")) { // Если координаты
            Result = true;
            // Разбиваем строку на массив данных GPS
            gpsdata[0] = "$GPGGA,";
            gpsdata[1] = ""; // Время измерения
            f = 1;
            for (int i = 7; i < data.length(); i++) {
                if (f<gpsdata.length)
                    if (data.charAt(i) == ',') {
                        gpsdata[++f] = "";
                    } else
                        gpsdata[f] = gpsdata[f] + data.charAt(i);
            }

        }


        return Result;
    }

    /**
     * Splits like AddGGA but into RMCData, then copies the fields to the gpsdata slots the
     * accessors read, so position updates from either sentence type. Fix type and satellite count
     * are untouched, so CalcDistance after an RMC uses those from the latest GGA.
     */
    private Boolean AddRMC(String data) {
        int f = 0;
        Boolean Result =false;
        if (data.length() < 7) return Result;

        if ((data.substring(0, 7)).equals("$GPRMC,")||
            (data.substring(0, 7)).equals("$GNRMC,"))

        { // Если координаты
            Result=true;
            // Очищаем массив данных RMC

            for (int i = 0; i < RMCData.length; i++) {
                RMCData[i] = "";
            }

                // Разбиваем строку на массив данных RMC

            gpsdata[0] = "$GPRMC,";
            f = 1;
                for (int i = 7; i < data.length(); i++) {
                    if (f< RMCData.length)
                        if (data.charAt(i) == ',') {
                            f++;
                        } else
                            RMCData[f] += data.charAt(i);
                }
                // Переносим данные в GPSData
                gpsdata[1] = RMCData[1]; // Время измерения
                gpsdata[16] = RMCData[2]; // Точность позиционирования
                gpsdata[2] = RMCData[3]; // Широта
                gpsdata[3] = RMCData[4]; // Индекс широты
                gpsdata[4] = RMCData[5]; // Долгота
                gpsdata[5] = RMCData[6]; // Индекс долготы
                gpsdata[17] = RMCData[7]; // Скорость
                gpsdata[18] = RMCData[8]; // Направление движения
                gpsdata[19] = RMCData[9]; // Текущая дата
                gpsdata[20] = RMCData[10]; // Не используемое значение
                gpsdata[21] = RMCData[11]; // Не используемое значение
                gpsdata[22] = RMCData[12]; // Индикатор РЧС-системы

        }

        return Result;
    }
    /**
     * Satellites in use from GGA slot 7, converted by Convert; 0 before any NMEA.
     */
    private int NumberOfSatellites(){
        if (!DataReceived) return 0;
        if (gpsdata[1] !="")
            return Convert.str2Int(gpsdata[7]);
        else
            return 0;
    }
    /**
     * Fix quality from GGA slot 6; before any NMEA it is 6, which the timer and CalcDistance both
     * treat as no GNSS fix.
     */
    private int GPSType(){
        if (!DataReceived) return 6;
        if (gpsdata[1] !="")
            return Convert.str2Int(gpsdata[6]);
        else
            return 0;
    }

    /**
     * Hemisphere letters: slot 5 holds E or W, slot 3 holds N or S.
     */
    private String LongitudeD(){ //Индекс долготы
        if (!DataReceived) return "";
        return gpsdata[5];
    }
    private String LatitudeD()
    { //Индекс широты
        if (!DataReceived) return "";
        return gpsdata[3];
    }

    /**
     * Slot 2 holds ddmm.mmmm; dividing by 100 and taking the fraction over 0.6 turns minutes into
     * degrees: 5545.1234 gives 55.451234, then 55 + 0.451234/0.6 = 55.75206 after rounding to five
     * decimals. South makes it negative, a comma decimal mark is accepted, and an unparsable value
     * yields 0.
     */
    private double LatitudeReal(){ // Широта в нормальном формате
        if (!DataReceived || gpsdata[2].equals("")) return 0;
        double latit = 0;
        try {
            double preLatitude = Double.parseDouble(gpsdata[2].replace(",", ".")) / 100;
            double LatitudeFloor = Math.floor(preLatitude);
            latit = LatitudeFloor + ((preLatitude - LatitudeFloor) / 0.6);
            if (LatitudeD().equals("S") || LatitudeD().equals("W"))
                latit = latit * (-1);
        }
        catch (Exception e){

        }
        double latitud = Math.round(latit*100000d);
        return latitud/100000d;
    }


    /**
     * Same conversion for dddmm.mmmm in slot 4: 03737.5000 gives 37 + 0.375/0.6 = 37.625; west
     * makes it negative.
     */
    private double LongitudeReal(){ //Долгота в нормальном формате
        double longit = 0;
        try {
            if (!DataReceived || gpsdata[4].equals("")) return 0;

            double preLongit = Double.parseDouble(gpsdata[4].replace(",", ".")) / 100;
            double LongFloor = Math.floor(preLongit);
            longit = LongFloor + ((preLongit - LongFloor) / 0.6);
            if (LongitudeD().equals("S") || LongitudeD().equals("W"))
                longit = longit * (-1);
        }
        catch (Exception e){

        }
        double Longitu = Math.round(longit*100000d);
        return Longitu/100000d;
    }

    /**
     * RMC course over ground in degrees from slot 18; empty or unparsable gives 0.
     */
    private double CourseMadeGood(){ // Направление движения в градусах
        double result = 0;
        try {
            if (!DataReceived || gpsdata[18].equals("")) result = 0;
            else {
                result = Double.parseDouble(gpsdata[18].replace(",", "."));
            }
        }
        catch (Exception e){

        }
        return result;
    }

    /**
     * RMC speed in knots from slot 17 times 1.852, rounded to two decimals; empty or unparsable
     * gives 0.
     */
    private double Speed(){ // Вычисляем скорость в км/ч
        double ResultSpeed =0;
        try {
            if (!DataReceived || gpsdata[17].equals("")) ResultSpeed = 0;
            else {

                double knots = Double.parseDouble(gpsdata[17].replace(",", "."));

                ResultSpeed = knots * KnostToKm;
            }
        }
        catch (Exception e){

        }
        double speed = Math.round(ResultSpeed*100d);
        return speed/100d;
    }

    /**
     * RMC date ddmmyy becomes dd.mm.20yy; no date or a malformed one gives an empty string.
     */
    private String Date()
    { // Текущая дата в нормальном формате
        if (!DataReceived) return "";
        try {
            if (!gpsdata[19].equals(""))
                return gpsdata[19].substring(0, 2) + "." + gpsdata[19].substring(2, 4) + ".20" + gpsdata[19].charAt(4) + gpsdata[19].charAt(5);
            else
                return "";
        }
        catch (Exception e){
            return "";
        }
    }

    /**
     * hhmmss from slot 1 becomes hh:mm:ss, dropping fractional seconds.
     */
    private String Time() { // Время в нормальном формате
        if (!DataReceived || gpsdata[1].equals("")) return "";
        try {
           if (!gpsdata[1].equals(""))
                return gpsdata[1].substring(0, 2) + ":" + gpsdata[1].substring(2, 4) + ":" + gpsdata[1].substring(4, 6);
            else
                return "";
        }
        catch (Exception e){
            return "";
        }
    }

    /**
     * Parses the NMEA date and time in the default zone, then adds that zone's raw offset to the
     * epoch milliseconds; if either part is empty the parse fails and the DateTime value is
     * returned instead.
     */
    private long GetTeleTime(){
        long result = new DateTime().Value;
        try {
            Date date = timeFormat.parse(Date() +" " + Time());
            result = date.getTime();
            result = TimeZone.getDefault().getRawOffset() + result;
        } catch (ParseException e) {
        }
        return result;
    }

    /**
     * Adds a step only when the fix type is neither 0 nor 6, at least three satellites are used
     * and speed is at least 3 km/h; otherwise it returns before touching the last point, so after
     * a stop the next step is measured from the last point recorded while moving.
     */
    private void CalcDistance(double Longt,double Latit){

        int TypeOfGPS = GPSType();
        if (TypeOfGPS == 0) {
            return;
        }
        if (TypeOfGPS ==6) {
            return;
        }
        int NOfSats = NumberOfSatellites();
        if (NOfSats < 3) {
            return;
        }
        double dblSpeed = Speed();

        if (dblSpeed <3) {
            return;
        }
        double Distanc = 0;
        if (Longt!=0&&Latit!=0&&LastLongitude!=0&&LastLatitude!=0) {
        Distanc = GetLengthDistance(LatitudeReal(), LongitudeReal(), LastLatitude, LastLongitude);
        // Интервал в целых секундах
        double DeltaTime = (int) ((GetTeleTime() - LastTeletime) / 1000);
            // A step implying 70 m/s or more is dropped, e.g. 150 m in 2 s is 75 m/s. With two
            // fixes in the same whole second DeltaTime is 0, the division gives infinity or NaN,
            // and the comparison rejects the step.
            double PreVel1 = Distanc / DeltaTime;
            if (!(PreVel1 < 70)) {

                Distanc = 0;
            } else {
                // Heading change per second must stay under 100 degrees: a 30-degree turn over 2 s
                // gives 15 and passes, a 120-degree turn within one second is rejected.
                double PreVel2 = Math.abs(CourseMadeGood() - LastDirection);
                if (PreVel2 > 180) PreVel2 = 360 - PreVel2; // 350 to 10 degrees is a 20-degree turn
                PreVel2 = PreVel2 / DeltaTime;
                if (!(PreVel2 < 100)) {

                    Distanc = 0;
                }
            }
        }
        else
            Distanc = 0;
        Distance=Distance+Distanc;

        // Last point, time and heading advance whenever longitude is nonzero, even if the step
        // itself was rejected as implausible.
        if (!(LongitudeReal()==0)&&!(LongitudeReal()==0)) {
            LastTeletime = GetTeleTime();
            LastLongitude = LongitudeReal();
            LastLatitude = LatitudeReal();
            LastDirection = CourseMadeGood();
        }
    }
    /**
     * Removes the listeners and receiver that initGps set up and stops the timer; expects initGps
     * to have run, since it cancels CurrentTimer and unregisters the receiver without checks.
     */
    public void finishAll(){
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
            mLocationManager.removeNmeaListener(mListener);
            if (mNmeaListener != null)
                mLocationManager.removeNmeaListener(mNmeaListener);
            mLocationManager.removeUpdates(locationListener);
        }
        mContext.unregisterReceiver(this);
        CurrentTimer.cancel();
        CurrentTimer =null;
    }
    /**
     * Receives network-provider fixes registered by startGpsListener.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) synchronized (TGPS.this) {
                // Network fixes are stored separately and marked as type 7, with 3 satellites. The
                // timer sends them when there is no GNSS fix type, under the same lock as here.
                LBSGPSPoint.GPSType = 7;
                LBSGPSPoint.Lat = location.getLatitude();
                LBSGPSPoint.Long = location.getLongitude();
                LBSGPSPoint.Satellite = 3;
            }
        }

        // Status changes of either provider are only logged.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                Log.d("iTaxi", "Status: " + String.valueOf(status));
            } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                Log.d("iTaxi", "Status: " + String.valueOf(status));
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }


        @Override
        public void onProviderDisabled(String provider) {
        }
    };

}
