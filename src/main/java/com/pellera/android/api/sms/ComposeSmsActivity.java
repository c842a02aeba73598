/*
 * Activity whose creation only starts the main activity class returned by Activities; it neither
 * finishes itself nor reads its own intent.
 */
package com.pellera.android.api.sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pellera.android.app.activity.Activities;

public class ComposeSmsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, Activities.INSTANCE.getMainActivity()));
    }
}
