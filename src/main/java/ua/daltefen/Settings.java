/*
 * Stores the game's preferences, purchase flag, player list and daily play-time limits in one
 * private SharedPreferences file named "default", with typed getters and setters over the KEY_
 * constants. Objects are kept as strings. The current user and the verse list go through
 * ObjectSerializer, while players use Java serialization wrapped in Base64 under keys player1 to
 * player6. The time-limit state consists of the block flag, the remaining daily seconds, the
 * seconds until restoring and the extension count; unblockGamingSession resets the flag, the daily
 * seconds and the count together. Boolean and string writes use apply and finish in the
 * background, while every int write goes through setInt and commit.
 */
package ua.daltefen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ua.daltefen.players.GamePlayer;
import ua.daltefen.players.HumanGamePlayer;

public class Settings {

    /**
     * Hour of the day, on the 24-hour clock, at which playing time renews;
     * secondsLeftUntilAllowedTimeNextDay aims at this hour tomorrow.
     */
    public static final int GAME_TIME_RENEW_MOMENT_HOURS = 6;
    public static final String KEY_CURRENT_DEVICE_USER = "current_device_user";
    public static final String KEY_IS_GAME_WITH_COMPUTER = "is_game_with_computer";
    public static final String KEY_GAME_WITH_COMPUTER_DIFFICULTY = "game_with_computer_difficulty";
    public static final String KEY_IS_ENABLE_RANDOMIZER = "is_enable_randomizer";
    public static final String KEY_LAST_LIST_WITH_VERSES = "last_list_with_verses";
    public static final String KEY_IS_GAMING_SESSION_BLOCKED = "key_is_gaming_session_blocked";
    public static final String KEY_REMAINING_DAILY_GAMING_SESSION_TIME_SECONDS = "daily_gaming_session_time";
    public static final String KEY_SECONDS_LEFT_UNTIL_GAMING_TIME_RESTORING = "second_left_until_game_time_restore";
    public static final String KEY_SECONDS_LEFT_UNTIL_GAME_UNBLOCK = "second_left_until_game_unblock";
    public static final String KEY_NUMBER_OF_TIMES_EXTENDING_GAMING_SESSION = "number_of_times_extending_gaming_session";
    public static final String KEY_IS_GAME_PAUSED = "is_game_paused";
    public static final String KEY_IS_SOUND_ENABLED = "is_sound_enabled";
    public static final String KEY_USER_SAVED_NAME = "user_saved_name";
    public static final String KEY_IS_SHOW_INSTRUCTION = "is_show_instruction";
    /**
     * Prefix only: a slot number from 1 is appended, giving keys player1 to player6.
     */
    public static final String KEY_PLAYER = "player";
    public static final String KEY_IS_GAME_BOUGHT_BY_USER = "is_game_bought_by_user";
    public static final String KEY_VERSION_NAME = "version_name";
    public static final String KEY_SECONDS_LEFT_UNTIL_DEMO_EXPIRATION = "seconds_left_until_demo_expire";
    public static final String KEY_LAST_LANGUAGE = "last_language";

    /**
     * Needed for resources, assets, the package manager and the files directory; the lazy
     * typefaces depend on it.
     */
    private Context context;
    private SharedPreferences sharedPreferences;
    private Typeface typeface;
    private Typeface titleTypeface;

