/*
 * Runs a camera scanner that reads QR codes and hands them to the login or voucher flow named by
 * the launching intent's action. onCreate opens the camera permission guide when permission is
 * missing, builds the layout and creates the CaptureManager. Every lifecycle callback after that
 * forwards to the CaptureManager, so it must exist before they run. onResume starts continuous
 * decoding, and the callback checks each QR code's marker against the action. It then either
 * submits the rest of the text or shows an error toast and resumes the paused scanner. Tapping the
 * scanner view leaves for the login or main screen.
 */
package com.pellera.android.app.activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.pellera.android.AppResources;
import com.pellera.android.app.Preferences;
import com.pellera.android.toolkit.BackgroundTools;
import com.pellera.android.toolkit.Info;
import com.pellera.android.toolkit.NetTools;
import com.pellera.android.toolkit.Permissions;
import com.pellera.android.wizard.LoginByQrSubmit;

import java.util.List;
import java.util.Objects;

public class ScanQrCodeActivity extends Activity {

    private CaptureManager capture;
    public DecoratedBarcodeView barcodeScannerView;
    /**
     * Read once in onCreate; it selects how scanned codes are handled and which screen a tap
     * returns to.
     */
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        action = getIntent().getAction();

        if (!Permissions.INSTANCE.isCameraPermissionGranted(this)) {
            // onCreate carries on after starting the guide, so this activity's layout and scanner
            // are still created.
            Activities.INSTANCE.startGuideAuthWithAction(this, "ACTION_GO_TO_CAMERA_AUTH");
        }

        setContentView(AppResources.layout.qr_capture);

        barcodeScannerView = (DecoratedBarcodeView) findViewById(AppResources.id.qr_scanner_view);
        barcodeScannerView.setOnClickListener((View v) -> {
            // Only the login action returns to the login screen; any other action, including none,
            // returns to the main screen, since Objects.equals accepts a null action.
            Class backTo = Objects.equals(action, "GET_QR_CODE_FOR_LOGIN")
                    ? Activities.INSTANCE.getLoginActivity()
                    : Activities.INSTANCE.getMainActivity();
            Intent intent = new Intent(this, backTo);
            startActivity(intent);
            // Finishing removes the scanner from the back stack, so pressing back on the new
            // screen does not reopen it.
            finish();
        });

        ViewfinderView viewfinderView = findViewById(AppResources.id.zxing_viewfinder_view);
        // Hides the moving laser line drawn over the camera preview.
        viewfinderView.setLaserVisibility(false);

        capture = new CaptureManager(this, barcodeScannerView);
        // Lets the capture manager apply options carried by the intent and restore its state after
        // the activity is recreated.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera preview while the activity is not in front.
        capture.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Camera permission results are passed on so the capture manager can react to them.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();

        // Decoding stays on until the activity leaves: each result pauses the view, and resume()
        // after a rejection reads the next code.
        barcodeScannerView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Pausing first stops further results while this one is handled; each branch below
                // either resumes the view or passes it on to the submit step.
                barcodeScannerView.pause();

                // A barcode that is not a QR code gets no message; scanning resumes.
                if (result.getBarcodeFormat().equals(BarcodeFormat.QR_CODE)) {
                    switch (action) {
                        case "GET_QR_CODE_FOR_LOGIN":
                            // A login code needs the login marker and a logged-out user; a
                            // logged-in user gets an error toast, and scanning resumes.
                            if (result.toString().contains("*PC-LOGIN*")) {
                                if (!Info.INSTANCE.isLoggedIn(new Preferences(ScanQrCodeActivity.this))) {
                                    // the code follows the 10-character "*PC-LOGIN*" marker
                                    String uid = result.toString().substring(10);
                                    // Example: "*PC-LOGIN*ab12" gives uid "ab12", which is
                                    // submitted in the background together with the scanner view.
                                    BackgroundTools.INSTANCE.backgroundRun(new LoginByQrSubmit(ScanQrCodeActivity.this, uid, barcodeScannerView));
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(AppResources.string.qr_voucherCode_invalid), Toast.LENGTH_LONG).show();
                                    barcodeScannerView.resume();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getString(AppResources.string.qr_loginCode_invalid), Toast.LENGTH_LONG).show();
                                barcodeScannerView.resume();
                            }
                            break;
                        case "GET_PROMO_QR_CODE":
                            if (result.toString().contains("*PC-VOUCHER*")) {
                                // the code follows the 12-character "*PC-VOUCHER*" marker
                                String code = result.toString().substring(12);
                                // Example: "*PC-VOUCHER*X7Q" gives code "X7Q", which is added
                                // together with the scanner view.
                                NetTools.INSTANCE.addVoucher(ScanQrCodeActivity.this, code, barcodeScannerView);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(AppResources.string.qr_voucherCode_invalid), Toast.LENGTH_LONG).show();
                                barcodeScannerView.resume();
                            }
                            break;
                        default:
                            // Any other action puts the scanned text into the error message and
                            // keeps scanning.
                            Toast.makeText(getApplicationContext(), getString(AppResources.string.qr_loadedCode_invalid, result.toString()), Toast.LENGTH_LONG).show();
                            barcodeScannerView.resume();
                            break;
                    }
                } else {
                    barcodeScannerView.resume();
                }
            }

            // Candidate points reported during decoding are not used.
            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
    }
}
