/*
 * Holds a status and two Long lists; one constructor presizes the lists, the other sets only
 * status.
 */
package com.quavoto.sleepbot.helpers.models;

import java.util.ArrayList;

public class SleepDisplay {
	public int status;
	public ArrayList<Long> sleep, awake;

	public SleepDisplay(int size) {
		sleep = new ArrayList<Long>(size);
		awake = new ArrayList<Long>(size);
	}

	public SleepDisplay(int status, boolean asCurrent) {
		this.status = status;
	}
}
