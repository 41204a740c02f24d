/*
 * Gson fills it the same way as JsonResult; UpdateManager reads the offered version from row and
 * ignores rows.
 */
package com.rennotia.jingbo.transport.model;

import java.util.List;

/**
 * A server reply that carries one typed record (row) beside a list (rows).
 */
public class JsonResult2<A, B> {
	private boolean success;
	private String info;
	private List<A> rows;
	private B row;

	public boolean isSuccess() {
		return success;
	}

	public String getInfo() {
		return info;
	}

	public B getRow() {
		return row;
	}

	public List<A> getRows() {
		return rows;
	}
}
