/*
 * SugarRecord entity for a saved bookmark, holding a title, a URL, an ordering position and a flag
 * that marks the add-bookmark row. Only the position can be set after construction.
 */
package com.ralrotro.vpn.Model;

import com.orm.SugarRecord;

/**
 * Bookmark entry stored through SugarRecord. The add-bookmark button is stored as a row too, with
 * isAddNewBookmark set and no title or URL.
 */
public class Bookmark extends SugarRecord {
    private String title;
    private String url;
    private boolean isAddNewBookmark;
    private int position;

    /**
     * SugarRecord needs a no-argument constructor to build the rows it loads.
     */
    public Bookmark() {
    }

    /**
     * Builds the add-bookmark placeholder, whose title and URL stay null.
     */
    public Bookmark(boolean isAddNewBookmark) {
        this.isAddNewBookmark = isAddNewBookmark;
    }

    public Bookmark(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAddNewBookmark() {
        return isAddNewBookmark;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
