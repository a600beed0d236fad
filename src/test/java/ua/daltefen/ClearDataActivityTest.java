/*
 * With the game not bought, starting ClearDataActivity shows an alert with the cannot_clear_data
 * message; pressing OK finishes the activity and leaves stored settings as they were.
 */
package ua.daltefen;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClearDataActivityTest {
    // The game is not bought, so the data stay and the notice's OK closes the screen.
    @Test
    public void notBoughtShowsCannotClearDialogWhoseOkCloses() {
        // A name is saved before the activity starts, so reading it back afterwards shows the data
        // were not cleared.
        new Settings(org.robolectric.RuntimeEnvironment.getApplication()).setUserSavedName("kept");
        ClearDataActivity activity = Robolectric.setupActivity(ClearDataActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.cannot_clear_data),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posts before checking that the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("kept", new Settings(activity).getUserSavedName());
    }
}
