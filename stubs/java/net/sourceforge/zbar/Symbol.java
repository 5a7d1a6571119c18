// Small stand-in for the zbar barcode reader's Java binding (net.sourceforge.zbar), which no
// registry serves here. Only the members the app calls: a decoded code.
package net.sourceforge.zbar;

public class Symbol {
    public static final int QRCODE = 64;

    private final int type;
    private final String data;

    Symbol(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
