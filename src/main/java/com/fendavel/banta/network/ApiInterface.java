/*
 * Declares the Retrofit endpoints as Call<String> methods, resolved against whichever client's
 * base URL creates the proxy. Most methods take a header map built by the caller. Bodies are raw
 * Strings, so callers encode the parameters themselves and parse the String reply themselves.
 */
package com.fendavel.banta.network;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiInterface {

    /**
     * The fixed Content-Type header is added alongside the headers in the map; this POST declares
     * no body.
     */
    @Headers("Content-Type:application/json")
    @POST("group")
    Call<String> getGroups(@HeaderMap HashMap<String, String> headers);

    /**
     * Retrofit omits any query parameter whose value is null, so page, query or per-page can be
     * left out by passing null.
     */
    @GET("group/{group_id}/search")
    Call<String> getMessages(@HeaderMap HashMap<String, String> headers, @Path("group_id") String groupId, @Query("page") String page, @Query("query") String query, @Query("per-page") String perPage);

    /**
     * Posts to the same path as createMessageForGroupId, and the body String is sent exactly as
     * given.
     */
    @POST("message/create")
    Call<String> sendTextMessage(@HeaderMap HashMap<String, String> headers, @Body String message);

    @POST("message/create")
    Call<String> createMessageForGroupId(@HeaderMap HashMap<String, String> headers, @Body String params);

    @POST("event/create")
    Call<String> createEvent(@HeaderMap HashMap<String, String> headers, @Body String params);

    /**
     * Posts to the same path as createBlockPollForGroupId; the two differ only by name.
     */
    @POST("poll/create")
    Call<String> createPollForGroupId(@HeaderMap HashMap<String, String> headers, @Body String params);

    @POST("poll/create")
    Call<String> createBlockPollForGroupId(@HeaderMap HashMap<String, String> headers, @Body String params);

    @POST("group/create")
    Call<String> createGroup(@HeaderMap HashMap<String, String> headers, @Body String params);

    /**
     * Posts to the same path as getAccessToken, so the body contents alone decide which kind of
     * token is asked for.
     */
    @POST("oauth2/token")
    Call<String> getRefreshAccessToken(@HeaderMap HashMap<String, String> headers, @Body String params);

    @POST("oauth2/token")
    Call<String> getAccessToken(@HeaderMap HashMap<String, String> headers, @Body String params);

    @GET
    @Headers("Content-Type:application/json")
    Call<String> getMessageById(@HeaderMap HashMap<String, String> headers , @Url String queryUrl);


    /**
     * expand_users is passed as a String query value.
     */
    @GET("group/{group_id}/users")
    Call<String> getUsersForGroupId(@HeaderMap HashMap<String, String> headers , @Path("group_id") String groupId , @Query("expand_users") String expandUser);

    /**
     * Takes only the message id as a path segment, unlike getMessageById, which takes a whole URL.
     */
    @GET("message/{message_id}")
    Call<String> getMessageById2(@HeaderMap HashMap<String, String> headers , @Path("message_id") String messageId);


    @POST("randomiser/create")
    Call<String> createRandomiser(@HeaderMap HashMap<String, String> headers , @Body String params);

    /**
     * The group id fills the path segment, and the update fields go in the String body.
     */
    @POST("group/{group_id}/update")
    Call<String> updateGroupWithGroupId(@HeaderMap HashMap<String, String> headers , @Path("group_id") String groupId , @Body String params);
    /**
     * Same path-plus-body shape as the update call, aimed at the group's last_seen resource.
     */
    @POST("group/{group_id}/last_seen")
    Call<String> setLastSeen(@HeaderMap HashMap<String, String> headers , @Path("group_id") String groupId , @Body String params);

    /**
     * The only method without a header map, so it sends just the fixed Content-Type header.
     */
    @Headers("Content-Type:application/json")
    @POST("developermessage/create")
    Call<String> sendDebugLog(@Body String params);
    /**
     * Posts the caller's String body together with the headers it supplies.
     */
    @POST("mobilepass/validate")
    Call<String> validate(@HeaderMap HashMap<String, String> headers , @Body String params);

}
