/*
 * Shows the credits screen: it inflates the credits layout, puts the app icon on an action bar
 * tinted with the theme colour, sets the bar title through the shared helpers, and offers a cancel
 * menu item that finishes the activity.
 */
package com.sytatra.airserverconnect.controller;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.sytatra.airserverconnect.R;
import com.ui.helper.ActivityHelper;
import com.ui.helper.ToolbarHelper;

/**
 * Lists the libraries and fonts the app ships, opened from the About screen.
 */
public class CreditsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The icon only appears in the bar because home display was enabled on the line before.
        getSupportActionBar().setIcon(R.drawable.app_24dp_padded);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.custom_theme_color)));

        ActivityHelper.setup(this);
        ToolbarHelper.setTitle(getSupportActionBar(), ActivityHelper.createTitle(this, R.string.credits_activity_title, 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The cancel menu is the only menu inflated, and returning true makes it show.
        getMenuInflater().inflate(R.menu.cancel_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cancel item closes the screen; every other item is still reported as handled.
        switch (item.getItemId()) {
            case R.id.action_cancel:
                finish();
                return true;
            default:
                return true;
        }
    }
}
