/*
 * Holds one list row, filled by Gson from the server's title, user and userid keys.
 */
package com.LanveDor.StatusVideos.model;

/**
 * A row of a list: a video (view type 0, as the server sends it), or a header (1), an ad
 * placeholder (3) or the followed accounts (4) that the lists add themselves.
 */
public class FeedItem {

    private String title;
    private String user;
    private Integer userid;
    /**
     * Absent from the server's JSON, so parsed videos stay at 0; the lists set it only for the
     * rows they add.
     */
    private int viewType;

    public String getTitle() {
        return title;
    }

    public String getUser() {
        return user;
    }

    public Integer getUserid() {
        return userid;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
