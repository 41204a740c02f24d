/*
 * Has no setters: Gson fills the private fields by name from the reply text, and any field the
 * reply lacks keeps its default of false, null or 0.
 */
package com.rennotia.jingbo.transport.model;

import java.util.List;

/**
 * A server reply: success flag, message, a list of records and, for the login, the session id
 * (row) and the user (attributes).
 */
public class JsonResult<T> {
	private boolean success;
	private String info;
	private List<T> rows;
	private String row;
	private int total;
	private User attributes;

	public boolean isSuccess() {
		return success;
	}

	public String getInfo() {
		return info;
	}

	public List<T> getRows() {
		return rows;
	}

	public String getRow() {
		return row;
	}

	public int getTotal() {
		return total;
	}

	public User getAttributes() {
		return attributes;
	}
}
