// Part of the small stand-in for the typeface helper library (com.ui.helper), which no registry
// serves here: the span that draws a title in a given font (android.text.style.TypefaceSpan only
// takes a Typeface from API 28).
package com.ui.helper;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

class CustomTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    CustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
