/*
 * Shows the about screen. onCreate sets the layout and themes the action bar, and onStart fills
 * the version label from the package manager each time the screen becomes visible. onResume
 * reports a screen view to the application object. The cancel menu item closes the screen, and
 * showCredits opens the credits activity.
 */
package com.sytatra.airserverconnect.controller;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sytatra.airserverconnect.AirServerConnectApplication;
import com.sytatra.airserverconnect.R;
import com.ui.helper.ActivityHelper;
import com.ui.helper.ToolbarHelper;

public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.app_24dp_padded);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.custom_theme_color)));

        ActivityHelper.setup(this);
        ToolbarHelper.setTitle(
                getSupportActionBar(),
                ActivityHelper.createTitle(this,
                        R.string.about_activity_title,
                        0));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cancel_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the cancel item does anything, but every item is reported as handled because both
        // branches return true.
        switch (item.getItemId()) {
            case R.id.action_cancel:
                finish();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((AirServerConnectApplication) getApplication()).sendImageTracking("About");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Filled in onStart rather than onCreate, so the label is rewritten each time the activity
        // becomes visible.
        TextView v = (TextView)findViewById(R.id.app_version_number);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // The text joins the prefix, the version name and the version code in parentheses;
            // versionName 1.4 with versionCode 12 gives the prefix followed by " 1.4 (12)".
            v.setText(getString(R.string.app_version_prefix) + " " + packageInfo.versionName + " (" + packageInfo.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package lookup fails, the label is left empty instead of the
            // activity failing.
            v.setText("");
        }

    }

    public void showCredits(View view) {
        Intent credits = new Intent(this, CreditsActivity.class);
        startActivity(credits);
    }
}
