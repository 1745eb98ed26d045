/*
 * Screen that scans QR codes, using the barcode scanner library's capture activity unchanged.
 */
package jp.e3e.airmon;

import android.annotation.SuppressLint;

import com.journeyapps.barcodescanner.CaptureActivity;

@SuppressLint("Registered")
public class QRCodeReaderActivity extends CaptureActivity {
}
