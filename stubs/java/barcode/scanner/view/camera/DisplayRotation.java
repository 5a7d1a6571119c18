// Small stand-in for the barcode scanner view library (barcode.scanner.view), which no registry
// serves here. Only the member the app calls.
package barcode.scanner.view.camera;

import android.content.Context;

public class DisplayRotation {
    /** The screen's orientation: Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2). */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
