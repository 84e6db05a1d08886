/*
 * Preference-screen counterpart of the main base activity: onCreate always enables the up button,
 * and onOptionsItemSelected maps up to back navigation and the help item to the main help text,
 * passing every other item to the superclass.
 */
package com.cyrodex.welsh.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyrodex.SystemHelper;
import com.cyrodex.welsh.app1.R;

public class BaseActionBarSettingsActivity extends SherlockPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // Handled items return true to mark them consumed.
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            case R.id.menu_help:
                SystemHelper.showHelp(this, R.string.help_main);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
