// Small stand-in for the typeface helper library (com.ui.helper), which no registry serves here.
// Only the members the app calls: registers the app's fonts, applies the regular one to an
// activity's text views and makes titles drawn in a registered font.
package com.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ActivityHelper {
    private static TypefaceCollection typefaces;

    public static void init(TypefaceCollection collection) {
        typefaces = collection;
    }

    /** Gives every TextView of the activity's content the regular font (key 0). */
    public static void setup(Activity activity) {
        applyTypeface(activity.findViewById(android.R.id.content), typefaces.get(0));
    }

    private static void applyTypeface(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i), typeface);
            }
        }
    }

    /** The string, drawn in the font registered for the style. */
    public static CharSequence createTitle(Context context, int stringRes, int style) {
        SpannableString title = new SpannableString(context.getString(stringRes));
        title.setSpan(new CustomTypefaceSpan(typefaces.get(style)), 0, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }
}
