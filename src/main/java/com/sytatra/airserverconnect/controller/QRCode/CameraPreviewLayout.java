/*
 * Stacks a camera preview, a viewfinder overlay and an inflated overlay layout in one frame, and
 * owns the camera's lifecycle. The constructor builds the views once. startCamera opens a camera
 * and hands it to setCamera, which refreshes the viewfinder and starts the preview with this
 * layout as preview callback, so subclasses get frames in onPreviewFrame. stopCamera undoes this,
 * releases the camera, and does nothing when none is held.
 */
package com.sytatra.airserverconnect.controller.QRCode;

import barcode.scanner.view.camera.CameraOpener;
import barcode.scanner.view.camera.CameraPreview;
import barcode.scanner.view.camera.ViewFinder;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sytatra.airserverconnect.R;

public abstract class CameraPreviewLayout extends FrameLayout implements Camera.PreviewCallback {
    private CameraPreview cameraPreview;
    private Camera camera;
    private ViewFinder viewFinder;

    /**
     * Runs from the constructor via initViews, so an override executes before the subclass's own
     * fields are initialised and must not rely on them; the result must also be a View or
     * construction fails.
     */
    protected ViewFinder createViewFinder(Context context) {
        return new ViewfinderView(context);
    }

    public CameraPreviewLayout(Context context) {
        super(context);
        initViews();
    }

    public final void initViews() {
        cameraPreview = new CameraPreview(getContext());
        RelativeLayout previewContainer = new RelativeLayout(getContext());

        previewContainer.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        previewContainer.setBackgroundColor(Color.BLACK);
        previewContainer.addView(cameraPreview);

        // Children draw in insertion order, so the preview sits at the back, the viewfinder above
        // it and the inflated layout on top.
        addView(previewContainer);

        viewFinder = createViewFinder(getContext());
        if(!(viewFinder instanceof View)) {
            throw new IllegalArgumentException("IViewFinder object returned by 'createViewFinderView()' should be instance of android.view.View");
        }
        View viewFinderView = (View) viewFinder;
        addView(viewFinderView);

        View cancelView = LayoutInflater.from(getContext()).inflate(R.layout.scanner_fragment, this, false);
        addView(cancelView);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        // A null camera only clears the field; nothing is refreshed or started.
        if(this.camera != null) {
            viewFinder.refresh();
            cameraPreview.setCamera(this.camera, this);
            cameraPreview.startCameraPreview();
        }
    }

    public void startCamera() {
        setCamera(CameraOpener.open());
    }

    public void stopCamera() {
        if(camera != null) {
            cameraPreview.stopCameraPreview();
            cameraPreview.setCamera(null, null);
            camera.release();
            camera = null;
        }
    }
}
