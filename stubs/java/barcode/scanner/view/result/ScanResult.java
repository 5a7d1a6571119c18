// Small stand-in for the barcode scanner view library (barcode.scanner.view), which no registry
// serves here. Only the members the app calls: a decoded code's text and format.
package barcode.scanner.view.result;

public class ScanResult {
    private String contents;
    private BarcodeFormat barcodeFormat;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public void setBarcodeFormat(BarcodeFormat barcodeFormat) {
        this.barcodeFormat = barcodeFormat;
    }
}
