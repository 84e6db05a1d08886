/*
 * Base activity for screens with an action bar. It can show the up button, handles the shared menu
 * items, and owns a receiver manager that is created on the first registerManagedReceiver call.
 * onResume and onPause forward to that manager only once it exists.
 * registerForUserFeedbackMessages uses the same path: each feedback message becomes either a
 * dialog the user must close or a long toast, depending on the broadcast action.
 */
package com.cyrodex.welsh.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyrodex.BroadcastReceiverManager;
import com.cyrodex.SystemHelper;
import com.cyrodex.broadcast.Definition;
import com.cyrodex.welsh.app1.R;

public class BaseActionBarActivity extends SherlockFragmentActivity {

    BroadcastReceiverManager _broadcastReceiverManager;
    /**
     * Read only in onCreate, so a subclass must set it before calling super.onCreate; a later
     * change leaves the up button as it was.
     */
    protected boolean _hasActionBarBackButton = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(_hasActionBarBackButton);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null until a receiver has been registered, hence the check here and in onPause.
        if (_broadcastReceiverManager != null) {
            _broadcastReceiverManager.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_broadcastReceiverManager != null) {
            _broadcastReceiverManager.pause();
        }
    }

    /**
     * Both overloads create the manager on first use and hand the receiver to it; onResume and
     * onPause then drive it.
     */
    protected void registerManagedReceiver(IntentFilter filter, BroadcastReceiver receiver) {

        if (_broadcastReceiverManager == null)
        {
            // create the receiver manager when required
            _broadcastReceiverManager = new BroadcastReceiverManager(this);
        }

        // forward to the receiver manager
        _broadcastReceiverManager.add(receiver, filter);
    }

    protected void registerManagedReceiver(String category, String action, BroadcastReceiver receiver) {

        if (_broadcastReceiverManager == null)
        {
            // create the receiver manager when required
            _broadcastReceiverManager = new BroadcastReceiverManager(this);
        }

        // forward to the receiver manager
        _broadcastReceiverManager.add(receiver, category, action);

    }

    protected void registerForUserFeedbackMessages() {
        registerManagedReceiver(Definition.getUserFeedbackMessageFilter(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The wrapper is built from every received intent. Its message goes into a dialog
                // for the prompt action, or into a long toast for any other action.
                Definition.UserFeedbackMessageIntentWrapper message = new Definition.UserFeedbackMessageIntentWrapper(intent);

                // A null action throws here.
                if (intent.getAction().equals(Definition.ACTION_USER_MESSAGE_PROMPT)) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActionBarActivity.this);
                    // Not cancelable, so back or an outside tap won't close it; only its buttons
                    // do.
                    builder.setCancelable(false);
                    builder.setMessage(message.getMessage());
                    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNeutralButton(R.string.dialog_help, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SystemHelper.showHelp(BaseActionBarActivity.this, R.string.help_session_invalid);
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    Toast.makeText(context, message.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // Each item handled here returns true to mark it consumed, and any other ID goes to the
        // superclass. The forum item passes the forum URL string to the same helper used for help.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            case R.id.menu_settings: {
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                result = true;
                break;
            }
            case R.id.menu_help:
                SystemHelper.showHelp(this, R.string.help_main);
                result = true;
                break;

            case R.id.menu_forum:
                SystemHelper.showHelp(this, R.string.forum_url);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
