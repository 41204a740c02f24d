/*
 * Part of the backend stand-in: payable and receivable accounts (issue 10).
 */
package com.rennotia.jingbo.transport.backend;

class BalanceApi {

	static void register(Backend b) {
	}
}
