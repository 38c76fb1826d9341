/*
 * Wraps an SQLite database with two tables: one holds ratings and comments keyed by a title
 * string, the other maps each title to one or more numbers with a note. A caller builds DB with a
 * Context, calls open() before any query, and calls close() when done; open() creates or upgrades
 * the schema through the inner helper and sets mDB. Rating queries aggregate over rows whose title
 * matches by LIKE, and getAllComments turns rows into Comment objects with a reformatted
 * timestamp. The Trans methods let a caller wrap bulk inserts such as addTaxi in one transaction.
 * On first creation the helper seeds the numbers table, and on upgrade from versions 1 and 2 it
 * adds any seed rows that are missing.
 */
package md.taxi.chisinau;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DB {
	/**
	 * Schema version passed to the helper. Raising it makes the helper call onUpgrade with the old
	 * number on existing installs, so each increase needs a matching case there.
	 */
	private static final int DB_VERSION = 3;
	private static final String DB_NAME = "taxi";
	private static final String DB_TABLE = "taxi";
	private static final String DB_TABLE_NUMBERS = "taxi_numbers";
	public static final String COLUMN_NUMBER = "number";
	public static final String COLUMN_COMMENT = "comment";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_DATA = "data";
	public static final String COLUMN_RATING = "rating";
	public static final String COLUMN_TITLE = "title";
	/**
	 * Ratings table. The data column holds timestamps as text, and the reading code parses it with
	 * the pattern "yyyy-MM-dd HH:mm:ss". Because that layout runs from the largest unit to the
	 * smallest with fixed widths, text ordering and max() on it follow time order.
	 */
	private static final String DB_CREATE =
		    "create table " + DB_TABLE + "(" +
		      COLUMN_ID + " integer primary key autoincrement, " +
		      COLUMN_NAME + " text, " +
		      COLUMN_DATA + " text, " +
		      COLUMN_RATING + " integer, " +
		      COLUMN_COMMENT + " text, " +
		      COLUMN_TITLE + " text" +
		    ");";
	/**
	 * Numbers table. Several rows may share one title, so one title can list several numbers, each
	 * with its own comment.
	 */
	private static final String DB_CREATE_NUMBERS = "create table " + DB_TABLE_NUMBERS + "(" +
		    COLUMN_ID + " integer primary key autoincrement, " +
		    COLUMN_TITLE + " text, " +
		    COLUMN_NUMBER + " text, " +
		    COLUMN_COMMENT + " text" +
		    ");";
	
	private final Context mCtx;

	/**
	 * Stays null until open() runs, which is why close() checks it before use.
	 */
	private DBHelper mDBHelper;
	/**
	 * Public handle that every query and write uses directly. It is null until open(), so any
	 * method called before then fails with a NullPointerException.
	 */
	public SQLiteDatabase mDB;

	public DB(Context ctx) {
	    mCtx = ctx;
	}
	
	/**
	 * Each call makes a new helper and asks it for a writable database. On first use this runs
	 * onCreate, and on a version bump it runs onUpgrade, before mDB is set.
	 */
	public void open() {
		mDBHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
		mDB = mDBHelper.getWritableDatabase();
	}

	/**
	 * Closing the helper also closes the database it opened, so mDB must not be used afterward
	 * until open() runs again.
	 */
	public void close() {
		if (mDBHelper!=null)	mDBHelper.close();
	}

	/**
	 * Passing null for the columns and every clause returns all columns of all rating rows in
	 * storage order.
	 */
	public Cursor getAllData() {
		return mDB.query(DB_TABLE, null, null, null, null, null, null);
  }
	
	/**
	 * Matches with LIKE rather than =, so % and _ in the argument act as wildcards, and SQLite
	 * compares ASCII letters without regard to case.
	 */
	public Cursor getNumbers(String title) {
		String where_clause = COLUMN_TITLE + " like ?";
		return mDB.query(DB_TABLE_NUMBERS, null, where_clause, new String[] { title }, null, null, null);
	}
	
	/**
	 * Returns the average rating as text for rows whose title matches by LIKE. A query made only
	 * of an aggregate always yields exactly one row, so the loop runs once. When no row matches,
	 * avg() is NULL and getString returns null, so the method returns "-1" instead; callers must
	 * treat "-1" as "no ratings".
	 */
	public String getAverageRating(String title){
		String temp = "";
		// The alias lets the result be read by a fixed column name instead of the expression text.
		String column[] = {"avg(rating)" + " as taxi_rating"};
		String selection = COLUMN_TITLE + " like ?";
		Cursor cursor = mDB.query(DB_TABLE, column, selection, new String[] { title }, null, null, null);
        if (cursor.moveToFirst()) {
            do {
            	// Read as a string, so a fractional average comes back in SQLite's own text form
            	// of a real number.
            	temp = cursor.getString(cursor.getColumnIndex("taxi_rating"));
            }
            while (cursor.moveToNext());
            cursor.close();
        }
        if (temp==null) temp = "-1";
        return temp;
	}
	
	/**
	 * The argument is compared against the title column with LIKE. Rows come back newest first
	 * because the text timestamps sort in time order. Only four columns are selected, so _id and
	 * title are absent from this cursor.
	 */
	public Cursor getTaxiData (String phone_number) {
		String columnsToTake[] = {COLUMN_NAME, COLUMN_DATA, COLUMN_RATING, COLUMN_COMMENT};
		String ws = COLUMN_TITLE + " like ?";
		return mDB.query(DB_TABLE, columnsToTake, ws, new String[] { phone_number }, null, null, COLUMN_DATA + " DESC");
	}
	
	/**
	 * Builds one Comment per matching row in the newest-first order of getTaxiData. Each timestamp
	 * is parsed from "yyyy-MM-dd HH:mm:ss" and rewritten as day without padding, full month name,
	 * year, hours and minutes, in the device's default locale. The cursor is closed after the
	 * loop, and an empty list is returned when nothing matches.
	 */
	public ArrayList<Comment> getAllComments (String phone_number) {
		ArrayList<Comment> result_array = new ArrayList<Comment>();
		Cursor cursor_db = getTaxiData(phone_number);
		 if (cursor_db.moveToFirst()) {
             do {
             	// A new formatter is made for each row, and its pattern is switched from parsing
             	// to display below.
             	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
             	Date d = null;
             	try {
             		d = sdf.parse(cursor_db.getString(cursor_db.getColumnIndex(COLUMN_DATA)));
                  } catch (ParseException e) {
                    	e.printStackTrace();
                  }
            	// Reuses the same formatter with the display pattern. Seconds are dropped, so two
            	// entries from the same minute show the same text.
            	sdf.applyPattern("d MMMM yyyy HH:mm");
            	String temp_data = sdf.format(d);
            	result_array.add(new Comment(cursor_db.getString(cursor_db.getColumnIndex(COLUMN_NAME)),
            	                  temp_data,
            			          cursor_db.getInt(cursor_db.getColumnIndex(COLUMN_RATING)),
            			          cursor_db.getString(cursor_db.getColumnIndex(COLUMN_COMMENT))));
             } while (cursor_db.moveToNext());
		 }
		 cursor_db.close();
		 return result_array;
	}
	
	/**
	 * Returns the largest data value in the ratings table as text, which for this timestamp layout
	 * is the latest one. As with getAverageRating, the aggregate always gives one row, and an
	 * empty table gives NULL, which becomes "-1".
	 */
	public String getTheLastDate () {
		String column[] = {"max(data)" + " as max_date"};
		Cursor cursor = mDB.query(DB_TABLE, column, null, null, null, null, null);
		String result = "";
        if (cursor.moveToFirst()) {
            do {
            	result = cursor.getString(cursor.getColumnIndex("max_date"));
            }
            while (cursor.moveToNext());
            cursor.close();
        }
        if (result==null) result = "-1";
        return result;
	}
	
	/**
	 * Inserts one rating row with no duplicate check; the new row id or error value returned by
	 * insert is discarded. For many rows, callers can group calls between TransBegin and TransEnd
	 * so they commit together.
	 */
	public void addTaxi(String p_NAME, String p_DATA, int p_RATING, String p_COMMENT, String p_TITLE) {
	    ContentValues cv = new ContentValues();
	    cv.put(COLUMN_NAME, p_NAME);
	    cv.put(COLUMN_DATA, p_DATA);
	    cv.put(COLUMN_RATING, p_RATING);
	    cv.put(COLUMN_COMMENT, p_COMMENT);
	    cv.put(COLUMN_TITLE, p_TITLE);
	    mDB.insert(DB_TABLE, null, cv);
	}
	
	/**
	 * Starts a transaction on mDB. Each TransBegin must be followed by exactly one TransEnd, on
	 * the same thread, even if the work in between fails.
	 */
	public void TransBegin () {
		mDB.beginTransaction();
	}
	
	/**
	 * Marks the open transaction to be committed. Without this call, TransEnd rolls back every
	 * change made since TransBegin.
	 */
	public void TransSucces () {
		mDB.setTransactionSuccessful();
	}
	
	/**
	 * Ends the transaction, committing if TransSucces was called and rolling back otherwise.
	 */
	public void TransEnd () {
		mDB.endTransaction();
	}
	
	/**
	 * Adds a number under a title with no check for an existing row with the same number.
	 */
	public void addNumber(String _TITLE, String _NUMBER, String _COMMENT) {
	    ContentValues cv = new ContentValues();
	    cv.put(COLUMN_TITLE, _TITLE);
	    cv.put(COLUMN_NUMBER, _NUMBER);
	    cv.put(COLUMN_COMMENT, _COMMENT);
	    mDB.insert(DB_TABLE_NUMBERS, null, cv);
	}

	/**
	 * Returns true only if a row with that id was found and deleted. Since rowId is a long,
	 * putting it straight into the clause yields a plain numeric comparison.
	 */
	public boolean delNumber(long rowId) {
		return  mDB.delete(DB_TABLE_NUMBERS, COLUMN_ID + " = " + rowId, null) > 0;
	}
	
	/**
	 * Same deletion by id as delNumber but on the ratings table, with no result reported.
	 */
	public void delRec(long rowId) {
		mDB.delete(DB_TABLE, COLUMN_ID + " = " + rowId, null);
	}
	
	/**
	 * A null where clause removes every row of the ratings table only. The numbers table and its
	 * seeded rows are kept.
	 */
	public void clearTable() {
		mDB.delete(DB_TABLE, null, null);
	}
	
	/**
	 * Declared as a non-static inner class so that onCreate and onUpgrade can reach mCtx for the
	 * string resources used as comments.
	 */
	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
		      int version) {
		    super(context, name, factory, version);
		}

		/**
		 * Checks only the number column with exact equality, ignoring title and comment. Upgrade
		 * code calls it before each insert so that running the upgrade never adds a second row for
		 * a number already present.
		 */
		public boolean numberExists(String number, SQLiteDatabase db) {
			Cursor cursor = db.rawQuery("select * from " + DB_TABLE_NUMBERS + " where " + COLUMN_NUMBER + " = ?", new String[] { number });
			 
			if(cursor.moveToFirst()) {
			    cursor.close();
			    return true;
			}
			cursor.close();
			return false;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.beginTransaction();
			db.execSQL(DB_CREATE);
		    db.execSQL(DB_CREATE_NUMBERS);
		    ContentValues cv = new ContentValues();
		    // One row per entry of MainActivity.numbers, with title and number set to the same
		    // value and the base_number string as comment.
		    for (int j=0; j<MainActivity.numbers.length; j++){
		    	// The same ContentValues object is reused, so it must be cleared before each row;
		    	// otherwise a value left over from the previous row would carry into the next
		    	// insert.
		    	cv.clear();
		    	cv.put(COLUMN_TITLE, MainActivity.numbers[j]);
			    cv.put(COLUMN_NUMBER, MainActivity.numbers[j]);
			    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.base_number));
			    db.insert(DB_TABLE_NUMBERS, null, cv);
		    }
		    // Fixed extra numbers follow, each filed under a title from the loop above. Some
		    // titles get several rows, such as three rows under 14747 and four under 14911.
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14000");
		    cv.put(COLUMN_NUMBER, "068301400");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14000");
		    cv.put(COLUMN_NUMBER, "078814000");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14001");
		    cv.put(COLUMN_NUMBER, "079331401");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14006");
		    cv.put(COLUMN_NUMBER, "069061406");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14007");
		    cv.put(COLUMN_NUMBER, "069352000");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14022");
		    cv.put(COLUMN_NUMBER, "068914022");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14022");
		    cv.put(COLUMN_NUMBER, "078814022");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14100");
		    cv.put(COLUMN_NUMBER, "060000001");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.victor));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14100");
		    cv.put(COLUMN_NUMBER, "069000002");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.stas));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14111");
		    cv.put(COLUMN_NUMBER, "078561456");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14222");
		    cv.put(COLUMN_NUMBER, "069000003");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.vladimir));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14222");
		    cv.put(COLUMN_NUMBER, "069000004");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.victor));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14222");
		    cv.put(COLUMN_NUMBER, "078000005");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.ion));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14250");
		    cv.put(COLUMN_NUMBER, "068101425");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14250");
		    cv.put(COLUMN_NUMBER, "070901425");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14300");
		    cv.put(COLUMN_NUMBER, "060014300");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14300");
		    cv.put(COLUMN_NUMBER, "070014300");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14428");
		    cv.put(COLUMN_NUMBER, "067600648");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14428");
		    cv.put(COLUMN_NUMBER, "068881428");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14444");
		    cv.put(COLUMN_NUMBER, "068651444");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14444");
		    cv.put(COLUMN_NUMBER, "079001444");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14448");
		    cv.put(COLUMN_NUMBER, "068201448");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14448");
		    cv.put(COLUMN_NUMBER, "069501448");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14448");
		    cv.put(COLUMN_NUMBER, "079301448");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14448");
		    cv.put(COLUMN_NUMBER, "079701448");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14474");
		    cv.put(COLUMN_NUMBER, "067000006");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.demian));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14499");
		    cv.put(COLUMN_NUMBER, "069991449");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14545");
		    cv.put(COLUMN_NUMBER, "069814545");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14545");
		    cv.put(COLUMN_NUMBER, "079752545");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14554");
		    cv.put(COLUMN_NUMBER, "068991454");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14554");
		    cv.put(COLUMN_NUMBER, "079001454");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14700");
		    cv.put(COLUMN_NUMBER, "079991470");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14747");
		    cv.put(COLUMN_NUMBER, "079981447");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14747");
		    cv.put(COLUMN_NUMBER, "069914474");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14747");
		    cv.put(COLUMN_NUMBER, "022838247");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.telefon));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14777");
		    cv.put(COLUMN_NUMBER, "079914777");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14911");
		    cv.put(COLUMN_NUMBER, "069906911");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14911");
		    cv.put(COLUMN_NUMBER, "079914911");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14911");
		    cv.put(COLUMN_NUMBER, "079000007");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.admin));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14911");
		    cv.put(COLUMN_NUMBER, "079791911");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    cv.clear();
		    cv.put(COLUMN_TITLE, "14999");
		    cv.put(COLUMN_NUMBER, "078000008");
		    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.ibrahim));
		    db.insert(DB_TABLE_NUMBERS, null, cv);
		    // Marking success before endTransaction commits the schema and every seed row.
		    db.setTransactionSuccessful();
		    db.endTransaction();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("db_upgrade", "Database upgraded from " + oldVersion + " to " + newVersion);
			// All inserts run in one transaction. If one throws, the finally block ends the
			// transaction without the success mark, which rolls all of them back.
			db.beginTransaction();
			try {
		    ContentValues cv = new ContentValues();
		    // cases fall through so older versions also get the later additions
		    switch (oldVersion) {
		    case 1:
		    	// Every insert here is guarded by numberExists, so a number that is already
		    	// present, whether seeded earlier or added by the user, is not inserted again.
		    	if (!numberExists("060000001",db)){
		    		cv.clear();
				    cv.put(COLUMN_TITLE, "14100");
				    cv.put(COLUMN_NUMBER, "060000001");
				    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.victor));
				    db.insert(DB_TABLE_NUMBERS, null, cv);
		    	}
		    	if (!numberExists("079914777",db)){
		    		cv.clear();
				    cv.put(COLUMN_TITLE, "14777");
				    cv.put(COLUMN_NUMBER, "079914777");
				    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
				    db.insert(DB_TABLE_NUMBERS, null, cv);
		    	}
		    // Rows added when the schema went from 2 to 3. Each one is also in onCreate, so fresh
		    // installs and upgraded installs end up with the same seed numbers.
		    case 2:
		    	if (!numberExists("069000003",db)){
		    		cv.clear();
				    cv.put(COLUMN_TITLE, "14222");
				    cv.put(COLUMN_NUMBER, "069000003");
				    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.vladimir));
				    db.insert(DB_TABLE_NUMBERS, null, cv);
		    	}
		    	if (!numberExists("069814545",db)){
		    		cv.clear();
				    cv.put(COLUMN_TITLE, "14545");
				    cv.put(COLUMN_NUMBER, "069814545");
				    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
				    db.insert(DB_TABLE_NUMBERS, null, cv);
		    	}
		    	if (!numberExists("078000008",db)){
		    		cv.clear();
				    cv.put(COLUMN_TITLE, "14999");
				    cv.put(COLUMN_NUMBER, "078000008");
				    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.ibrahim));
				    db.insert(DB_TABLE_NUMBERS, null, cv);
		    	}
		    	if (!numberExists("067600648",db)){
		    		cv.clear();
				    cv.put(COLUMN_TITLE, "14428");
				    cv.put(COLUMN_NUMBER, "067600648");
				    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
				    db.insert(DB_TABLE_NUMBERS, null, cv);
		    	}
		    	if (!numberExists("079914911",db)){
		    		cv.clear();
				    cv.put(COLUMN_TITLE, "14911");
				    cv.put(COLUMN_NUMBER, "079914911");
				    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
				    db.insert(DB_TABLE_NUMBERS, null, cv);
		    	}
		    	if (!numberExists("079000007",db)){
		    		cv.clear();
				    cv.put(COLUMN_TITLE, "14911");
				    cv.put(COLUMN_NUMBER, "079000007");
				    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.admin));
				    db.insert(DB_TABLE_NUMBERS, null, cv);
		    	}
		    	if (!numberExists("079752545",db)){
		    		cv.clear();
				    cv.put(COLUMN_TITLE, "14545");
				    cv.put(COLUMN_NUMBER, "079752545");
				    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
				    db.insert(DB_TABLE_NUMBERS, null, cv);
		    	}
		    	if (!numberExists("068881428",db)){
		    		cv.clear();
				    cv.put(COLUMN_TITLE, "14428");
				    cv.put(COLUMN_NUMBER, "068881428");
				    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
				    db.insert(DB_TABLE_NUMBERS, null, cv);
		    	}
		    	if (!numberExists("078000005",db)){
		    		cv.clear();
				    cv.put(COLUMN_TITLE, "14222");
				    cv.put(COLUMN_NUMBER, "078000005");
				    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.ion));
				    db.insert(DB_TABLE_NUMBERS, null, cv);
		    	}
		    	if (!numberExists("069000002",db)){
		    		cv.clear();
				    cv.put(COLUMN_TITLE, "14100");
				    cv.put(COLUMN_NUMBER, "069000002");
				    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.stas));
				    db.insert(DB_TABLE_NUMBERS, null, cv);
		    	}
		    	if (!numberExists("069000004",db)){
		    		cv.clear();
				    cv.put(COLUMN_TITLE, "14222");
				    cv.put(COLUMN_NUMBER, "069000004");
				    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.victor));
				    db.insert(DB_TABLE_NUMBERS, null, cv);
		    	}
		    	if (!numberExists("067000006",db)){
		    		cv.clear();
				    cv.put(COLUMN_TITLE, "14474");
				    cv.put(COLUMN_NUMBER, "067000006");
				    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.demian));
				    db.insert(DB_TABLE_NUMBERS, null, cv);
		    	}
		    	if (!numberExists("079981447",db)){
		    		cv.clear();
				    cv.put(COLUMN_TITLE, "14747");
				    cv.put(COLUMN_NUMBER, "079981447");
				    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
				    db.insert(DB_TABLE_NUMBERS, null, cv);
		    	}
		    	if (!numberExists("069914474",db)){
		    		cv.clear();
				    cv.put(COLUMN_TITLE, "14747");
				    cv.put(COLUMN_NUMBER, "069914474");
				    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.mobil));
				    db.insert(DB_TABLE_NUMBERS, null, cv);
		    	}
		    	if (!numberExists("022838247",db)){
		    		cv.clear();
				    cv.put(COLUMN_TITLE, "14747");
				    cv.put(COLUMN_NUMBER, "022838247");
				    cv.put(COLUMN_COMMENT, mCtx.getString(R.string.telefon));
				    db.insert(DB_TABLE_NUMBERS, null, cv);
		    	}
		    	// Leaves the switch after the last case. A later version would add its own case
		    	// above this point so that older versions still fall through into it.
		    	break;
		    }
			// Reached only when every insert succeeded, so the commit in the finally block covers
			// the whole upgrade.
			db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
	}
}
