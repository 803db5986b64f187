/*
 * A followed account from the followings call: name is the cell text and id is the user opened on
 * click.
 */
package com.LanveDor.StatusVideos.model;

/**
 * A followed account, shown as a cell of the follow strip.
 */
public class Video {

    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
