// Small stand-in for the zbar barcode reader's Java binding (net.sourceforge.zbar), which no
// registry serves here. Only the constants the app uses.
package net.sourceforge.zbar;

public class Config {
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;
}
