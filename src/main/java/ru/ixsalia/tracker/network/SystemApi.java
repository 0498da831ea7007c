/*
 * Lazily builds one shared Retrofit client for the device lookup endpoint, with Gson conversion
 * and full body logging. getInstance creates it on the first call, and getJSONApi derives a
 * SystemApiInterface proxy from it.
 */
package ru.ixsalia.tracker.network;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SystemApi {
    private static SystemApi mInstance = null;
    private static final String BASE_URL = "http://telemetry.example";
    private Retrofit mRetrofit;

    private SystemApi(){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // set your desired log level
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder().addInterceptor(logging);

        mRetrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build();
    }

    public static SystemApi getInstance(){
        if(mInstance == null){
            mInstance = new SystemApi();
        }
        return mInstance;
    }

    public SystemApiInterface getJSONApi() {
        // Each call makes a new proxy, while the Retrofit instance underneath stays shared.
        return mRetrofit.create(SystemApiInterface.class);
    }
}
