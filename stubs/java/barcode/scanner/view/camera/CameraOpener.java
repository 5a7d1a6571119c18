// Small stand-in for the barcode scanner view library (barcode.scanner.view), which no registry
// serves here. Only the member the app calls: opens the back camera.
package barcode.scanner.view.camera;

import android.hardware.Camera;
import android.util.Log;

public class CameraOpener {
    /** The first back-facing camera, or null when there is none or it cannot be opened. */
    public static Camera open() {
        try {
            return Camera.open();
        } catch (RuntimeException e) {
            Log.e("CameraOpener", "Cannot open the camera", e);
            return null;
        }
    }
}
