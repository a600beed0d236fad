/*
 * Opens the settings panel from player selection and checks that each control is written to
 * Settings the moment it changes, that OK returns to player selection, and that reopening the
 * panel shows the stored values. Screens are reached through the shared PlayerSelectionTest
 * helpers, and the theme's MediaPlayer is read from the application so the sound switch can be
 * seen stopping it.
 */
package ua.daltefen;

import android.media.MediaPlayer;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static ua.daltefen.PlayerSelectionTest.idle;
import static ua.daltefen.PlayerSelectionTest.shown;

/** The settings panel behind player selection. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class SettingsFragmentTest {

    @Test
    public void eachChangeIsSavedAtOnceAndOkGoesBack() throws Exception {
        GameStartActivity activity = PlayerSelectionTest.start();
        activity.findViewById(R.id.button_play).performClick();
        idle();
        activity.findViewById(R.id.button_settings).performClick();
        idle();
        FragmentSettings panel = shown(activity, FragmentSettings.class);
        // The panel takes the place of player selection rather than sitting over it.
        assertNull(shown(activity, FragmentWithPlayerSelection.class));
        Field field = DalteFenApplication.class.getDeclaredField("mediaPlayer");
        // setAccessible lifts Java's access checks, so the test can read the application's field
        // directly.
        field.setAccessible(true);
        MediaPlayer theme = (MediaPlayer) field.get(DalteFenApplication.getInstance());
        // The theme must be playing here; otherwise the later check that the sound switch stopped
        // it would prove nothing.
        assertTrue(theme.isPlaying());

        // A second Settings on the same context reads the stored values, so each assertion shows
        // the click was saved at once and not only held by the panel.
        Settings settings = new Settings(activity);
        // One click turns each of these three options off, so each starts switched on.
        panel.findViewById(R.id.randomizer_switch).performClick();
        assertFalse(settings.isEnableRandomizer());
        panel.findViewById(R.id.check_box_enable_sound).performClick();
        assertFalse(settings.isSoundEnabled());
        assertFalse(theme.isPlaying());
        panel.findViewById(R.id.check_box_show_instructions).performClick();
        assertFalse(settings.isShowInstructions());
        SeekBar difficulty = panel.findViewById(R.id.seek_bar_regulate_computer_difficulty);
        difficulty.setProgress(70);
        assertEquals(70, settings.getGameWithComputerDifficulty());
        // Progress 4 is below the lowest allowed difficulty: the stored value, the bar and the
        // label all become 10, so the floor is applied to the bar itself and not only to what is
        // saved.
        difficulty.setProgress(4);
        assertEquals(10, settings.getGameWithComputerDifficulty());
        assertEquals(10, difficulty.getProgress());
        assertEquals("10", ((TextView) panel.findViewById(R.id.text_view_show_computer_difficulty)).getText().toString());

        panel.findViewById(R.id.button_ok_settings).performClick();
        idle();
        assertNull(shown(activity, FragmentSettings.class));
        assertNotNull(shown(activity, FragmentWithPlayerSelection.class));

        // opened again, the panel shows what was saved
        activity.findViewById(R.id.button_settings).performClick();
        idle();
        // The lookup is repeated so the checks read the panel shown now.
        panel = shown(activity, FragmentSettings.class);
        assertFalse(((CompoundButton) panel.findViewById(R.id.randomizer_switch)).isChecked());
        assertFalse(((CompoundButton) panel.findViewById(R.id.check_box_enable_sound)).isChecked());
        assertFalse(((CompoundButton) panel.findViewById(R.id.check_box_show_instructions)).isChecked());
        assertEquals(10, ((SeekBar) panel.findViewById(R.id.seek_bar_regulate_computer_difficulty)).getProgress());
    }
}
