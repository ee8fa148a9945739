/*
 * Shows a screen whose content comes entirely from its layout; start opens it, and the toolbar set
 * up in onCreate supplies the up arrow that onOptionsItemSelected turns into closing the screen.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.opera.max.R;

/**
 * Lists the third-party libraries the app is built with and their licences.
 */
public class ThirdPartyActivity extends BoostBaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, ThirdPartyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_third_party);
        UiUtils.setupToolbar(this, (Toolbar) findViewById(R.id.v2_toolbar));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home; finishing returns to the screen
        // that started this one, and any other item goes to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
