/*
 * Adds nothing to MainMenuAdapter, so the layout it is given must also contain the menu_icon and
 * menu_txt views.
 */
package com.rennotia.jingbo.transport.adapter;

import android.view.LayoutInflater;

import com.rennotia.jingbo.transport.model.MainMenuItem;

import java.util.List;

/**
 * The user centre's entries, shown as the main menu shows its own.
 */
public class UserCenterAdapter extends MainMenuAdapter {

	public UserCenterAdapter(List<MainMenuItem> items, int layout, LayoutInflater inflater) {
		super(items, layout, inflater);
	}

}
