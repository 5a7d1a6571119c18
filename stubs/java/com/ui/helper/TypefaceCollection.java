// Small stand-in for the typeface helper library (com.ui.helper), which no registry serves here.
// Only the members the app calls: the app's fonts by style key (0 regular, 1 bold, 2 light, 3 semibold).
package com.ui.helper;

import android.graphics.Typeface;
import android.util.SparseArray;

public class TypefaceCollection {
    private final SparseArray<Typeface> typefaces;

    private TypefaceCollection(SparseArray<Typeface> typefaces) {
        this.typefaces = typefaces;
    }

    Typeface get(int style) {
        return typefaces.get(style);
    }

    public static class Builder {
        private final SparseArray<Typeface> typefaces = new SparseArray<>();

        public Builder set(int style, Typeface typeface) {
            typefaces.put(style, typeface);
            return this;
        }

        public TypefaceCollection create() {
            return new TypefaceCollection(typefaces.clone());
        }
    }
}
