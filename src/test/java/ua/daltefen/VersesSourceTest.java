/*
 * Checks that a VersesSource hands out different verses within a game, that the quiz asks about
 * the same twelve, in the same order and all from Proverbs, and that once every verse has been
 * used the drawing starts over, with no repeats inside a single game.
 */
package ua.daltefen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The verses behind the Solomon cards and the quiz. */
@RunWith(RobolectricTestRunner.class)
public class VersesSourceTest {
    /**
     * The number of verses available; 9 games × 12 = 108 draws passes it, so the ninth game
     * crosses the restart.
     */
    private static final int VERSES = 103;

    @Test
    public void aGameGetsTwelveDifferentVersesFromProverbsForTheQuiz() {
        VersesSource source = new VersesSource(RuntimeEnvironment.getApplication());
        List<String> taken = takeTwelve(source);
        assertEquals(12, new HashSet<>(taken).size());
        List<String> quiz = new ArrayList<>();
        for (VersesSource.Verse verse : source.getVersesForQuestions()) {
            // The verse's position is the failure message, so a failing verse is named.
            assertTrue(verse.getBiblePosition(), verse.getBiblePosition().startsWith("Proverbs "));
            quiz.add(verse.getBiblePosition());
        }
        assertEquals(taken, quiz);
    }

    @Test
    public void whenAllVersesAreUsedItStartsOverButNotWithinAGame() {
        List<String> taken = new ArrayList<>();
        for (int game = 0; game < 9; game++) {
            VersesSource source = new VersesSource(RuntimeEnvironment.getApplication());
            List<String> ofGame = takeTwelve(source);
            assertEquals(12, new HashSet<>(ofGame).size());
            taken.addAll(ofGame);
            // Closing each source before the next one opens; which verses are used carries over
            // between sources.
            source.close();
        }
        // The first 103 of the 108 draws are all different, so no verse comes back before every
        // verse has been drawn.
        assertEquals(VERSES, new HashSet<>(taken.subList(0, VERSES)).size()); // each verse once before any again
    }

    private static List<String> takeTwelve(VersesSource source) {
        List<String> positions = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            positions.add(source.takeVerseAndMarkAsUsed().getBiblePosition());
        }
        return positions;
    }
}
