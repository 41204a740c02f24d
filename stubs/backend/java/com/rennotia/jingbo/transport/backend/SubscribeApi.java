/*
 * Part of the backend stand-in: route subscriptions and the goods on them (issue 10).
 */
package com.rennotia.jingbo.transport.backend;

class SubscribeApi {

	static void register(Backend b) {
	}
}
