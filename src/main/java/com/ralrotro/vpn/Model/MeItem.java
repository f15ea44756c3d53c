/*
 * Describes one list entry: an action code, a name string resource, and an icon given either as a
 * drawable resource id or as a URL.
 */
package com.ralrotro.vpn.Model;

public class MeItem {
	int action;
	int iconResId;
	int nameResId;
	String iconUrl = "";

	public MeItem() {
	}

	/**
	 * Resource-icon variant; iconUrl keeps its default.
	 */
	public MeItem(int action, int nameResId, int iconResId) {
		this.action = action;
		this.iconResId = iconResId;
		this.nameResId = nameResId;
	}

	/**
	 * URL-icon variant; iconResId stays 0.
	 */
	public MeItem(int action, int nameResId, String iconUrl) {
		this.action = action;
		this.iconUrl = iconUrl;
		this.nameResId = nameResId;
	}

	public int getAction() {
		return action;
	}

	public int getIconResId() {
		return iconResId;
	}

	public int getNameResId() {
		return nameResId;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
