/*
 * Declares a single POST to the host root that sends a TelemetryRequest as the JSON body and
 * parses the reply into a TelemetryResponse.
 */
package ru.ixsalia.tracker.network;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import ru.ixsalia.tracker.data.model.TelemetryRequest;
import ru.ixsalia.tracker.data.model.TelemetryResponse;

public interface TelemetryApiInterface {
    @POST("/")
    Call<TelemetryResponse> sendTelemetry (@Body TelemetryRequest telemetry);
}