    public Settings(Context context) {
        this.context = context;
        // Every key below lives in this one file, and MODE_PRIVATE limits it to this app.
        this.sharedPreferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);
    }

    public void setCurrentUser(CurrentUser currentUser) {
        try {
            setString(KEY_CURRENT_DEVICE_USER, ObjectSerializer.serialize(currentUser));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when deserialization throws IOException; the failure is only printed.
     */
    public CurrentUser getCurrentUser() {
        CurrentUser currentUser = null;
        try {
            currentUser = (CurrentUser) ObjectSerializer.deserialize(sharedPreferences.getString(KEY_CURRENT_DEVICE_USER, null));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return currentUser;
    }

    public Typeface getTypeface() {
        // Created on first call and cached per Settings instance, so each new Settings loads the
        // asset again.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/irina.ttf");
        }
        return typeface;
    }

    public Typeface getTitleTypeface() {
        if (titleTypeface == null) {
            titleTypeface = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/PRN95__C.ttf");
        }
        return titleTypeface;
    }

    public String getApplicationVersionName() {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {}
        return version;
    }

    public File getFilesDirectory() {
        return context.getFilesDir();
    }

    /**
     * Always returns six players, one per slot 1 to 6, each read on its own so a bad slot does not
     * affect the others.
     */
    public ArrayList<GamePlayer> readGamePlayers() {
        ArrayList<GamePlayer> players = new ArrayList<>();
        for(int i = 1; i <= 6; i++) {
            GamePlayer player;
            try {
                // A missing slot yields "", and ObjectInputStream cannot read a header from an
                // empty stream, so the catch below supplies the default player.
                String data = sharedPreferences.getString(KEY_PLAYER + i, "");
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data.getBytes());
                Base64InputStream base64InputStream = new Base64InputStream(byteArrayInputStream, Base64.DEFAULT);
                ObjectInputStream objectInputStream = new ObjectInputStream(base64InputStream);
                player = (GamePlayer) objectInputStream.readObject();
            } catch (Exception e) {
                // Fallback for any read or cast failure: a human player named from the player_name
                // string formatted with the slot number.
                player = new HumanGamePlayer(context.getString(R.string.player_name, i), 0);
            }
            players.add(player);
        }
        return players;
    }

    /**
     * Writes slot i+1 for list index i, matching the 1-based keys readGamePlayers reads; slots
     * past the list's size keep their old values, and entries beyond the sixth are stored but
     * never read back.
     */
    public void saveGamePlayers(List<GamePlayer> players) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for(int i = 0; i < players.size(); i++) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream, Base64.DEFAULT);
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(base64OutputStream);
                objectOutputStream.writeObject(players.get(i));
                // Closing before toByteArray flushes the object stream and makes the Base64
                // encoder write its final block; reading the bytes first would give truncated
                // text.
                objectOutputStream.close();
                String data = new String(byteArrayOutputStream.toByteArray());
                editor.putString(KEY_PLAYER + (i + 1), data);
            } catch (Exception e) { }
        }
        // All slots are stored by this single apply.
        editor.apply();
    }

    private void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private void setString(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Unlike setBoolean and setString, this commits synchronously, so the value is on disk when
     * the method returns.
     */
    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void setIsGameWithComputer(boolean isGameWithComputer) {
        setBoolean(KEY_IS_GAME_WITH_COMPUTER, isGameWithComputer);
    }

    public void setGameWithComputerDifficulty(int difficulty) {
        setInt(KEY_GAME_WITH_COMPUTER_DIFFICULTY, difficulty);
    }

    public void setIsEnableRandomizer(boolean isEnableRandomizer) {
        setBoolean(KEY_IS_ENABLE_RANDOMIZER, isEnableRandomizer);
    }

    public boolean isGameBought() {
        return sharedPreferences.getBoolean(KEY_IS_GAME_BOUGHT_BY_USER, false);
    }

    public void setIsGameBought(boolean isGameBought) {
        setBoolean(KEY_IS_GAME_BOUGHT_BY_USER, isGameBought);
    }

    public boolean isGameWithComputer() {
        return sharedPreferences.getBoolean(KEY_IS_GAME_WITH_COMPUTER, false);
    }

    public boolean isEnableRandomizer() {
        return sharedPreferences.getBoolean(KEY_IS_ENABLE_RANDOMIZER, true);
    }

    public int getGameWithComputerDifficulty() {
        // Until a difficulty is stored, falls back to the default_game_difficulty integer
        // resource.
        return sharedPreferences.getInt(KEY_GAME_WITH_COMPUTER_DIFFICULTY, context.getResources().getInteger(R.integer.default_game_difficulty));
    }

    public int getNumberOfTimesExtendingGamingSession() {
        return sharedPreferences.getInt(KEY_NUMBER_OF_TIMES_EXTENDING_GAMING_SESSION, 0);
    }

    public void increaseNumberOfTimesExtendingGamingSession() {
        // Read-then-write: a stored 2 becomes 3, and with nothing stored it starts from 0 and
        // becomes 1.
        setInt(KEY_NUMBER_OF_TIMES_EXTENDING_GAMING_SESSION, getNumberOfTimesExtendingGamingSession() + 1);
    }

    public void resetNumberOfTimesIncreasingGamingSession() {
        setInt(KEY_NUMBER_OF_TIMES_EXTENDING_GAMING_SESSION, 0);
    }

    public boolean isGamingSessionBlocked() {
        return sharedPreferences.getBoolean(KEY_IS_GAMING_SESSION_BLOCKED, false);
    }

    public int getSecondsLeftUntilGameTimeRestoring() {
        return sharedPreferences.getInt(KEY_SECONDS_LEFT_UNTIL_GAMING_TIME_RESTORING, 0);
    }

    public void setSecondsLeftUntilGameTimeRestoring(int seconds) {
        setInt(KEY_SECONDS_LEFT_UNTIL_GAMING_TIME_RESTORING, seconds);
    }

    public int getSecondsLeftUntilDemoExpiration() {
        // Until the first save, the full demo_time_seconds resource value is reported as
        // remaining.
        return sharedPreferences.getInt(KEY_SECONDS_LEFT_UNTIL_DEMO_EXPIRATION, context.getResources().getInteger(R.integer.demo_time_seconds));
    }

    public void setSecondsLeftUntilDemoExpiration(int seconds) {
        setInt(KEY_SECONDS_LEFT_UNTIL_DEMO_EXPIRATION, seconds);
    }

    public void blockGamingSession() {
        setBoolean(KEY_IS_GAMING_SESSION_BLOCKED, true);
    }

    public void countAndSetTimeToRestoreEnergyUntilAllowedTimeNextDay() {
        setInt(KEY_SECONDS_LEFT_UNTIL_GAMING_TIME_RESTORING, secondsLeftUntilAllowedTimeNextDay());
    }

    /**
     * Always targets tomorrow at the renew hour, even when that hour has not yet come today: at
     * 22:30 it gives 7.5 h = 27000 s, and at 02:00 it gives 28 h = 100800 s.
     */
    public int secondsLeftUntilAllowedTimeNextDay() {
        Calendar now = Calendar.getInstance();
        Calendar nextTime = setupCalendarDayForTime(Settings.GAME_TIME_RENEW_MOMENT_HOURS, 0, true);
        // The millisecond difference is divided by 1000 and truncated toward zero.
        return (int) ((nextTime.getTimeInMillis() - now.getTimeInMillis()) / 1000);
    }

    /**
     * Shifts today by one day when isNextDay is set, then pins the clock to hours:minutes:00.000.
     */
    private Calendar setupCalendarDayForTime(int hours, int minutes, boolean isNextDay) {
        Calendar calendar = Calendar.getInstance();
        if (isNextDay) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public void decrementGamingSessionRestoreTimeBy(int seconds) {
        // Read-then-write: a stored 3600 with seconds 60 becomes 3540, and no clamping is applied.
        setInt(KEY_SECONDS_LEFT_UNTIL_GAMING_TIME_RESTORING, getSecondsLeftUntilGameTimeRestoring() - seconds);
    }

    /**
     * Besides clearing the flag, refills the daily seconds to the default and zeroes the extension
     * count, so the next period starts from the default allowance with no extensions counted.
     */
    public void unblockGamingSession() {
        setBoolean(KEY_IS_GAMING_SESSION_BLOCKED, false);
        restartDailyGamingSessionSeconds();
        resetNumberOfTimesIncreasingGamingSession();
    }

    public void restartDailyGamingSessionSeconds() {
        // Overwrites whatever remains with the default_gaming_session_seconds resource rather than
        // adding to it.
        setInt(KEY_REMAINING_DAILY_GAMING_SESSION_TIME_SECONDS, context.getResources().getInteger(R.integer.default_gaming_session_seconds));
    }

    public void setBonusDailyGamingSessionTime() {
        // Replaces the remaining seconds with the bonus resource value rather than adding it to
        // what is left.
        setInt(KEY_REMAINING_DAILY_GAMING_SESSION_TIME_SECONDS, context.getResources().getInteger(R.integer.bonus_gaming_session_seconds));
    }

    public int getDailyGamingSessionSecondsLeft() {
        // A never-set value reads as the full default allowance.
        return sharedPreferences.getInt(KEY_REMAINING_DAILY_GAMING_SESSION_TIME_SECONDS, context.getResources().getInteger(R.integer.default_gaming_session_seconds));
    }

    public void pauseGameForComputer() {
        setBoolean(KEY_IS_GAME_PAUSED, true);
    }

    public void unPauseGameForComputer() {
        setBoolean(KEY_IS_GAME_PAUSED, false);
    }

    public boolean isGamePausedForComputer() {
        return sharedPreferences.getBoolean(KEY_IS_GAME_PAUSED, false);
    }


    public boolean isSoundEnabled() {
        return sharedPreferences.getBoolean(KEY_IS_SOUND_ENABLED, true);
    }

    public void setIsSoundEnabled(boolean isSoundEnabled) {
        setBoolean(KEY_IS_SOUND_ENABLED, isSoundEnabled);
    }

    public void decrementDailyGamingSessionSeconds() {
        // Above 1 it subtracts a whole minute, so 600 becomes 540; at 1 or below it stores 0.
        if(getDailyGamingSessionSecondsLeft() > 1) {
            int decrementedValue = getDailyGamingSessionSecondsLeft() - 60;
            setInt(KEY_REMAINING_DAILY_GAMING_SESSION_TIME_SECONDS, decrementedValue);
        } else {
            setInt(KEY_REMAINING_DAILY_GAMING_SESSION_TIME_SECONDS, 0);
        }
    }

    public void saveLastListWithVerses(ArrayList<VersesSource.Verse> verses) {
        try {
            setString(KEY_LAST_LIST_WITH_VERSES, ObjectSerializer.serialize(verses));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isShowInstructions() {
        return sharedPreferences.getBoolean(KEY_IS_SHOW_INSTRUCTION, true);
    }

    public void setIsShowInstruction(boolean show) {
        setBoolean(KEY_IS_SHOW_INSTRUCTION, show);
    }

    public void setUserSavedName(String name) {
        setString(KEY_USER_SAVED_NAME, name);
    }

    public String getUserSavedName() {
        return sharedPreferences.getString(KEY_USER_SAVED_NAME, "");
    }

    /**
     * The empty list is returned only when deserialization throws IOException; otherwise the
     * deserialized value is returned as it is.
     */
    public ArrayList<VersesSource.Verse> getLastListWithVersesList() {
        ArrayList<VersesSource.Verse> list = new ArrayList<>();
        try {
            list = (ArrayList<VersesSource.Verse>) ObjectSerializer.deserialize(sharedPreferences.getString(KEY_LAST_LIST_WITH_VERSES, null));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The version name stored by setVersionName, distinct from getApplicationVersionName, which
     * asks the package manager for the installed one.
     */
    public String getVersionName() {
        return sharedPreferences.getString(KEY_VERSION_NAME, "");
    }

    public void setVersionName(String versionName) {
        setString(KEY_VERSION_NAME, versionName);
    }

    public String getLastLanguage() {
        return sharedPreferences.getString(KEY_LAST_LANGUAGE, "");
    }

    public void setLastLanguage(String languageCode) {
        setString(KEY_LAST_LANGUAGE, languageCode);
    }

}
