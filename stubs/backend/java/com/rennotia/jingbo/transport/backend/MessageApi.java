/*
 * Part of the backend stand-in: the user's messages (issue 10).
 */
package com.rennotia.jingbo.transport.backend;

class MessageApi {

	static void register(Backend b) {
	}
}
