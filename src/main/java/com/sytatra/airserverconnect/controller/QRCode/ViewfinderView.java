/*
 * Draws the scanning overlay above the camera preview: a dimmed mask around a centred square,
 * L-shaped marks at its corners and a pulsing line through its middle. The square is recomputed on
 * size changes and on refresh, and drawing is skipped until it exists. Each laser draw advances
 * its brightness and schedules another redraw 80 ms later, which keeps the animation running while
 * the view is shown.
 */
package com.sytatra.airserverconnect.controller.QRCode;

import barcode.scanner.view.camera.DisplayRotation;
import barcode.scanner.view.camera.ViewFinder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.sytatra.airserverconnect.R;

public class ViewfinderView extends View implements ViewFinder {
    /**
     * Eight alpha steps ramp up to full and back down; at 80 ms per frame one pulse lasts 640 ms.
     */
    private static final int[] laserAlphas = new int[] {0, 64, 128, 192, 255, 192, 128, 64};

    /**
     * Read from resources during construction, so the colours and sizes are fixed for the life of
     * the view.
     */
    private final int laserColor = this.getResources().getColor(R.color.viewfinder_laser);
    private final int maskColor = this.getResources().getColor(R.color.viewfinder_mask);
    private final int borderColor = this.getResources().getColor(R.color.viewfinder_border);
    private final int borderWidth = this.getResources().getInteger(R.integer.viewfinder_border_width);
    private final int borderLength = this.getResources().getInteger(R.integer.viewfinder_border_length);

    private Rect framingRect;

    protected Paint laserPaint;
    protected Paint maskPaint;
    protected Paint borderPaint;
    private int alphaIndex;
    protected int cornerLength;

    public ViewfinderView(Context context) {
        super(context);
        this.initPaints();
    }

    /**
     * Truncates multiplier * x toward zero, then bounds it; for example 0.875 * 200 = 175 rises to
     * 240, and 0.625 * 1200 = 750 falls to 675.
     */
    private static int clampSize(float multiplier, int x, int minVal, int maxValue){
        int value = (int)(multiplier * x);
        if(value < minVal){
            value = minVal;
        }else if(value > maxValue){
            value = maxValue;
        }
        return value;
    }

    private void initPaints() {
        this.laserPaint = new Paint();
        this.laserPaint.setColor(this.laserColor);
        this.laserPaint.setStyle(Paint.Style.FILL);

        this.maskPaint = new Paint();
        this.maskPaint.setColor(this.maskColor);

        this.borderPaint = new Paint();
        this.borderPaint.setColor(this.borderColor);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(borderWidth);

        this.cornerLength = borderLength;
    }

    @Override
    public void refresh() {
        this.updateFramingRect();
        this.invalidate();
    }

    public void drawMask(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Four bands cover everything outside the frame. Because of the +1 offsets, the clear area
        // spans left to right and top to bottom inclusive, one pixel past the Rect's exclusive
        // right and bottom edges.
        canvas.drawRect(0.0F, 0.0F, width, this.framingRect.top, this.maskPaint);
        canvas.drawRect(0.0F, this.framingRect.top, this.framingRect.left, this.framingRect.bottom + 1, this.maskPaint);
        canvas.drawRect(this.framingRect.right + 1, this.framingRect.top, width, this.framingRect.bottom + 1, this.maskPaint);
        canvas.drawRect(0.0F, this.framingRect.bottom + 1, width, height, this.maskPaint);
    }

    /**
     * Builds a centred square. A 1080x1920 view in portrait gives 0.875 * 1080 = 945, so
     * the rect spans (67, 487) to (1012, 1432). Views smaller than 240 give negative offsets.
     */
    public synchronized void updateFramingRect() {
        Point viewSize = new Point(this.getWidth(), this.getHeight());
        int width;
        int height;
        // Outside portrait the square follows the view height: a 1920x1080 view gives 0.625 * 1080
        // = 675, so the rect spans (622, 202) to (1297, 877).
        if(DisplayRotation.getOrientation(this.getContext()) != Configuration.ORIENTATION_PORTRAIT) {
            width = clampSize(0.625F, viewSize.y, 240, 675);
            height = width;
        } else {
            width = clampSize(0.875F, viewSize.x, 240, 945);
            height = width;
        }

        int leftOffset = (viewSize.x - width) / 2;
        int topOffset = (viewSize.y - height) / 2;
        this.framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
    }

    /**
     * Each corner gets two lines of cornerLength pixels, starting one pixel outside the rect
     * corner and running along the two edges that meet there.
     */
    public void drawCorners(Canvas canvas) {
        //top left
        canvas.drawLine(framingRect.left - 1, framingRect.top - 1, framingRect.left - 1, framingRect.top - 1+ cornerLength, borderPaint);
        canvas.drawLine(framingRect.left - 1, framingRect.top - 1, framingRect.left - 1 + cornerLength, framingRect.top - 1, borderPaint);
        //bottom left
        canvas.drawLine(framingRect.left - 1, framingRect.bottom + 1, framingRect.left - 1, framingRect.bottom + 1 - cornerLength, borderPaint);
        canvas.drawLine(framingRect.left - 1, framingRect.bottom + 1, framingRect.left - 1 + cornerLength, framingRect.bottom + 1, borderPaint);
        //top right
        canvas.drawLine(framingRect.right + 1, framingRect.top - 1, framingRect.right + 1, framingRect.top - 1 + cornerLength, borderPaint);
        canvas.drawLine(framingRect.right + 1, framingRect.top - 1, framingRect.right + 1 - cornerLength, framingRect.top - 1, borderPaint);
        //bottom right
        canvas.drawLine(framingRect.right + 1, framingRect.bottom + 1, framingRect.right + 1, framingRect.bottom + 1 - cornerLength, borderPaint);
        canvas.drawLine(framingRect.right + 1, framingRect.bottom + 1, framingRect.right + 1 - cornerLength, framingRect.bottom + 1, borderPaint);
    }

    public void drawLaser(Canvas canvas) {
        // Alpha is applied before the index advances, so the first draw uses 0 and the index wraps
        // back to 0 after eight draws.
        this.laserPaint.setAlpha(laserAlphas[this.alphaIndex]);
        this.alphaIndex = (this.alphaIndex + 1) % laserAlphas.length;
        int middle = this.framingRect.height() / 2 + this.framingRect.top;
        // A three-pixel-high band, middle-1 up to middle+2, spanning nearly the full frame width.
        canvas.drawRect(this.framingRect.left + 2, middle - 1, this.framingRect.right - 1, middle + 2, this.laserPaint);
        // Only the framing rect grown by 10 pixels on each side is marked dirty, which limits each
        // animation repaint to that area.
        this.postInvalidateDelayed(80L, this.framingRect.left - 10, this.framingRect.top - 10, this.framingRect.right + 10, this.framingRect.bottom + 10);
    }

    public Rect getFramingRect() {
        return this.framingRect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // framingRect is set only once the view has a size or refresh has run, so early draws can
        // find it null.
        if(this.framingRect == null) {
            return;
        }

        drawMask(canvas);
        drawCorners(canvas);
        drawLaser(canvas);
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        // Keeps the square centred and sized for the new dimensions; the next draw picks it up.
        this.updateFramingRect();
    }
}
