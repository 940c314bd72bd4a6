/*
 * Carries a result: an int status, a message and any extra object.
 */
package com.quavoto.sleepbot.helpers.models;

public class Return {
	public int status;
	public String msg;
	public Object extra;

	public Return(int result, String resultMsg, Object extra) {
		status = result;
		msg = resultMsg;
		this.extra = extra;
	}
}
