/*
 * Declares the server's GET endpoints for Retrofit; each returns a Call whose JSON body Gson turns
 * into a list of model objects. Query parameters are written in parameter order, so getFeed(0,
 * "created", ...) asks for videos?page=0&order=created, the prefix the tests match on.
 */
package com.LanveDor.StatusVideos.api;

import com.LanveDor.StatusVideos.model.FeedItem;
import com.LanveDor.StatusVideos.model.Status;
import com.LanveDor.StatusVideos.model.Video;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The API server's calls. Pages count from 0; an empty or "0" language means every language.
 */
public interface ApiService {

    @GET("statuses")
    Call<List<Status>> getStatuses();

    @GET("videos")
    Call<List<FeedItem>> getFeed(@Query("page") Integer page, @Query("order") String order,
                                 @Query("language") String language);

    @GET("followings")
    Call<List<Video>> getFollowings(@Query("user") Integer userId);

    /**
     * An empty language is still sent, as "language=" in the query.
     */
    @GET("videos/following")
    Call<List<FeedItem>> getFollowingFeed(@Query("page") Integer page, @Query("language") String language,
                                          @Query("user") Integer userId);

    @GET("videos/mine")
    Call<List<FeedItem>> getMyVideos(@Query("page") Integer page, @Query("user") Integer userId);

    @GET("videos/user")
    Call<List<FeedItem>> getUserVideos(@Query("order") String order, @Query("language") String language,
                                       @Query("user") Integer userId, @Query("page") Integer page);
}
