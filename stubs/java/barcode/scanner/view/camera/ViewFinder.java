// Small stand-in for the barcode scanner view library (barcode.scanner.view), which no registry
// serves here. Only the member the app calls: a view drawn over the preview.
package barcode.scanner.view.camera;

public interface ViewFinder {
    /** Called when a camera is set, to lay out and redraw the finder. */
    void refresh();
}
