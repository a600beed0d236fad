/*
 * Checks that each link row of the about screen opens a view intent on its own http address, and
 * that the donate entry shows a dialog with the donate message.
 */
package ua.daltefen;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {
    @Test
    public void linkRowsOpenTheirAddressesAndDonateShowsDialog() {
        AboutUsActivity activity = Robolectric.setupActivity(AboutUsActivity.class);
        int[] rows = {R.id.aleksey_facebook_link, R.id.aleksey_youtube_link, R.id.aleksey_vk_link,
                R.id.main_website_link, R.id.privacy_policy_link};
        Set<String> addresses = new HashSet<>();
        for (int row : rows) {
            View view = activity.findViewById(row);
            long now = SystemClock.uptimeMillis();
            // Sends a real down and up pair instead of performClick, so listeners that react to
            // touches, and not only to clicks, are exercised as well.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
            // Advances the clock so anything the row posts with a delay has run before the started
            // intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.getDataString().startsWith("http"));
            addresses.add(browser.getDataString());
        }
        // The set drops duplicates, so equal sizes show that no two rows share an address.
        assertEquals(rows.length, addresses.size());

        activity.findViewById(R.id.text_view_donate).performClick();
        // The dialog's text is read from the framework's standard message view.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.about_us_donate_message), message.getText().toString());
    }
}
