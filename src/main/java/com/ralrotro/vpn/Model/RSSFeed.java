/*
 * Collects parsed feed items together with the feed's title and publication date.
 */
package com.ralrotro.vpn.Model;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {

	private String title = null;
	private int itemCount = 0;
	private String pubdate = null;

	private List<RSSItem> itemList;

	public RSSFeed() {
		itemList = new ArrayList<RSSItem>();
	}

	public String getPubdate() {
		return pubdate;
	}

	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}
	
	/**
	 * Returns the count after adding, e.g. 1 for the first item; itemCount rises only here.
	 */
	public int addItem(RSSItem item) {
		itemList.add(item);
		itemCount++;
		return itemCount;
	}

	public RSSItem getItem(int location) {
		return itemList.get(location);
	}

	/**
	 * Hands out the backing list itself, not a copy.
	 */
	public List<RSSItem> getAllItems() {
		return itemList;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getItemCount() {
		return itemCount;
	}

}
