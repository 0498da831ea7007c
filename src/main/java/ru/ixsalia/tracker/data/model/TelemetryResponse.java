package ru.ixsalia.tracker.data.model;

/**
 * Empty model class with no fields, so it keeps no reply data.
 */
public class TelemetryResponse {
}
