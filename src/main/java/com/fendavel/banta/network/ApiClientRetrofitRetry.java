/*
 * Builds and caches a third Retrofit instance in the same way as the other client classes. The one
 * difference is that its OkHttp client retries on connection failure. The first getClient call
 * creates it, and later calls reuse it, together with ResponseInterceptor, a BASIC logger and the
 * scalars converter.
 */
package com.fendavel.banta.network;

import com.fendavel.banta.network.intercepter.ResponseInterceptor;
import com.fendavel.banta.utilities.Constants;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiClientRetrofitRetry {

    public static final String BASE_URL = "https://api.chat-service.example/";

    private static Retrofit retrofit = null;
    private static HttpLoggingInterceptor loggingInterceptor;
    private static OkHttpClient.Builder clientBuilder;


    public static Retrofit getClient() {
        if (retrofit == null) {
            loggingInterceptor = new HttpLoggingInterceptor();
            clientBuilder = new OkHttpClient.Builder();
            // With true, OkHttp may quietly repeat a request after a connectivity problem, so
            // callers may never see the first failure.
            clientBuilder.retryOnConnectionFailure(true);
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            clientBuilder.addInterceptor(new ResponseInterceptor());
            clientBuilder.addInterceptor(loggingInterceptor);
            retrofit = new Retrofit.Builder()
                    .baseUrl(Constants.server(BASE_URL))
                    .client(clientBuilder.build())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
