/*
 * One status as Gson parses it; only its title is read, as the text of a header cell.
 */
package com.LanveDor.StatusVideos.model;

/**
 * A recent status, shown as a cell of the home header.
 */
public class Status {

    private String title;

    public String getTitle() {
        return title;
    }
}
