package ua.daltefen;

/**
 * String helpers for player names, card texts and the time left until unblock.
 */
public class TextUtils {

    // A word of this many letters or more counts as long
    private static final int LONG_WORD_MIN_LETTERS = 5;

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isContainingUppercaseLetters(String text) {
        if (isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isUpperCase(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public static String capitalizeFirstLetter(String text) {
        if (isEmpty(text)) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Counts the words of at least LONG_WORD_MIN_LETTERS letters; punctuation and digits split
     * words and do not count.
     */
    public static int longWordsInString(String text) {
        if (isEmpty(text)) {
            return 0;
        }
        int count = 0;
        for (String word : text.split("[^\\p{L}]+")) {
            if (word.length() >= LONG_WORD_MIN_LETTERS) {
                count++;
            }
        }
        return count;
    }

    /**
     * Formats the seconds as hours and minutes with the given format, which takes two ints. A part
     * of a minute counts as a whole one, so any time left shows at least 1 minute.
     */
    public static String getTimeLeftHoursAndMinutesString(int seconds, String format) {
        int minutesTotal = (Math.max(seconds, 0) + 59) / 60;
        return String.format(format, minutesTotal / 60, minutesTotal % 60);
    }
}
