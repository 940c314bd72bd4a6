/*
 * Refreshes the home-screen widget. One RemoteViews picks its image from the current awake state
 * and wires a tap to start WidgetUpdater as a new task. The same views are then pushed to every
 * widget instance of this provider. onUpdate ignores the ids it receives and refreshes all
 * instances through the static updateWidgets, which is public so that code outside a widget update
 * can call it after the state changes.
 */
package com.quavoto.sleepbot.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.WidgetUpdater;
import com.quavoto.sleepbot.utils.Functions;

/**
 * Home-screen push button: shows whether the user is asleep or awake, and a tap punches through
 * WidgetUpdater.
 */
public class SleepBotWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidgets(context);
	}

	public static void updateWidgets(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		// While awake the widget offers the go-to-sleep image, and while asleep it offers the
		// wake-up image.
		views.setImageViewResource(R.id.widget_image,
				Functions.isAwake(context) ? R.drawable.widget_gotosleep : R.drawable.widget_wakeup);
		// The activity is launched from a PendingIntent outside any activity, so it needs
		// FLAG_ACTIVITY_NEW_TASK.
		Intent intent = new Intent(context, WidgetUpdater.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		views.setOnClickPendingIntent(R.id.widget_image,
				PendingIntent.getActivity(context, 0, intent, 0));
		// The ids are looked up from the provider's ComponentName, so every placed widget gets the
		// views, not only the ids passed to onUpdate.
		manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, SleepBotWidget.class)), views);
	}
}
