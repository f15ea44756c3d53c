/*
 * Plain holder for one RSS entry's title, link, image, description and publication date. All of
 * them are kept as raw strings, with no parsing or validation.
 */
package com.ralrotro.vpn.Model;

/**
 * One item of an RSS feed, filled field by field by XmlPullParserUtil.
 */
public class RSSItem {
	private String title;
	private String link;
	private String image;
	private String description;
	/**
	 * The publication date stays in the feed's own text form, and nothing here converts it to a
	 * date.
	 */
	private String pubDate;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}
}
