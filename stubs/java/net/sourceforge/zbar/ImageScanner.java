// Small stand-in for the zbar barcode reader's Java binding (net.sourceforge.zbar), which no
// registry serves here. Only the members the app calls; the decoding is done by ZXing
// (com.google.zxing:core).
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageScanner {
    /** The symbol types this scanner can decode. */
    private static final int[] KNOWN_TYPES = {Symbol.QRCODE};

    private final Set<Integer> enabled = new HashSet<>();
    private SymbolSet results = new SymbolSet(Collections.<Symbol>emptyList());

    public ImageScanner() {
        for (int type : KNOWN_TYPES) {
            enabled.add(type);
        }
    }

    /**
     * Symbol 0 means every type. Only ENABLE has an effect: ZXing reads every line, so the
     * scan densities need no work.
     */
    public void setConfig(int symbol, int config, int value) {
        if (config != Config.ENABLE) {
            return;
        }
        for (int type : KNOWN_TYPES) {
            if (symbol == 0 || symbol == type) {
                if (value != 0) {
                    enabled.add(type);
                } else {
                    enabled.remove(type);
                }
            }
        }
    }

    /** Decodes the image; returns the number of codes found, which getResults then holds. */
    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<>();
        if (enabled.contains(Symbol.QRCODE)) {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data,
                    image.width, image.height, 0, 0, image.width, image.height, false);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            try {
                Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
                found.add(new Symbol(Symbol.QRCODE, result.getText()));
            } catch (ReaderException e) {
                // no QR code in this image
            }
        }
        results = new SymbolSet(found);
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
