/*
 * Lazily builds one Retrofit instance on the first getClient call and returns that same cached
 * instance on every later call. The OkHttp client behind it does not retry on connection failure
 * and runs ResponseInterceptor outside a BASIC logging interceptor. The scalars converter passes
 * bodies as plain Strings, which matches the Call<String> methods of ApiInterface.
 */
package com.fendavel.banta.network;

import com.fendavel.banta.network.intercepter.ResponseInterceptor;
import com.fendavel.banta.utilities.Constants;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiClientRetrofit {
    public static final String BASE_URL = "https://api.chat-service.example/";

    private static Retrofit retrofit = null;
    private static HttpLoggingInterceptor loggingInterceptor;
    private static OkHttpClient.Builder clientBuilder;


    public static Retrofit getClient() {
        // The null check is the only guard, so the static builders take part only in the first
        // build and later calls skip this block.
        if (retrofit == null) {
            loggingInterceptor = new HttpLoggingInterceptor();
            clientBuilder = new OkHttpClient.Builder();
            // OkHttp's default is true; with false, a connectivity problem fails the call instead
            // of being retried.
            clientBuilder.retryOnConnectionFailure(false);
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            // Interceptors added first run outermost, so ResponseInterceptor sees the request
            // before the logger does and the response after it.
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
