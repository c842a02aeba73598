package com.pellera.android.api.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for MMS broadcasts, but onReceive is empty, so they have no effect.
 */
public class MmsReceiver extends BroadcastReceiver {

    public MmsReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
		// MMS is not supported, so nothing is done here - the intent is just captured.
    }
}
