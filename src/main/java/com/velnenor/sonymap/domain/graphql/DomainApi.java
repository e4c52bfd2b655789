/*
 * Retrofit interface to the domain server. graphql sends the query text and channel as URL query
 * parameters and parses the JSON into ResponseNode. getFloorPlan fetches a floor plan as raw XML.
 */
package com.velnenor.sonymap.domain.graphql;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface DomainApi {
    /**
     * Development and production roots against which the relative graphql path resolves.
     */
    String BASE_URL_DEV = "https://domain-dev.office.example";
    String BASE_URL_PRD = "https://domain.office.example";

    @GET("/graphql")
    Call<ResponseNode> graphql(@Query("query") String query, @Query("channel") String channel);

    @Headers("Accept: application/xml")
    @GET
    Call<ResponseBody> getFloorPlan(@Url String floorplanUrl);
}
