/*
 * Shows one of two screens in a single fragment container and keeps the latest-messages list
 * current while the activity is started. onCreate puts the list in place on a fresh start, and the
 * action-bar menu swaps the container's fragment. A local broadcast receiver, registered between
 * onStart and onStop, asks a visible list to reload after a push is stored.
 */
package com.renlavio.gipolis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Hosts the latest-messages and the preferences screens, switched from the action bar's menu.
 */
public class MainActivity extends AppCompatActivity implements
        fragmentLatestMessages.OnFragmentInteractionListener, fragmentPreferences.OnFragmentInteractionListener {

    /**
     * MyFirebaseMessagingService sends "MainActivityIntentData" without extras after it stores a
     * new message, so the shown list is read again from the preferences.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            // Runs on the main thread through LocalBroadcastManager. The instanceof check also
            // rejects null when the container is empty. The isVisible check skips a list that is
            // not on screen; the test that pushes while the preferences are shown expects a list
            // opened later to read the stored push itself.
            if (shown instanceof fragmentLatestMessages && shown.isVisible()) {
                ((fragmentLatestMessages) shown).updateMessagesList();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On a restart the fragment manager restores the fragment that was shown.
        if (savedInstanceState == null) {
            showFragment(fragmentLatestMessages.newInstance("", ""));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so a push stored while the activity is stopped triggers no refresh
        // here.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("MainActivityIntentData"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each choice builds a new fragment even when that screen is already shown, so choosing
        // the list again reloads it.
        if (item.getItemId() == R.id.menuLatestMessages) {
            showFragment(fragmentLatestMessages.newInstance("", ""));
            return true;
        } else if (item.getItemId() == R.id.menuPreferences) {
            showFragment(fragmentPreferences.newInstance("", ""));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showFragment(Fragment fragment) {
        // Not added to the back stack, so Back leaves the activity instead of returning to the
        // previous screen; commit takes effect on a later main-thread pass, which is why the tests
        // idle the looper after a menu click.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

}
