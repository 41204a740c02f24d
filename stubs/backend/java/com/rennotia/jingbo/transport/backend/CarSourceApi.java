/*
 * Part of the backend stand-in: car sources: lists, publish, search, nearby (issue 6).
 */
package com.rennotia.jingbo.transport.backend;

class CarSourceApi {

	static void register(Backend b) {
	}
}
