/*
 * Builds a Retrofit client for posting telemetry, with its base URL and key read once from the
 * iTaxi shared preferences in the constructor. Each request passes through an interceptor that
 * adds a key3 header, then through two logging interceptors that redact that header. getJSONApi
 * derives the TelemetryApiInterface proxy from the result.
 */
package ru.ixsalia.tracker.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TelemetryApi {
    private Retrofit mRetrofit;

    private String BASE_URL = "http://telemetry.example";

    public TelemetryApi(Context context){
        SharedPreferences app_preferences = context.getSharedPreferences("iTaxi", Context.MODE_MULTI_PROCESS);

        String KEY3 = app_preferences.getString("KEY3","");
        BASE_URL = app_preferences.getString("IP","") + ":" + app_preferences.getString("Port","");

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // set your desired log level
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        logging.redactHeader("key3");

        // Set log
        HttpLoggingInterceptor loggingHeaders = new HttpLoggingInterceptor();
        loggingHeaders.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        loggingHeaders.redactHeader("key3");

        // Set basic header key
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder ongoing = request.newBuilder();
                // KEY3 is captured when the client is built, so a later change to the preference
                // takes effect only in a new TelemetryApi.
                ongoing.addHeader("key3", KEY3);

                return chain.proceed(ongoing.build());
            }
        };

        // The header interceptor runs first, so both logging interceptors see the key3 header they
        // redact.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder().addInterceptor(headerInterceptor)
                .addInterceptor(loggingHeaders)
                .addInterceptor(logging);

        mRetrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build();
    }

    public TelemetryApiInterface getJSONApi() {
        return mRetrofit.create(TelemetryApiInterface.class);
    }
}
