/*
 * Part of the backend stand-in: user and vehicle audits (issue 8).
 */
package com.rennotia.jingbo.transport.backend;

class AuditApi {

	static void register(Backend b) {
	}
}
