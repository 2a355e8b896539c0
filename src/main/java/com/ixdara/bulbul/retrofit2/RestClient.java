package com.ixdara.bulbul.retrofit2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixdara.bulbul.appData.Config;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit for the app's server, whose address comes from Config. It is built again only when
 * that address changes. Replies are handed to their callbacks on the main thread, where the
 * callbacks touch views.
 */
public class RestClient {
    private static final OkHttpClient client = new OkHttpClient();
    private static Retrofit retrofit;

    public static synchronized Retrofit getRetrofitBuilder(Context context) {
        String baseUrl = Config.getServerUrl(context);
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public static ApiInterface getApiInterface(Context context) {
        return getRetrofitBuilder(context).create(ApiInterface.class);
    }

    /**
     * For the country lookup at sign-up, which the same server answers.
     */
    public static ApiInterface getTookanInterface(Context context) {
        return getApiInterface(context);
    }
}
