/*
 * Builds the app's Retrofit NeuroAPI once, lazily. Gson maps camelCase fields to
 * lower_case_with_underscores JSON names and parses dates in DATE_FORMAT. An OkHttp interceptor
 * adds an Authorization header from the static token and reads it on every request. The first
 * getClient call loads that token, and tokenChanged must be called after UserToken changes so
 * later requests carry the new value.
 */
package com.norvenia.neuro.client;

import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norvenia.neuro.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one NeuroAPI of the app. Requests carry the user token while UserToken holds one.
 */
public class RestClient {

    /**
     * The Z pattern writes and reads the zone as a numeric offset, such as +0300.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * volatile so the interceptor, running on OkHttp's threads, sees a value set by tokenChanged
     * on another thread.
     */
    private static volatile String token;
    private static NeuroAPI client;

    /**
     * synchronized so two threads making the first call cannot build two clients.
     */
    public static synchronized NeuroAPI getClient() {
        if (client == null) {
            token = UserToken.getToken();
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .setDateFormat(DATE_FORMAT)
                    .create();
            OkHttpClient http = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        // Read once into a local, so the null check and the header use the same
                        // value even if tokenChanged runs in between.
                        String current = token;
                        Request request = chain.request();
                        if (current != null) {
                            request = request.newBuilder().header("Authorization", "Token " + current).build();
                        }
                        return chain.proceed(request);
                    })
                    .build();
            // The base URL comes from resources through the Facebook SDK's application context, so
            // that SDK has to be initialised before the first getClient call.
            client = new Retrofit.Builder()
                    .baseUrl(FacebookSdk.getApplicationContext().getString(R.string.api_base_url))
                    .client(http)
                    // Callbacks run on the main thread, as Retrofit does on a device.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .create(NeuroAPI.class);
        }
        return client;
    }

    public static void tokenChanged() {
        token = UserToken.getToken();
    }
}
