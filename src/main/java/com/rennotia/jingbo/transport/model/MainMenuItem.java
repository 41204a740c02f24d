/*
 * The constructor sets the four display and routing values, which have only getters afterwards;
 * hasCallback is the one public, changeable field and starts false, so an entry opts in after it
 * is built.
 */
package com.rennotia.jingbo.transport.model;

/**
 * One menu entry: icon, label, the activity it opens (a class name) and the permission key that
 * shows it.
 */
public class MainMenuItem {
	private int icon;
	private String title;
	private String targetActivity;
	private String permission;
	/** Set for entries that report the location before they open. */
	public boolean hasCallback = false;

	public MainMenuItem(int icon, String title, String targetActivity, String permission) {
		this.icon = icon;
		this.title = title;
		this.targetActivity = targetActivity;
		this.permission = permission;
	}

	public int getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getTargetActivity() {
		return targetActivity;
	}

	public String getPermission() {
		return permission;
	}
}
