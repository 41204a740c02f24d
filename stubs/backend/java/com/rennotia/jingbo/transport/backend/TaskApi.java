/*
 * Part of the backend stand-in: driver tasks (issue 12).
 */
package com.rennotia.jingbo.transport.backend;

class TaskApi {

	static void register(Backend b) {
	}
}
