/*
 * Part of the backend stand-in: registration, SMS codes and password reset (issue 3).
 */
package com.rennotia.jingbo.transport.backend;

class RegisterApi {

	static void register(Backend b) {
	}
}
