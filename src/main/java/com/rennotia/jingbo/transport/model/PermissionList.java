/*
 * A menu list that keeps only items whose permission appears in the shared
 * ServerAddress.permission list.
 */
package com.rennotia.jingbo.transport.model;

import com.rennotia.jingbo.transport.network.ServerAddress;

import java.util.ArrayList;

public class PermissionList extends ArrayList<MainMenuItem> {
	
	@Override
	public boolean add(MainMenuItem object) {
		// While no permission list has been loaded, every item is rejected and add returns false.
		if (ServerAddress.permission == null){
			return false;
		}else{
			if (ServerAddress.permission.contains(object.getPermission()))
				return super.add(object);
			else
				return false;
		}
	}

}
