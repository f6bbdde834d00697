/*
 * Checks MainActivity as a user meets it: which screen opens and how the menu swaps screens, how
 * stored messages fill the five slots and open their link, and how a push arriving while the list
 * is or is not visible reaches it.
 */
package com.renlavio.gipolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensOnLatestMessagesAndMenuSwitchesScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(shownFragment(activity) instanceof fragmentLatestMessages);

        shadowOf(activity).clickMenuItem(R.id.menuPreferences);
        // The menu's fragment replace is committed asynchronously, so the looper must idle before
        // the container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownFragment(activity) instanceof fragmentPreferences);

        shadowOf(activity).clickMenuItem(R.id.menuLatestMessages);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownFragment(activity) instanceof fragmentLatestMessages);
    }

    @Test
    public void slotsShowStoredMessagesAndOpenTheirUrl() {
        // The when-text is formatted in the default time zone, so fixing it to UTC keeps the
        // expected string the same on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Slots 1, 2, 3 and 5 are written and slot 4 is left empty; only slot 1 is complete, the
        // others test missing fields. This must happen before the activity is built, since the
        // list reads the preferences when it is created.
        app.getSharedPreferences("giPolisPref", 0).edit()
                .putString("latestMessageTitle1", "Τίτλος").putString("latestMessageBody1", "Κείμενο")
                .putString("latestMessageURL1", "https://example.org/a").putLong("latestMessageWhen1", 1700000000000L)
                .putInt("latestMessagePriority1", 1).putString("latestMessageSender1", "0201")
                .putLong("latestMessageWhen2", 1700000000000L).putInt("latestMessagePriority2", 2)
                .putLong("latestMessageWhen3", 1700000000000L).putString("latestMessageSender3", "0999")
                .putLong("latestMessageWhen5", 1700000000000L).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Από Example Company", text(activity, R.id.textviewSender1));
        assertEquals("Τίτλος", text(activity, R.id.textviewTitle1));
        assertEquals("Κείμενο", text(activity, R.id.textviewContentText1));
        assertEquals("https://example.org/a", text(activity, R.id.textviewURL1));
        // The expected text shows the stored epoch milliseconds in the layout year.month.day
        // hour:minute:second.
        assertEquals("2023.11.14 22:13:20", text(activity, R.id.textviewWhen1));
        // Priorities 1 and 2 give different labels, and a slot stored without a priority gets an
        // empty one.
        assertEquals("Επείγον", text(activity, R.id.textviewSubText1));
        assertEquals("Ενημέρωση", text(activity, R.id.textviewSubText2));
        assertEquals("", text(activity, R.id.textviewSubText3));
        // Sender 0999 has no display name and falls back to the undefined label, while the known
        // code in slot 1 gets a name.
        assertEquals("Από Ακαθόριστο", text(activity, R.id.textviewSender3));
        // Slot 4 has no keys and stays hidden, while slot 5, holding only a time, is shown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutMessage4).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutMessage5).getVisibility());

        activity.findViewById(R.id.textviewURL1).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/a"), opened.getData());
        // Slot 2 has no url, so a click opens nothing.
        activity.findViewById(R.id.textviewURL2).performClick();
        // getNextStartedActivity removes the intent it returns, so null here means the second
        // click started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushWhileShownAppearsInSlotOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutMessage1).getVisibility());

        // deliver idles the main looper, so the list's refresh from the broadcast has already run
        // when it returns.
        AppStart.deliver("title=Νέο&body=Σώμα&url=&sender=0205&fcm.originalPriority=2");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutMessage1).getVisibility());
        assertEquals("Νέο", text(activity, R.id.textviewTitle1));
        assertEquals("Από Δήμο Βήτα", text(activity, R.id.textviewSender1));

        // With the preferences shown the broadcast refreshes nothing; the list reads the push on return.
        shadowOf(activity).clickMenuItem(R.id.menuPreferences);
        shadowOf(Looper.getMainLooper()).idle();
        AppStart.deliver("title=Δεύτερο&body=Σώμα&url=&sender=0205&fcm.originalPriority=2");
        shadowOf(activity).clickMenuItem(R.id.menuLatestMessages);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Δεύτερο", text(activity, R.id.textviewTitle1));
        // The earlier push has moved down to slot 2.
        assertEquals("Νέο", text(activity, R.id.textviewTitle2));
    }

    static androidx.fragment.app.Fragment shownFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
