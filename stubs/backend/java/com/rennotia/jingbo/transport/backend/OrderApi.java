/*
 * Part of the backend stand-in: orders: lists, cancel, status, dispatch, track, receipt (issue 9).
 */
package com.rennotia.jingbo.transport.backend;

class OrderApi {

	static void register(Backend b) {
	}
}
