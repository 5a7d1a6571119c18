package com.sytatra.airserverconnect.controller.QRCode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.sytatra.airserverconnect.AirServerConnectApplication;
import com.sytatra.airserverconnect.R;
import com.ui.helper.ActivityHelper;
import com.ui.helper.ToolbarHelper;
import barcode.scanner.view.result.ScanResult;

/**
 *
 * This activity shows the QR scanner and used to scan QR codes.
 * When a QR code is scanned, the result of the activity will be set to RESULT_OK and the data of the intent coming back
 * will be set to the scan result data.
 *
 * */
public class ScannerFragmentActivity extends AppCompatActivity implements ResultHandler
{
    /**
     * Released in onPause and recreated in onResume, so the camera is never held while the
     * activity is in the background.
     */
    private QrScannerView mScannerView;

    @Override
    public boolean onSupportNavigateUp() {
        // Finishes without calling setResult, so the caller receives RESULT_CANCELED and no data.
        finish();
        return true;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setIcon(R.drawable.app_24dp_padded);
        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.custom_theme_color)));

        mScannerView = new QrScannerView(this);
        setContentView(mScannerView);

        ActivityHelper.setup(this);
        ToolbarHelper.setTitle(getSupportActionBar(), ActivityHelper.createTitle(this, R.string.scanner_fragment_title, 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cancel_menu, menu);
        return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_cancel:
				// Cancelling also leaves the result at RESULT_CANCELED.
				finish();
				break;

			default:
				break;
		}

		// Reports every item as handled, including ids this switch does not know.
		return true;
	}

    @Override
    public void onPause() {
        mScannerView.stopCamera();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registered before the camera starts so the first decoded frame has a receiver; without
        // one the view still stops the camera and drops the result.
        mScannerView.setResultHandler(this);

        mScannerView.startCamera();

        ((AirServerConnectApplication)this.getApplication()).sendImageTracking("QRScanner");

    }

    /**
     * Handle the scanned result of QR code.
     * @param symbolData the scanned result
     * */
    @Override
    public void handleResult(ScanResult symbolData) {
        mScannerView.stopCamera();

        Intent i = new Intent();
        Uri result_uri = Uri.parse(symbolData.getContents());
        i.setData(result_uri);
        setResult(Activity.RESULT_OK, i);
        finish();
    }
}
