/*
 * Declares an Activity subclass with no members of its own, so it has only Activity's default
 * behaviour.
 */
package com.quavoto.sleepbot;

import android.app.Activity;

public class SearchActivity extends Activity {
}
