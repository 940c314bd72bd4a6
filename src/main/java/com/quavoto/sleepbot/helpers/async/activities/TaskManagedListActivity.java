/*
 * ListActivity counterpart of the task-managed activity: one UiTaskManager is created with the
 * instance and receives each lifecycle call right after the ListActivity superclass has handled
 * it. Subclasses register work through getTaskManager and post through getHandler.
 */
package com.quavoto.sleepbot.helpers.async.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.quavoto.sleepbot.helpers.async.UiTaskManager;

/**
 * This list activity forwards its lifecycle callbacks to a task manager
 * 
 */
public class TaskManagedListActivity extends ListActivity {

	/**
	 * Initialized with the instance, which requires construction on the main thread; the
	 * UiTaskManager constructor throws otherwise.
	 */
	private final UiTaskManager taskManager = new UiTaskManager(this);

	public UiTaskManager getTaskManager() {
		return taskManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		taskManager.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Forwarded after the framework pause, where registered AsyncTasks are cancelled and
		// pending delayed runnables are unposted.
		taskManager.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		taskManager.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		taskManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		taskManager.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		taskManager.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		taskManager.onActivityResult(requestCode, resultCode, data);
	}

	public Handler getHandler() {
		return taskManager.getHandler();
	}
}
