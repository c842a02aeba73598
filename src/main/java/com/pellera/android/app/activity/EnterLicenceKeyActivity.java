/*
 * Builds the licence-key form; each tap of the button hands the trimmed key and the error view to
 * EnterLicenceKeySubmit through BackgroundTools.backgroundRun.
 */
package com.pellera.android.app.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pellera.android.R;
import com.pellera.android.app.EnterLicenceKeySubmit;
import com.pellera.android.toolkit.BackgroundTools;

/**
 * Sends a licence key for this device. The server's refusal is shown under the key field by
 * EnterLicenceKeySubmit.
 */
public final class EnterLicenceKeyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_licence);

        EditText keyEdit = findViewById(R.id.licenceKey);
        TextView keyError = findViewById(R.id.licenceKey_error);
        Button button = findViewById(R.id.licenceKey_button);
        EnterLicenceKeyActivity activity = this;
        // Trimming drops the spaces around a typed or pasted key: " ABCD-EFGH-IJKL " is sent as
        // "ABCD-EFGH-IJKL".
        button.setOnClickListener(v -> BackgroundTools.INSTANCE.backgroundRun(
                new EnterLicenceKeySubmit(activity, keyEdit.getText().toString().trim(), keyError)));
    }
}
