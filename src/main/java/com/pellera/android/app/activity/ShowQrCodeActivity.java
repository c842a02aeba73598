/*
 * Shows a QR code fetched from the server for login or for a promotion, chosen by the intent
 * action, which also sets the title. When the device is online, a GetQRCodeTask fills the image
 * and caption, and the login variant also shows a button that fetches a fresh code. When it is
 * offline, only a no-connection message is shown and nothing is requested.
 */
package com.pellera.android.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pellera.android.AppResources;
import com.pellera.android.app.Preferences;
import com.pellera.android.toolkit.Info;

import java.util.Objects;

public final class ShowQrCodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.show_qr_code);
        Preferences prefs = new Preferences(this);

        // Any action other than the login one, including none, gets the promo title.
        if (Objects.equals(getIntent().getAction(), "GET_QR_CODE_FOR_LOGIN")) {
            setTitle(AppResources.string.navBar_qrForLogin);
        } else {
            setTitle(AppResources.string.navBar_qrForPromo);
        }

        TextView textView = (TextView) findViewById(AppResources.id.qr_text);
        TextView qrError = findViewById(AppResources.id.qr_error);
        ImageView qrImageView = (ImageView) findViewById(AppResources.id.showQrCode);
        Button updateQrButton = findViewById(AppResources.id.qr_button);

        if (Info.INSTANCE.isOnline(this)) {
            new GetQRCodeTask(this, prefs, qrImageView, textView).execute();

            if (Objects.equals(getIntent().getAction(), "GET_QR_CODE_FOR_LOGIN")) {
                updateQrButton.setVisibility(View.VISIBLE);

                // Each tap runs a new task, because an AsyncTask instance can be executed only
                // once; whichever task finishes last sets the image.
                updateQrButton.setOnClickListener((View v) ->
                        new GetQRCodeTask(ShowQrCodeActivity.this, prefs, qrImageView, textView).execute()
                );
            }
        } else {
            qrError.setText(getString(AppResources.string.connecting_noConnection));
            qrError.setVisibility(View.VISIBLE);
        }
    }
}
