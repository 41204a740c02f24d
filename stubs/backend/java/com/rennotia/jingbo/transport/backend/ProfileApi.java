/*
 * Part of the backend stand-in: the user's profile and password (issue 11).
 */
package com.rennotia.jingbo.transport.backend;

class ProfileApi {

	static void register(Backend b) {
	}
}
