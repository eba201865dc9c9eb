/*
 * Keeps its own lazily built Retrofit instance, cached separately from the other client classes.
 * It has the same setup: no retry on connection failure, ResponseInterceptor outside a BASIC
 * logger, and the scalars converter so bodies travel as plain Strings. The first getClient call
 * builds the instance, and each later call returns it unchanged.
 */
package com.fendavel.banta.network;

import com.fendavel.banta.network.intercepter.ResponseInterceptor;
import com.fendavel.banta.utilities.Constants;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiClientRetrofitMessage {

    public static final String BASE_URL = "https://api.chat-service.example/";

    private static Retrofit retrofit = null;
    private static HttpLoggingInterceptor loggingInterceptor;
    private static OkHttpClient.Builder clientBuilder;


    public static Retrofit getClient() {
        if (retrofit == null) {
            loggingInterceptor = new HttpLoggingInterceptor();
            clientBuilder = new OkHttpClient.Builder();
            // With false, OkHttp does not retry a request after a connectivity problem, and the
            // failure goes straight to the caller.
            clientBuilder.retryOnConnectionFailure(false);
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            // This order puts ResponseInterceptor outermost, so the logger records what
            // ResponseInterceptor passes on.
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
