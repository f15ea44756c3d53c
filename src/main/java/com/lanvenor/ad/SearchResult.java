/*
 * Parsed form of the ad search response: a result code plus the ad list.
 */
package com.lanvenor.ad;

import java.util.List;

public class SearchResult {

    int result;
    List<AdData> data;

    public int getResult() {
        return result;
    }

    public List<AdData> getData() {
        return data;
    }
}
