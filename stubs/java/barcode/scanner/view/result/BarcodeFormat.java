// Small stand-in for the barcode scanner view library (barcode.scanner.view), which no registry
// serves here. Only the members the app calls: the formats, identified by their zbar symbol type.
package barcode.scanner.view.result;

import net.sourceforge.zbar.Symbol;

public class BarcodeFormat {
    public static final BarcodeFormat QRCODE = new BarcodeFormat(Symbol.QRCODE);

    private static final BarcodeFormat[] ALL = {QRCODE};

    private final int id;

    private BarcodeFormat(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The format with that symbol type, or null for a type this scanner does not know. */
    public static BarcodeFormat getFormatById(int id) {
        for (BarcodeFormat format : ALL) {
            if (format.id == id) {
                return format;
            }
        }
        return null;
    }
}
