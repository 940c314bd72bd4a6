package com.quavoto.sleepbot.helpers.async;

import android.content.Intent;
import android.os.Bundle;

/**
 * Task that receives the lifecycle callbacks of the activity managing it
 * 
 */
public interface Managable {

	/**
	 * Called when added to the task manager
	 */
	void onAdded();

	/**
	 * Called when removed from the task manager
	 */
	void onRemoved();

	/**
	 * @see Activity#onCreate(Bundle)
	 */
	void onCreate(Bundle outState);

	/**
	 * @see Activity#onDestroy()
	 */
	void onDestroy();

	/**
	 * @see Activity#onSaveInstanceState(Bundle)
	 */
	void onSaveInstanceState(Bundle outState);

	/**
	 * @see Activity#onRestoreInstanceState(Bundle)
	 */
	void onRestoreInstanceState(Bundle savedInstanceState);

	/**
	 * @see Activity#onPause()
	 */
	void onPause();

	/**
	 * @see Activity#onActivityResult(int, int, Intent)
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * @see Activity#onResume()
	 */
	void onResume();

}
