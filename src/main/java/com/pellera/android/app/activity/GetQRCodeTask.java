/*
 * Fetches a QR code off the main thread and shows it in the screen's image and text views.
 * doInBackground reads the owning activity's intent action to choose between the promo and the
 * login request, both keyed by the stored device id. It keeps any thrown exception in the error
 * field instead of rethrowing it. onPostExecute then runs on the main thread: it decodes a
 * non-null result from Base64 into a bitmap and reports a recorded error through a dialog. An
 * action that matches neither case yields null with no error, so the views stay unchanged.
 */
package com.pellera.android.app.activity;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellera.android.app.Preferences;
import com.pellera.android.app.QrCode;
import com.pellera.android.toolkit.Dialogs;
import com.pellera.android.toolkit.NetTools;

public final class GetQRCodeTask extends AsyncTask<Void, Void, QrCode> {

    final ShowQrCodeActivity activity;
    final Preferences prefs;
    final ImageView qrImage;
    final TextView textView;
    /**
     * Set by a failed request in doInBackground and read in onPostExecute; it stays null on
     * success.
     */
    private Exception error;

    public GetQRCodeTask(ShowQrCodeActivity activity, Preferences prefs, ImageView qrImage, TextView textView) {
        this.activity = activity;
        this.prefs = prefs;
        this.qrImage = qrImage;
        this.textView = textView;
    }

    public final Exception getError() {
        return error;
    }

    public final void setError(Exception exception) {
        error = exception;
    }

    @Override
    protected QrCode doInBackground(Void ... params) {
        Intrinsics.checkNotNullParameter(params, "p0");
        // Stays null when the action is null or matches neither case.
        QrCode qrData = null;

        try {
            String str = this.activity.getIntent().getAction();
            if (str != null) {
                switch (str) {
                    case "GET_PROMO_QR_CODE":
                        qrData = NetTools.INSTANCE.getPromoQrCode(this.activity.getApplicationContext(), prefs.getDeviceId());
                        break;
                    case "GET_QR_CODE_FOR_LOGIN":
                        qrData = NetTools.INSTANCE.getQrCodeForLogin(this.activity.getApplicationContext(), prefs.getDeviceId());
                        break;
                }
            }
            return qrData;
        } catch (Exception error) {
            error.printStackTrace();
            // The exception is kept for onPostExecute, because the dialog has to be shown on the
            // main thread, not on this background thread.
            this.error = error;
        }
        return null;
    }

    @Override
    protected void onPostExecute(QrCode result) {
        if (result != null) {
            byte[] decodedString = Base64.decode(result.getImageData(), Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            BitmapDrawable resultImage = new BitmapDrawable(this.activity.getApplication().getResources(), image);
            // With filtering off, the QR modules keep hard edges when the image view scales the
            // bitmap, instead of being blended together.
            resultImage.getPaint().setFilterBitmap(false);
            this.qrImage.setImageDrawable(resultImage);

            // The caption is shown only when the response carries text; otherwise the text view
            // keeps its current visibility.
            if (result.getText() != null) {
                textView.setText(result.getText());
                textView.setVisibility(View.VISIBLE);
            }
        }

        // A failed request is printed and, while the screen is still open, shown as a connection
        // error.
        Throwable error = this.error;
        if (error != null) {
            error.printStackTrace();
            if (!this.activity.isFinishing()) Dialogs.INSTANCE.showConnectionErrorDialog(this.activity);
        }
    }
}
