/*
 * Declares the activation request: a GET whose five arguments become query parameters, with the
 * JSON reply mapped to ActivateResponse.
 */
package ru.ixsalia.tracker.network;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.ixsalia.tracker.data.model.ActivateResponse;

public interface AcivateApiInterface {
    @GET("/ActivateMobile/")
    Call<ActivateResponse> ActivateApp (  @Query("KEY2") String KEY2, @Query("PIN") String PIN,
                                          @Query("PlatformName") String PlatformName,  @Query("Ver") String Ver,  @Query("OemInfo") String OemInfo);
}
