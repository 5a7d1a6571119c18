package com.sytatra.airserverconnect.controller.QRCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sytatra.airserverconnect.AirServerConnectApplication;
import com.sytatra.airserverconnect.R;
import com.sytatra.airserverconnect.controller.MainActivity;
import com.sytatra.airserverconnect.media.SessionState;

import java.util.Arrays;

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
    private static final int W = 640, H = 480; // the camera's default NV21 preview size

    /** An NV21 preview frame: the QR code of the text (or nothing) on white, chroma neutral. */
    private static byte[] frame(String text) throws Exception {
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, 0, W * H, (byte) 255);
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++)
                for (int x = 0; x < 300; x++)
                    if (code.get(x, y)) nv21[(y + 90) * W + x + 170] = 0;
        }
        return nv21;
    }

    @Test
    public void scannedLaunchUrlStartsConsentForThatDestination() throws Exception {
        SessionState.projection = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.action_qr));
        IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, scan.requestCode);
        assertEquals(ScannerFragmentActivity.class.getName(), scan.intent.getComponent().getClassName());

        ScannerFragmentActivity scanner =
                Robolectric.buildActivity(ScannerFragmentActivity.class, scan.intent).setup().get();
        QrScannerView view = (QrScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        Camera camera = ReflectionHelpers.getField(view, "camera");

        shadowOf(camera).invokePreviewCallback(frame(null));
        assertFalse(scanner.isFinishing());

        String url = "airserverconnect://receiver?v4=127.0.0.1";
        shadowOf(camera).invokePreviewCallback(frame(url));
        assertTrue(scanner.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(Uri.parse(url), result.getData());

        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, result);
        IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        MediaProjectionManager projections = main.getSystemService(MediaProjectionManager.class);
        assertTrue(consent.intent.filterEquals(projections.createScreenCaptureIntent()));
    }

    @Test
    public void mainTitleIsAppNameInLightTypeface() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spanned title = (Spanned) main.getSupportActionBar().getTitle();
        assertEquals(main.getString(R.string.app_name), title.toString());

        TextPaint paint = new TextPaint();
        for (MetricAffectingSpan span : title.getSpans(0, title.length(), MetricAffectingSpan.class))
            span.updateDrawState(paint);
        assertSame(AirServerConnectApplication.getLightTypeface(), paint.getTypeface());
        assertNotSame(AirServerConnectApplication.getRegularTypeface(), paint.getTypeface());
    }
}
