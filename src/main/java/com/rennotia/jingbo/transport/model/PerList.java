package com.rennotia.jingbo.transport.model;

import com.rennotia.jingbo.transport.network.ServerAddress;

import java.util.ArrayList;

/**
 * Keeps only items whose permission is in ServerAddress.permission; while it is null, every add is
 * rejected.
 */
public class PerList extends ArrayList<MainMenuItem> {

	@Override
	public boolean add(MainMenuItem object) {
		if (ServerAddress.permission != null) {
			if (ServerAddress.permission.contains(object.getPermission())) {
				return super.add(object);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

}
