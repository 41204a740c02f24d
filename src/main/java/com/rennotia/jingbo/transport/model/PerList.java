package com.rennotia.jingbo.transport.model;

import com.rennotia.jingbo.transport.network.ServerAddress;

import java.util.ArrayList;

/**
 * Keeps only items whose permission is in ServerAddress.Per; while Per is null, every add is
 * rejected.
 */
public class PerList extends ArrayList<MainMenuItem> {

	@Override
	public boolean add(MainMenuItem object) {
		if (ServerAddress.Per != null) {
			if (ServerAddress.Per.contains(object.getPermission())) {
				return super.add(object);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

}
