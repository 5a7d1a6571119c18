/*
 * Callback that receives the decoded scan once a frame yields a symbol.
 */
package com.sytatra.airserverconnect.controller.QRCode;

import barcode.scanner.view.result.ScanResult;

public interface ResultHandler {
    public void handleResult(ScanResult rawResult);
}
