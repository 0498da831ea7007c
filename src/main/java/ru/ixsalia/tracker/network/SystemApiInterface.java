/*
 * Declares the device lookup: a GET to /dev/get_ip/ that sends device, version and KEY3 details as
 * query parameters and parses a JSON array reply into a list of GetIpResponse.
 */
package ru.ixsalia.tracker.network;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.ixsalia.tracker.data.model.GetIpResponse;

public interface SystemApiInterface {
    @GET("/dev/get_ip/")
    Call<List<GetIpResponse>> GetIp (@Query("AndroidVersion") String AndroidVersion,  @Query("DeviceModel") String DeviceModel,
                                     @Query("DeviceId") String DeviceId,  @Query("VerInfo") String VerInfo, @Query("TypeProgram") String TypeProgram,
                                     @Query("KEY3") String KEY3);
}
