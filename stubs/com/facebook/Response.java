/*
 * Stand-in for the Facebook SDK 3.x Response (not served by any registry): it carries the error of
 * a request that could not be sent.
 */
package com.facebook;

public class Response {
	private final Object error;

	Response(Object error) {
		this.error = error;
	}

	public Object getError() {
		return error;
	}
}
