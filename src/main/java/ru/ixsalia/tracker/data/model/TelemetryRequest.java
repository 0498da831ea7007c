/*
 * Copies one TCurrentTelemetry reading into a flat object with short field names, taking each
 * value unchanged.
 */
package ru.ixsalia.tracker.data.model;

import ru.ixsalia.tracker.services.TCurrentTelemetry;

public class TelemetryRequest {
    public int sat;
    public int gpstype;
    public String teletime;
    public double course;
    public double speed;
    public double lat;
    public double lon;
    public double dist;

    public TelemetryRequest(TCurrentTelemetry raw) {
        // These defaults are all overwritten by the copies below.
        this.sat = 0;
        this.gpstype = 0;
        this.teletime = "";
        this.course = 0.0d;
        this.speed = 0.0d;
        this.lat = 0.0d;
        this.lon = 0.0d;
        this.dist = 0.0d;
        // raw must be non-null, or this first read throws NullPointerException.
        this.sat = raw.NumberOfSatellites;
        this.gpstype = raw.GPSType;
        this.teletime = raw.TimeGSM;
        this.course = raw.CourseMadeGood;
        this.speed = raw.Speed;
        this.lat = raw.Latitude;
        this.lon = raw.Longitude;
        this.dist = raw.Distance;
    }
}
