// Small stand-in for the zbar barcode reader's Java binding (net.sourceforge.zbar), which no
// registry serves here. Only the members the app calls: a grey image ("Y800": one byte a pixel,
// row after row; of a YUV frame only its leading luminance plane is read).
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
