/*
 * Part of the backend stand-in: the goods board: lists, grab, bid and split (issue 4).
 */
package com.rennotia.jingbo.transport.backend;

class GoodsApi {

	static void register(Backend b) {
	}
}
