/*
 * Drives the QR path end to end under Robolectric. The main screen's QR menu item starts the
 * scanner for a result, and camera preview frames are pushed into the scanner's view. The scanned
 * launch URL then returns to the main screen, which asks for screen-capture consent. Camera
 * permission and hardware are granted and no projection is held, so the scanned content is the
 * only thing that decides how the flow goes.
 */
package com.sytatra.airserverconnect.controller.QRCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.view.ViewGroup;

import com.sytatra.airserverconnect.R;
import com.sytatra.airserverconnect.TestDevice;
import com.sytatra.airserverconnect.controller.MainActivity;
import com.sytatra.airserverconnect.media.SessionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    @Test
    public void scannedLaunchUrlStartsConsentForThatDestination() throws Exception {
        // SessionState.projection is static and shared across tests; clearing it means no capture
        // grant exists, so a scanned destination has to lead to the consent request.
        SessionState.projection = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.action_qr));
        IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // Request code 2 separates the scanner's result from the consent result, which uses 1
        // below.
        assertEquals(2, scan.requestCode);
        assertEquals(ScannerFragmentActivity.class.getName(), scan.intent.getComponent().getClassName());

        ScannerFragmentActivity scanner =
                Robolectric.buildActivity(ScannerFragmentActivity.class, scan.intent).setup().get();
        // The scanner view is the first child of the content frame, and its private camera field
        // is read by reflection so preview frames can be sent straight to the shadow camera.
        QrScannerView view = (QrScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        Camera camera = ReflectionHelpers.getField(view, "camera");

        // A frame with no QR code in it must leave the scanner open.
        shadowOf(camera).invokePreviewCallback(TestDevice.qrFrame(null));
        assertFalse(scanner.isFinishing());

        String url = "airserverconnect://receiver?v4=127.0.0.1";
        shadowOf(camera).invokePreviewCallback(TestDevice.qrFrame(url));
        assertTrue(scanner.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(Uri.parse(url), result.getData());

        // Hands the scanner's result back under the scan request, as the system does when the
        // scanner finishes.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, result);
        IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        MediaProjectionManager projections = main.getSystemService(MediaProjectionManager.class);
        // filterEquals compares action, data, type, class and categories, so this proves the
        // started activity is the system's capture consent screen.
        assertTrue(consent.intent.filterEquals(projections.createScreenCaptureIntent()));
    }
}
