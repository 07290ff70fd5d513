/*
 * Offers one call to set an alarm from an hour, a minute and an Android Context, and one to cancel
 * it.
 */
package com.prirovia.audioengine.classes;

import android.content.Context;

public class SetCancelAlarm {

    @SuppressWarnings("WeakerAccess")
    public void cancelAlarm() {
    }

    @SuppressWarnings("WeakerAccess")
    public void setAlarm(int hour, int minute, Context context) {
    }
}
