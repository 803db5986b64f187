/*
 * Builds and caches the Retrofit client for the API server, and reports failed responses as a
 * toast. The server address is read from a system property on every getClient call, so tests can
 * point the app at their own server by setting it before the first request.
 */
package com.LanveDor.StatusVideos.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.Executor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * The API server's address: the setting "api.url", by default the server on this machine.
     */
    public static final String API_URL_SETTING = "api.url";
    private static final String DEFAULT_API_URL = "http://127.0.0.1:8000/";
    private static Retrofit retrofit;

    /**
     * One client for every call, built again only when the setting names another server.
     */
    public static Retrofit getClient() {
        // The setting is read on each call rather than once, so a change takes effect on the next
        // call.
        String url = System.getProperty(API_URL_SETTING, DEFAULT_API_URL);
        // Reuse needs an exact string match with the cached base URL, trailing slash included, as
        // the default has.
        if (retrofit != null && retrofit.baseUrl().toString().equals(url)) {
            return retrofit;
        }
        // Callbacks run on the main thread, where the lists are changed.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();
        return retrofit;
    }

    /**
     * Tells the person the HTTP code of an unsuccessful response.
     */
    public static void checkResponse(Activity activity, Response<?> response) {
        if (!response.isSuccessful()) {
            // This only shows a notice and returns nothing, so the caller still decides what to do
            // with the failed response; a 500, for example, shows "HTTP 500".
            Toast.makeText(activity, "HTTP " + response.code(), Toast.LENGTH_SHORT).show();
        }
    }
}
