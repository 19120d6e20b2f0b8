/*
 * Receives broadcasts but takes no action, leaving every delivered intent unhandled.
 */
package com.elnorel.hayati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
