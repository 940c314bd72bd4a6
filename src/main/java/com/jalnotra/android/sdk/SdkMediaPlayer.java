/*
 * Subclasses the platform media player so that, once construction has finished, a failing position
 * query is logged through CrashUtils and reported as 0 instead of thrown, and errors from
 * finalization are logged instead of propagated.
 */
package com.jalnotra.android.sdk;

import android.media.MediaPlayer;

import com.jalnotra.android.utils.CrashUtils;

public class SdkMediaPlayer extends MediaPlayer {

    private boolean isInitialized = false;

    public SdkMediaPlayer() {
        super();
        isInitialized = true;
    }

    @Override
    public int getCurrentPosition() {
        int position = 0;
        try {
            position = super.getCurrentPosition();
        } catch (IllegalStateException e) {
            // The field is still false while the superclass constructor runs, so an exception from
            // a call made then is rethrown.
            if (!this.isInitialized) {
                throw e;
            }
            CrashUtils.logException(
                    "Failed to get current position.", e);
        }
        return position;
    }

    @Override
    protected void finalize()  {
        try {
            super.finalize();
        } catch (Exception e) {
            CrashUtils.logException(
                    "Failed to finalize media player.", e);
        }
    }
}
