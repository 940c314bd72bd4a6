/*
 * Toggles the sleep/awake state through PushButton as soon as it is created, unless it came from a
 * notification and SensorsActivity.shouldLaunchSensors says sensors should take over. ACTION_RUN
 * intents can limit the toggle to one direction and mark it as automatic. After the toggle it
 * calls AppUtils.initParse and installs a logging uncaught-exception handler. On configuration
 * changes the awake worker's dialog is shown again for this activity.
 */
package com.quavoto.sleepbot.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.quavoto.sleepbot.helpers.LoggingUncaughtExceptionHandler;
import com.quavoto.sleepbot.helpers.PushButton;
import com.quavoto.sleepbot.utils.AppUtils;
import com.quavoto.sleepbot.utils.BuildInfo;
import com.quavoto.sleepbot.utils.SLog;

public class WidgetUpdater extends BaseSimpleActivity {
    public static final String FROM_NOTIFICATION = "from_notification";

    /**
     * Stays null when the toggle is skipped, which onConfigurationChanged checks for.
     */
    private PushButton pushButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean fromNotification = getIntent().getBooleanExtra(FROM_NOTIFICATION, false);
        if (!fromNotification || !SensorsActivity.shouldLaunchSensors(this)) {
            pushButton = new PushButton(this);
            // Punches from other apps (android.intent.action.RUN) may restrict the toggle to one side.
            Intent intent = getIntent();
            if (Intent.ACTION_RUN.equals(intent.getAction())) {
                pushButton.setIntent(intent);
                pushButton.setFromAutoPunchIn(intent.getBooleanExtra("isAuto", false));
                // "Sleep" is checked before "Wake up", so an intent carrying both restricts the
                // toggle to SLEEP.
                pushButton.setRestrictedMode(intent.getBooleanExtra("Sleep", false) ? PushButton.RestrictedMode.SLEEP
                        : intent.getBooleanExtra("Wake up", false) ? PushButton.RestrictedMode.AWAKE
                        : PushButton.RestrictedMode.NONE);
            }
            // A null view: the click is triggered from code, not from a button.
            pushButton.onClick(null);
            // Failures in this setup are only logged, so the toggle already performed stands.
            try {
                AppUtils.initParse(this);
                Thread.setDefaultUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler(
                        BuildInfo.dirDebug(), getClass().getSimpleName()));
            } catch (Exception e) {
                SLog.e("Something went wrong.", e);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-shows the awake worker's dialog, attached to this activity, after the configuration
        // change.
        if (pushButton != null && pushButton.getAwakeWorker() != null) {
            pushButton.getAwakeWorker().showDialogForActivity(this);
        }
    }
}
