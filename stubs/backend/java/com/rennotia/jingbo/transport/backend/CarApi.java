/*
 * Part of the backend stand-in: the user's vehicles, logistics companies and the sign-off code check (issue 7).
 */
package com.rennotia.jingbo.transport.backend;

class CarApi {

	static void register(Backend b) {
	}
}
