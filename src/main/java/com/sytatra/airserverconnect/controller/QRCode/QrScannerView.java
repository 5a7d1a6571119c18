/*
 * Decodes QR codes from camera preview frames with the ZBar scanner. In portrait each grayscale
 * frame is rotated to match the screen and then scanned. A hit stops the camera and passes the
 * first non-empty symbol to the registered ResultHandler. A miss re-arms a one-shot callback for
 * the next frame. The scanner is configured once in the constructor, after the parent has built
 * its views.
 */
package com.sytatra.airserverconnect.controller.QRCode;

import barcode.scanner.view.camera.DisplayRotation;
import barcode.scanner.view.result.BarcodeFormat;
import barcode.scanner.view.result.ScanResult;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QrScannerView extends CameraPreviewLayout {
    static {
        // Runs once when the class is first loaded, before any ImageScanner is created.
        System.loadLibrary("iconv");
    }

    private ImageScanner scanner;
    private ResultHandler resultHandler;
    private List formats;

    public QrScannerView(Context context) {
        super(context);
        setupScanner();
    }

    public void setupScanner() {
        scanner = new ImageScanner();
        // Density 3 makes the scanner sample every third line horizontally and vertically.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        // Symbol id 0 applies the setting to every symbology, so all are switched off and the loop
        // re-enables only those from getFormats.
        scanner.setConfig(0, Config.ENABLE, 0);
        for(BarcodeFormat format : (Collection<BarcodeFormat>) getFormats()) {
            scanner.setConfig(format.getId(), Config.ENABLE, 1);
        }
    }

    public Collection getFormats() {
        // Built lazily on first use; by default the list holds only QRCODE.
        if(formats == null) {
            formats = new ArrayList(1);
            formats.add(BarcodeFormat.QRCODE);
        }
        return formats;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();

        int width = size.width;
        int height = size.height;

        if(DisplayRotation.getOrientation(this.getContext()) == Configuration.ORIENTATION_PORTRAIT) {
            // rotate the frame by 90 degrees
            byte[] rotatedData = new byte[data.length];
            // Clockwise rotation of the luma plane: pixel (x, y) moves to row x, column
            // height-1-y. For a 640x480 frame, (0, 0) lands at index 479, the end of the first
            // 480-wide row; bytes past width*height stay zero.
            for(int y = 0; y < height; ++y) {
                for(int x = 0; x < width; ++x) {
                    rotatedData[x * height + height - y - 1] = data[x + y * width];
                }
            }

            data = rotatedData;
        } else {
            // Landscape frames keep their layout; swapping the sizes lets the shared Image call
            // below receive the original width and height.
            int tmp = height;
            height = width;
            width = tmp;
        }

        Image barcode = new Image(height, width, "Y800");
        barcode.setData(data);
        if(scanner.scanImage(barcode) != 0) {
            stopCamera();
            if(resultHandler != null) {
                SymbolSet syms = scanner.getResults();
                ScanResult scanResult = new ScanResult();
                // If every symbol has empty data, the result is still handed on, with no contents
                // set.
                for(Symbol sym : syms) {
                    String symData = sym.getData();
                    if (!TextUtils.isEmpty(symData)) {
                        scanResult.setContents(symData);
                        scanResult.setBarcodeFormat(BarcodeFormat.getFormatById(sym.getType()));
                        break;
                    }
                }
                resultHandler.handleResult(scanResult);
            }
        } else {
            // Nothing decoded, so ask for exactly one more frame to scan.
            camera.setOneShotPreviewCallback(this);
        }
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }
}
