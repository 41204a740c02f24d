/*
 * Names a province along with its cities; like SCity, it compares and hashes by name alone, so
 * cityList plays no part in equality.
 */
package com.rennotia.jingbo.transport.model;

import android.text.TextUtils;

import java.util.List;

public class SProvince {
	
	public String name;
	
	public List<SCity> cityList;
	
	@Override
	public String toString() {
		// Writes "" back into name when it is null or empty, so toString never returns null.
		if (TextUtils.isEmpty(name)){
			name = "";
		}
		return name;
	}
	
	public SProvince(String name){
		this.name = name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SProvince other = (SProvince) obj;
		// Two null names count as equal, and a null name never equals a non-null one.
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

}
