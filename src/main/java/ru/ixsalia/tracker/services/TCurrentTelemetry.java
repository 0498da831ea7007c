/*
 * Mutable holder for one telemetry sample: position, speed, course and distance, the MCC, MNC, LAC
 * and CID cell identifiers, a battery figure, times and the satellite count.
 */
package ru.ixsalia.tracker.services;

public class TCurrentTelemetry{
    public double CourseMadeGood;
    public double Speed;
    public double Distance;
    public long TeleTime;
    public double Latitude;
    public double Longitude;
    public int MCC;
    public int MNC;
    public int LAC;
    public int CID;
    public int BatteryStatistics;
    public String TimeGSM;
    public int GPSType;
    public int NumberOfSatellites;
}
