/*
 * Plays the quiz that appears when play is pressed with no daily time left. The setup zeroes the
 * remaining time, sets 3723 seconds until the time is restored, takes three verses so the settings
 * hold a list for the quiz, then starts the game screen and presses play. blankedWord recovers the
 * expected answer from the question on screen, so the tests can answer right or wrong without
 * knowing which verse or word was picked. The tests cover three right answers, three wrong ones, a
 * verse of short words only and the back-press confirmation.
 */
package ua.daltefen;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.daltefen.PlayerSelectionTest.idle;
import static ua.daltefen.PlayerSelectionTest.shown;

/** The bonus-time quiz that the play button offers once the daily time is used. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class BibleQuizTest {
    private GameStartActivity activity;
    private Settings settings;
    private List<VersesSource.Verse> verses;
    private FragmentWithBibleQuestions quiz;

    @Before
    public void playWithDailyTimeUsed() {
        Context app = RuntimeEnvironment.getApplication();
        settings = new Settings(app);
        settings.setInt(Settings.KEY_REMAINING_DAILY_GAMING_SESSION_TIME_SECONDS, 0);
        settings.setSecondsLeftUntilGameTimeRestoring(3723);
        // the Solomon word cards of a game hand their verses on to the quiz this way
        VersesSource source = new VersesSource(app);
        for (int i = 0; i < 3; i++) source.takeVerseAndMarkAsUsed();
        // Read after the three takes, so verses holds the list the quiz draws its questions from.
        verses = settings.getLastListWithVersesList();
        activity = PlayerSelectionTest.start();
        activity.findViewById(R.id.button_play).performClick();
        idle();
        quiz = shown(activity, FragmentWithBibleQuestions.class);
    }

    private String text(int id) {
        return ((TextView) quiz.findViewById(id)).getText().toString();
    }

    private void answer(String word) {
        ((EditText) quiz.findViewById(R.id.edit_text_answer)).setText(word);
        quiz.findViewById(R.id.button_check_answer).performClick();
        idle();
    }

    /** The blanked word, found by laying the question over the verse it was made from. */
    private String blankedWord() {
        String question = text(R.id.text_view_question_verse);
        Matcher blank = Pattern.compile("_+").matcher(question);
        assertTrue(question, blank.find());
        int length = blank.group().length();
        assertTrue(length >= FragmentWithBibleQuestions.MIN_LETTERS_IN_WORD_TO_BLANK);
        // The question is quoted literally except at the blank, which becomes a group of exactly
        // as many non-space characters; for example, 'Be ____, my son.' matches 'Be wise, my son.'
        // and yields the group 'wise'.
        Pattern verse = Pattern.compile(Pattern.quote(question).replace(blank.group(), "\\E(\\S{" + length + "})\\Q"));
        for (VersesSource.Verse v : verses) {
            // The verse is trimmed and its whitespace runs are collapsed, so it lines up with the
            // single spaces of the question.
            Matcher m = verse.matcher(v.getText().trim().replaceAll("\\s+", " "));
            if (m.matches()) return m.group(1);
        }
        throw new AssertionError("no verse gives " + question);
    }

    @Test
    public void threeRightAnswersGrantBonusTime() {
        assertEquals("Question 1", text(R.id.text_view_question_number));
        int toasts = ShadowToast.shownToastCount();
        // An empty answer is ignored and shows no toast.
        answer("");
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The answer in upper case is still accepted, so the check ignores case.
        answer(blankedWord().toUpperCase());
        assertEquals("Question 2", text(R.id.text_view_question_number));
        answer(blankedWord());
        assertEquals("Question 3", text(R.id.text_view_question_number));
        answer(blankedWord());
        // The remaining time was zero, so after three right answers it equals the bonus from
        // resources, and one extension is counted.
        assertEquals(activity.getResources().getInteger(R.integer.bonus_gaming_session_seconds),
                settings.getDailyGamingSessionSecondsLeft());
        assertEquals(1, settings.getNumberOfTimesExtendingGamingSession());
        assertTrue(settings.getLastListWithVersesList().isEmpty()); // no verse asked twice

        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_button).performClick();
        idle();
        // Confirming the dialog replaces the quiz with the app-name fragment.
        assertNull(shown(activity, FragmentWithBibleQuestions.class));
        assertNotNull(shown(activity, FragmentWithAppName.class));
    }

    @Test
    public void aVerseOfShortWordsOnlyHasOneOfThemBlanked() {
        // Every word here has at most four letters, yet one must still be blanked; the pattern
        // below allows exactly the four one-word blanks.
        VersesSource.Verse shortWords = new VersesSource.Verse(20, 1, 1, "Be wise, my son.",
                new VersesSource(RuntimeEnvironment.getApplication()));
        // Replacing the saved list before the first answer makes the next question come from this
        // verse.
        settings.saveLastListWithVerses(new ArrayList<>(Collections.singletonList(shortWords)));
        answer(blankedWord());
        String question = text(R.id.text_view_question_verse);
        assertTrue(question, question.matches("__ wise, my son\\.|Be ____, my son\\.|Be wise, __ son\\.|Be wise, my ___\\."));
    }

    @Test
    public void threeWrongAnswersBlockTodaysSession() {
        // Adding a letter gives a wrong answer whatever word is blanked.
        String wrong = blankedWord() + "s";
        answer(wrong);
        answer(wrong);
        // Two misses don't block the session and the third does; the question number stays at 1
        // because no answer was right.
        assertFalse(settings.isGamingSessionBlocked());
        answer(wrong);
        assertTrue(settings.isGamingSessionBlocked());
        assertEquals("Question 1", text(R.id.text_view_question_number));

        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_button).performClick();
        // Three seconds are idled so the delayed work after the dialog closes has run before the
        // blocker is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.game_session_blocker_layout).getVisibility());
        TextView timeTillUnblock = activity.findViewById(R.id.text_view_time_till_unblock);
        assertEquals(View.VISIBLE, timeTillUnblock.getVisibility());
        // 3723 seconds round up to 63 minutes, which is shown as 1 hour and 03 minutes.
        assertEquals("1 h 03 min", timeTillUnblock.getText().toString());
    }

    @Test
    public void backAsksBeforeLeaving() {
        // Back first asks for confirmation: the negative button keeps the quiz open, and the
        // positive one finishes the activity.
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_negative_button).performClick();
        assertFalse(activity.isFinishing());
        assertNotNull(shown(activity, FragmentWithBibleQuestions.class));
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
