/*
 * Checks the preferences screen: its two spinners save their choice to giPolisPref and show it
 * again, and each topic switch saves its state, changes the topic subscription and reports the
 * result in a Snackbar. The manifest meta-data is edited through the shadow PackageManager to
 * choose development mode or to remove a topic name.
 */
package com.renlavio.gipolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class fragmentPreferencesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = app.getSharedPreferences("giPolisPref", 0);

    /**
     * Builds a new activity on each call, so the screen is built afresh and must read its state
     * back from the preferences.
     */
    private MainActivity openPreferences() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menuPreferences);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Bundle metaData() {
        // The live meta-data Bundle that MyApplication.getFunctionMode reads; the tests change it
        // before opening the screen.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    /** Clicks the switch and returns the Snackbar's text. */
    private String toggle(MainActivity activity, int switchId) {
        activity.findViewById(switchId).performClick();
        // The subscription Task's listener runs on the main looper, so idling lets the Snackbar
        // appear; snackbar_text is the Material view holding its message.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return snackbar.getText().toString();
    }

    @Test
    public void spinnerChoicesAreSavedAndShownAgain() {
        MainActivity activity = openPreferences();
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinnerGender1)).getSelectedItemPosition());
        ((Spinner) activity.findViewById(R.id.spinnerGender1)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.spinnerAgeGroup1)).setSelection(4);
        // Spinner selection callbacks are posted, so the looper must idle before the saved values
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pref.getInt("selectedGender", 0));
        assertEquals(4, pref.getInt("selectedAgeGroup", 0));

        activity = openPreferences();
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinnerGender1)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) activity.findViewById(R.id.spinnerAgeGroup1)).getSelectedItemPosition());
    }

    @Test
    public void switchUnsubscribesAndSubscribesItsProductionTopic() {
        // penteliSOS has no stored value and shows checked, so a switch without a stored value
        // starts on; chalandri, stored false, starts off.
        pref.edit().putBoolean("chalandri", false).apply();
        MainActivity activity = openPreferences();
        assertTrue(((Switch) activity.findViewById(R.id.switchPenteliSOS1)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.switchChalandri1)).isChecked());

        // Turning a switch off saves false under its key and leaves the production topic
        // penteliSOS.
        assertEquals("Προγραμματοποιήθηκε η διαγραφή από το θέμα", toggle(activity, R.id.switchPenteliSOS1));
        assertFalse(pref.getBoolean("penteliSOS", true));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("penteliSOS"));

        assertEquals("Προγραμματοποιήθηκε η εγγραφή στο θέμα", toggle(activity, R.id.switchPenteliSOS1));
        assertTrue(pref.getBoolean("penteliSOS", false));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("penteliSOS"));
    }

    @Test
    public void resultArrivingAfterLeavingTheScreenIsStillShown() {
        MainActivity activity = openPreferences();
        activity.findViewById(R.id.switchThira1).performClick();
        shadowOf(activity).clickMenuItem(R.id.menuLatestMessages);
        // Forces the replace to happen before the looper idles, so the subscription result arrives
        // after the preferences screen is gone; the Snackbar must still show it.
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Προγραμματοποιήθηκε η διαγραφή από το θέμα", snackbar.getText().toString());
    }

    @Test
    public void developmentModeUsesTheDevelopmentTopics() {
        // In development mode the switch saves under thira_dev and leaves the production key thira
        // unwritten.
        metaData().putString("functionMode", "development");
        MainActivity activity = openPreferences();

        assertEquals("Προγραμματοποιήθηκε η διαγραφή από το θέμα", toggle(activity, R.id.switchThira1));
        assertFalse(pref.getBoolean("thira_dev", true));
        assertFalse(pref.contains("thira"));
    }

    @Test
    public void subscriptionWithoutTopicNameFails() {
        // Without the topic name the subscription call gets no valid topic, so both directions
        // report failure.
        metaData().remove("messagingTopicChalandriProduction");
        MainActivity activity = openPreferences();

        assertEquals("Η διαγραφή από το θέμα απέτυχε!", toggle(activity, R.id.switchChalandri1));
        assertEquals("Η εγγραφή στο θέμα απέτυχε!", toggle(activity, R.id.switchChalandri1));
    }
}
