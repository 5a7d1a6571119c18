// Small stand-in for the barcode scanner view library (barcode.scanner.view), which no registry
// serves here. Only the members the app calls: a view that shows the camera's preview and hands
// the next frame to the preview callback (one-shot; the callback asks again for more).
package barcode.scanner.view.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";

    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    private boolean previewing;
    private boolean surfaceReady;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera, Camera.PreviewCallback previewCallback) {
        this.camera = camera;
        this.previewCallback = previewCallback;
    }

    /** Frames go to the callback once the preview runs; the preview runs once the surface exists. */
    public void startCameraPreview() {
        if (camera == null) {
            return;
        }
        previewing = true;
        camera.setOneShotPreviewCallback(previewCallback);
        if (surfaceReady) {
            showPreview();
        }
    }

    public void stopCameraPreview() {
        previewing = false;
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
        }
    }

    private void showPreview() {
        try {
            camera.setPreviewDisplay(getHolder());
            // The back camera's sensor is mounted landscape: a portrait screen turns it by 90 degrees.
            boolean portrait = DisplayRotation.getOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT;
            camera.setDisplayOrientation(portrait ? 90 : 0);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot start the camera preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (previewing && camera != null) {
            showPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
