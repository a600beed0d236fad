/*
 * Supplies verses at random from a bundled SQLite file and remembers across runs which ones were
 * already asked. The verses file is copied out of a raw resource into the files directory. The
 * copy happens when the file is missing, or when the app version or the device language has
 * changed. A separate game file holds the used_verses table, and it is attached as "game" to the
 * verses connection. Queries can then join across both files. Each take removes a verse from the
 * in-memory pool and records it in the table. Once the pool is exhausted, the table is wiped and
 * re-seeded with the current game's verses, and the pool is reloaded.
 */
package ua.daltefen;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class VersesSource {
	private static final String TAG = "VersesSource";
	private static final String FILE_VERSES_DATABASE = "verses.sqlite";
	private static final String FILE_GAME_DATABASE = "game.sqlite";

	private Context context;
	private SQLiteDatabase database;
	private List<Verse> notUsedVerses;
	private List<Verse> versesUsedInCurrentGame;
	private Random random;
	private SparseArray<String> bookNamesByBookNumber;
	private ArrayList<Verse> versesForQuestions;
	private Settings settings;

	/**
	 * The book name is looked up once through the given source and stored, so getBiblePosition
	 * needs no source afterwards.
	 */
	public static class Verse implements Serializable {
		private int bookNumber;
		private String bookName;
		private int chapterNumber;
		private int verseNumber;
		private String text;

		public Verse(int bookNumber, int chapterNumber, int verseNumber, String text, VersesSource versesSource) {
			this.bookNumber = bookNumber;
			this.bookName = versesSource.getBookName(bookNumber);
			this.chapterNumber = chapterNumber;
			this.verseNumber = verseNumber;
			this.text = text;
		}

		public int getBookNumber() {
			return bookNumber;
		}

		public int getChapterNumber() {
			return chapterNumber;
		}

		public int getVerseNumber() {
			return verseNumber;
		}

		public String getText() {
			return text;
		}

		/**
		 * Gives the book name, the chapter, a colon and the verse, e.g. chapter 3, verse 16
		 * becomes "<name> 3:16". A null Locale means no locale-specific number formatting, and an
		 * unknown book leaves a leading space.
		 */
		public String getBiblePosition() {
			return String.format((Locale) null, "%s %d:%d",
					bookName, chapterNumber, verseNumber);
		}
	}

	/**
	 * Order matters here. The verses file is extracted before open, and the game file gets its
	 * used_verses table before open attaches it. Book names are loaded before any Verse is built,
	 * since Verse reads its name at construction.
	 */
	public VersesSource(Context context) {
		this.context = context;
		settings = new Settings(context);
		random = new Random();
		versesUsedInCurrentGame = new ArrayList<Verse>();
		versesForQuestions = new ArrayList<Verse>();
		extractDatabaseFromResourcesIfNeeded();
		ensureGameDatabaseReady();
		open();
		loadBookNames();
	}

	/**
	 * Closes any current connection first, so reopening does not leave the old one and its
	 * attachment behind.
	 */
	private void open() {
		close();

		try {
			database = SQLiteDatabase.openDatabase(getDatabaseFile().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			database.execSQL("ATTACH '" + getGameDatabaseFile().getPath() + "' AS game");
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to open the database", e);
		}
	}

	/**
	 * Detaches before closing, and always clears the field, even when closing fails.
	 */
	public void close() {
		try {
			if (database != null && database.isOpen()) {
				database.execSQL("DETACH game");
				database.close();
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to close the database", e);
		}
		finally {
			database = null;
		}
	}

	/**
	 * Each taken verse is also appended to the questions list, and that whole list is saved to
	 * settings on every call. No method of this class ever clears it.
	 */
	public Verse takeVerseAndMarkAsUsed() {
		ensureNotUsedVersesAvailable();
		int index = random.nextInt(notUsedVerses.size());
		Verse verse = notUsedVerses.get(index);
		notUsedVerses.remove(index);
		versesUsedInCurrentGame.add(verse);

		versesForQuestions.add(verse);
		settings.saveLastListWithVerses(versesForQuestions);

		markAsUsed(verse);
		return verse;
	}

	/**
	 * Returns an empty string for book numbers missing from the books table. The map is also left
	 * empty if loading the names failed.
	 */
	public String getBookName(int bookNumber) {
		String name = bookNamesByBookNumber.get(bookNumber);
		return name != null ? name : "";
	}

	public void clearVersesUsedInCurrentGame() {
		versesUsedInCurrentGame.clear();
	}

	private void ensureNotUsedVersesAvailable() {
		if (notUsedVerses == null) {
			loadNotUsedVerses();
		}

		// After the table is wiped, the verses of the current game are written back into it. The
		// reloaded pool therefore leaves them out and will not repeat them in this game.
		if (notUsedVerses.isEmpty()) {
			// All verses were used. Allowing to use all verses again.
			// To be sure, we won't ask verses that were used in current game:
			clearNotUsedVerses();
			loadNotUsedVerses();
		}
	}

	private void loadNotUsedVerses() {
		try {
			notUsedVerses = new ArrayList<Verse>();

			// The left join with an IS NULL test keeps only the verses that have no matching row
			// in game.used_verses.
			Cursor cursor = database.rawQuery("SELECT v.book_number, v.chapter_number, v.verse_number, v.text " +
						"FROM verses AS v " +
						"LEFT JOIN game.used_verses AS u " +
							"ON v.book_number = u.book_number " +
							"AND v.chapter_number = u.chapter_number " +
							"AND v.verse_number = u.verse_number " +
							"WHERE u.book_number IS NULL",
					null);

			while (cursor.moveToNext()) {
				String verseText = cursor.getString(3).trim();
				// After trimming, a single trailing comma, semicolon or colon is dropped, e.g.
				// "and he said:" becomes "and he said".
				if (verseText.endsWith(",") 
						|| verseText.endsWith(";")
						|| verseText.endsWith(":")) {
					verseText = verseText.substring(0, verseText.length() - 1);
				}

				notUsedVerses.add(new Verse(
						cursor.getInt(0), // book number
						cursor.getInt(1), // chapter number
						cursor.getInt(2), // verse number
						verseText,        // text
						this));           // source of all other data
			}

			cursor.close();
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to load not");
		}
	}

	/**
	 * Every used mark is removed, and then only the verses of the current game are marked again.
	 */
	private void clearNotUsedVerses() {
		try {
			database.execSQL("DELETE FROM game.used_verses");

			for (Verse verse : versesUsedInCurrentGame) {
				markAsUsed(verse);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to delete from the used_verses table", e);
		}
	}

	private void markAsUsed(Verse verse) {
		try {
			database.execSQL("INSERT INTO game.used_verses (book_number, chapter_number, verse_number)" +
					"VALUES(?, ?, ?)",
					new Object[] { 
							verse.getBookNumber(),
							verse.getChapterNumber(),
							verse.getVerseNumber() });
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to mark a verse as used", e);
		}
	}

	/**
	 * Settings are updated before the copy. The whole raw resource is read into one buffer and
	 * written over the existing file.
	 */
	private void extractDatabaseFromResourcesIfNeeded() {
		// We should update the database file when at least one of these is different:
		// 1) Application version
		// 2) Language
		if (!getDatabaseFile().exists()
				|| !TextUtils.equals(
						settings.getApplicationVersionName(),
						settings.getVersionName())
						|| !TextUtils.equals(
								settings.getLastLanguage(),
								getCurrentLanguage())) {
			settings.setVersionName(settings.getApplicationVersionName());
			settings.setLastLanguage(getCurrentLanguage());
			Log.i(TAG, "Extracting database from resources...");

			try {
				InputStream in = context.getResources().openRawResource(R.raw.verses);
				byte[] buffer = new byte[in.available()];
				in.read(buffer);
				in.close();

				FileOutputStream out = new FileOutputStream(getDatabaseFile());
				out.write(buffer);
				out.close();
				Log.i(TAG, "Done extracting database from resources");
			}
			catch (IOException e) {
				Log.e(TAG, "Failed to extract database from resources", e);
			}
		}
	}

	private File getDatabaseFile() {
		return new File(settings.getFilesDirectory(), FILE_VERSES_DATABASE);
	}

	private File getGameDatabaseFile() {
		return new File(settings.getFilesDirectory(), FILE_GAME_DATABASE);
	}

	/**
	 * Reads the list that was saved to settings, not the in-memory field, so it reflects the last
	 * save.
	 */
	public List<Verse> getVersesForQuestions() {
		return settings.getLastListWithVersesList();
	}

	private String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Uses its own short-lived connection so that the table exists before open attaches this file.
	 */
	private void ensureGameDatabaseReady() {
		// Creating or opening the file:
		SQLiteDatabase database = SQLiteDatabase.openDatabase(
				getGameDatabaseFile().getPath(),
				null,
				SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		ensureUsedVersesTableReady(database);
		database.close();
	}

	/**
	 * The probe query fails if the table or any of the three columns is missing. The table is then
	 * dropped, ignoring the error if it is absent, and created again, which discards all used
	 * marks.
	 */
	private void ensureUsedVersesTableReady(SQLiteDatabase database) {
		boolean validTableStructure = false;

		try {
			Cursor cursor = database.rawQuery("SELECT book_number, chapter_number, verse_number FROM "
					+ "used_verses", null);
			cursor.moveToFirst();
			cursor.close();
			validTableStructure = true;
		} 
		catch (Exception e) { 
		} // Invalid table structure.

		if (!validTableStructure) {
			try { database.execSQL("DROP TABLE used_verses"); } 
			catch (Exception e) { } // Table does not exist.
			database.execSQL(
					"CREATE TABLE used_verses (book_number NUMERIC, chapter_number NUMERIC, verse_number NUMERIC)");
		}
	}

	/**
	 * Maps each book_number to its long_name. Verse later uses this mapping through getBookName.
	 */
	private void loadBookNames() {
		try {
			bookNamesByBookNumber = new SparseArray<String>();
			Cursor cursor = database.query("books",
					new String[] { "book_number", "long_name" }, // Columns
					null, // Selection
					null, // Selection arguments
					null, // Group by
					null, // Having
					null); // Order by

			while (cursor.moveToNext()) {
				int bookNumber = cursor.getInt(0);
				String longName = cursor.getString(1);
				bookNamesByBookNumber.put(bookNumber, longName);
			}
			cursor.close();
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to load book abbreviations", e);
		}
	}
}
