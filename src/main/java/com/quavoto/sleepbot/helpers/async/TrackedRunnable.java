/*
 * Wraps a Runnable and records whether its last run returned, so a canceller can tell finished
 * posts from pending ones.
 */
package com.quavoto.sleepbot.helpers.async;

public class TrackedRunnable implements Runnable {
	private boolean isDone;
	private Runnable action;

	public TrackedRunnable(Runnable action) {
		this.action = action;
	}

	@Override
	public void run() {
		isDone = false;
		action.run();
		// Not reached if the action throws, which leaves isDone false.
		isDone = true;
	}

	/**
	 * @return the isDone
	 */
	public boolean isDone() {
		return isDone;
	}

	/**
	 * @return the action
	 */
	public Runnable getAction() {
		return action;
	}

}
