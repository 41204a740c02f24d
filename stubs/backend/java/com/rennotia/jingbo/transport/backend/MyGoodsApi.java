/*
 * Part of the backend stand-in: publishing, editing and deleting the user's goods (issue 5).
 */
package com.rennotia.jingbo.transport.backend;

class MyGoodsApi {

	static void register(Backend b) {
	}
}
