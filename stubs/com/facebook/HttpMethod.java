/*
 * Stand-in for the Facebook SDK 3.x HttpMethod (not served by any registry).
 */
package com.facebook;

public enum HttpMethod {
	/**
	 * Only GET and POST here; the SDK's enum also has DELETE.
	 */
	GET, POST
}
