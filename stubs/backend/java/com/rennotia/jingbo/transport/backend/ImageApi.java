/*
 * Part of the backend stand-in: credential and receipt images: list, upload, delete, download (issue 7).
 */
package com.rennotia.jingbo.transport.backend;

class ImageApi {

	static void register(Backend b) {
	}
}
