/*
 * Ties work to an activity's lifecycle on the main thread, with the owning activity calling each
 * lifecycle method here from its own. Managable tasks get every callback forwarded. AsyncTasks
 * registered for cancellation are cancelled and forgotten at the next onPause. Delayed runnables
 * are unposted on onPause, and those not yet done and flagged runOnResume are moved to
 * runnablesToRun, which onResume posts and then clears.
 */
package com.quavoto.sleepbot.helpers.async;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UiTaskManager {

	private static final String ACTIVITY_NULL_MESSAGE = "activity cannot be null";

	private static final String ACTIVITY_ON_MAIN = "activity must instantiate this on the main thread.";

	private final Activity activity;

	private final Map<AsyncTask<?, ?, ?>, Boolean> tasksToCancel = new HashMap<AsyncTask<?, ?, ?>, Boolean>();

	private final Map<TrackedRunnable, Boolean> runnablesToCancel = new HashMap<TrackedRunnable, Boolean>();

	private final Set<Runnable> runnablesToRun = new HashSet<Runnable>();

	private final Set<Managable> tasksToRun = new HashSet<Managable>();

	/**
	 * Bound to the constructing thread's looper. The constructor's check makes this the main
	 * looper, so posted work runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	public UiTaskManager(Activity taskManagedActivity) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException(ACTIVITY_ON_MAIN);
		}
		if (taskManagedActivity == null) {
			throw new IllegalArgumentException(ACTIVITY_NULL_MESSAGE);
		}
		this.activity = taskManagedActivity;
	}

	public Handler getHandler() {
		return handler;
	}

	public void addTaskToRunDelayed(Runnable r, long delay, boolean runOnResume) {
		TrackedRunnable toAdd = new TrackedRunnable(r);
		// postDelayed returns false if the looper is quitting. The original runnable is then
		// queued for the next onResume regardless of runOnResume.
		if (handler.postDelayed(toAdd, delay)) {
			runnablesToCancel.put(toAdd, runOnResume);
		}
		else {
			runnablesToRun.add(r);
		}
	}

	public void post(Runnable r) {
		handler.post(r);
	}

	/**
	 * Adds an async task to cancel when paused
	 * 
	 * @param task
	 * @param mayInterruptOnPause
	 */
	public void addAsyncTaskToCancel(AsyncTask<?, ?, ?> task, boolean mayInterruptOnPause) {
		tasksToCancel.put(task, mayInterruptOnPause);
	}

	/**
	 * Adds a managed task
	 * 
	 * @param task
	 * @return true if added
	 */
	public boolean addManagedTask(Managable task) {
		boolean added;
		// HashSet.add returns false for a task already present, so onAdded fires once per
		// registration.
		if (added = tasksToRun.add(task)) {
			task.onAdded();
		}
		return added;
	}

	/**
	 * Removes a managed task
	 * 
	 * @param task
	 * @return true if removed
	 */
	public boolean removeManagedTask(Managable task) {
		boolean removed;
		if (removed = tasksToRun.remove(task)) {
			task.onRemoved();
		}
		return removed;
	}

	public void onCreate(Bundle savedInstanceState) {
		for (Managable task : tasksToRun) {
			task.onCreate(savedInstanceState);
		}
	}

	public void onResume() {
		for (Managable task : tasksToRun) {
			task.onResume();
		}
		// These are posted rather than run inline, so they execute after every managed task's
		// onResume and after this call returns.
		for (Runnable task : runnablesToRun) {
			handler.post(task);
		}
		runnablesToRun.clear();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (Managable task : tasksToRun) {
			task.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		for (Managable task : tasksToRun) {
			task.onSaveInstanceState(outState);
		}
	}

	public void onPause() {
		// Each task is cancelled with its own interrupt flag. Clearing the map means a task must
		// be registered again after each pause.
		for (AsyncTask<?, ?, ?> task : tasksToCancel.keySet()) {
			task.cancel(tasksToCancel.get(task));
		}
		tasksToCancel.clear();
		for (Managable task : tasksToRun) {
			task.onPause();
		}
		// Entries remain here after they run, so isDone decides. For example, a 5000 ms post
		// paused after 2000 ms is re-queued if runOnResume was true and dropped otherwise.
		for (TrackedRunnable task : runnablesToCancel.keySet()) {
			handler.removeCallbacks(task);
			if (!task.isDone() && runnablesToCancel.get(task)) {
				runnablesToRun.add(task.getAction());
			}
		}
		runnablesToCancel.clear();
	}

	public void onDestroy() {
		for (Managable task : tasksToRun) {
			task.onDestroy();
		}
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		for (Managable task : tasksToRun) {
			task.onRestoreInstanceState(savedInstanceState);
		}
	}

	/**
	 * @return the activity
	 */
	protected Activity getActivity() {
		return activity;
	}
}
