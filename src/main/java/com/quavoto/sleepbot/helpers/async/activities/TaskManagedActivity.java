/*
 * Activity base class that owns one UiTaskManager and calls the matching manager method after each
 * framework lifecycle callback. This gives subclasses one place to register managed tasks,
 * cancellable AsyncTasks and delayed runnables, and exposes the manager's main-thread handler.
 */
package com.quavoto.sleepbot.helpers.async.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.quavoto.sleepbot.helpers.async.UiTaskManager;

/**
 * This activity forwards its lifecycle callbacks to a task manager
 * 
 */
public class TaskManagedActivity extends Activity {

	/**
	 * Built during field initialization, so this activity must be instantiated on the main thread
	 * or the UiTaskManager constructor throws.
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
		taskManager.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after super.onResume, so runnables held back at the last pause are posted only once
		// the activity is resumed.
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
