// Small stand-in for the typeface helper library (com.ui.helper), which no registry serves here.
// Only the member the app calls: shows a (styled) title in the action bar.
package com.ui.helper;

import android.support.v7.app.ActionBar;

public class ToolbarHelper {
    public static void setTitle(ActionBar actionBar, CharSequence title) {
        actionBar.setTitle(title);
    }
}
