/*
 * Support-library FragmentActivity variant that keeps a single UiTaskManager and forwards create,
 * resume, pause, destroy, state saving, restoring and activity results to it, each after the
 * FragmentActivity superclass call. Managed tasks therefore see support fragments already handled
 * by the superclass.
 */
package com.quavoto.sleepbot.helpers.async.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.quavoto.sleepbot.helpers.async.UiTaskManager;

/**
 * This fragment activity forwards its lifecycle callbacks to a task manager
 * 
 */
public class TaskManagedSupportFragmentActivity extends FragmentActivity {

	/**
	 * Field initialization constructs the manager with this activity, so instantiation off the
	 * main thread makes UiTaskManager throw.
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
		// Every managed task receives the result, whatever its request code; filtering is left to
		// each task.
		taskManager.onActivityResult(requestCode, resultCode, data);
	}

	public Handler getHandler() {
		return taskManager.getHandler();
	}
}
