/*
 * Shared static settings: two endpoint strings, a fixed debug flag, and non-final int thresholds
 * that any code can read and reassign at run time.
 */
package ru.ixsalia.tracker.config;

public class Config {
    public static final String API_GetIP = "http://api.service.example";
    public static final String SITE_ActivateApp = "http://api.service.example";
    public static final Boolean isDebug = false;
    public static int TInMoveTime = 15;
    public static int TInStopTime = 45;
    public static int TLenDistanceSend = 150;
    public static int TDeltaAngleSend = 25;
    public static int TSpeedExcess = 110;
    public static int TExcessStop = 7;
    public static int TTimeMoveStatus = 5;
    public static int TTimeStopStatus = 5;
}
