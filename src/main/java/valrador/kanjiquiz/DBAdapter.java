/*
 * Stores quiz results, name/value settings and a kanji table in one SQLite database, reached
 * through a single shared SQLiteDatabase handle. The nested SQLiteOpenHelper creates only the
 * results and settings tables. The kanji table is built by createKanjiTable, and its schema
 * version is kept as the "kanji_table_version" settings row rather than in the helper's version
 * number. The db field stays null until open() runs, and every method except the constructor uses
 * it. List queries turn each cursor row into a Kanji or ChartResult, close the cursor, and return
 * null instead of an empty list when no row matches.
 */
package valrador.kanjiquiz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class DBAdapter {
	
	private static final String DATABASE_NAME 					= "kanji_quiz";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which drops settings and results. That
	 * also loses the "kanji_table_version" row, so testKanjiTableVersion then reads the "-1"
	 * default and returns false.
	 */
	private static final int DATABASE_VERSION 					= 7;
	/**
	 * Compared case-insensitively with the "kanji_table_version" setting; it changes independently
	 * of DATABASE_VERSION.
	 */
	private static final String KANJI_TABLE_VERSION 			= "5";
	private static final String DATABASE_TABLE_SETTINGS 		= "settings";
	private static final String DATABASE_TABLE_RESULTS 			= "results";
	private static final String DATABASE_TABLE_KANJIS 			= "kanjis";
	
	/**
	 * Nothing makes name unique; updateSetting and getSetting expect one row per name.
	 */
	private static final String TABLE_SETTINGS_CREATE =
        "create table settings (_id integer primary key autoincrement, "
        + "name      string not null,"
        + "value     string not null);";

	private static final String TABLE_RESULTS_CREATE =
        "create table results (_id integer primary key autoincrement, "
        + "timestamp datetime not null,"
        + "percent   integer not null,        "
        + "type      integer not null);   ";
	
	/**
	 * level is declared blob and is read back through CAST to integer or to text, depending on
	 * which getKanjis overload runs. attempts and errors default to 0, so rows from insertKanji
	 * start with no score.
	 */
	private static final String TABLE_KANJIS_CREATE =
        "create table kanjis (_id integer primary key autoincrement, "
        + "type        string not null,"
        + "level       blob not null,"
        + "image       string not null,"
        + "meaning     string not null,"
        + "primitives  string,"
        + "onyomi      string,"
        + "kunyomi     string,"
        + "reading     string,"
        + "lookup      string,"
        + "grade       integer not null,"
        + "strokes     integer not null,"
        + "attempts    integer default 0,"
        + "errors      integer default 0);"; 

	/**
	 * Lets createKanjiTable rebuild the table from empty whether or not it already exists.
	 */
	private static final String TABLE_KANJIS_DROP =
        "drop table if exists kanjis"; 
	
	private static final String TAG = "DBAdapter";
		
	private DatabaseHelper DBHelper;
    /**
     * Null until open() assigns the writable database.
     */
    private SQLiteDatabase db = null;

    private final Context context;
    
    /**
     * Creates and upgrades only the results and settings tables; the kanjis table is untouched
     * here and survives a version bump.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_RESULTS_CREATE);
		    db.execSQL(TABLE_SETTINGS_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            		
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_SETTINGS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_RESULTS);
            onCreate(db);
		}
    }    
    
    public DBAdapter(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);        
    }
        
    //---opens the database---
    public DBAdapter open() throws SQLException 
    {
    	// The first call creates or upgrades the database file through DatabaseHelper before
    	// returning the handle.
    	db = DBHelper.getWritableDatabase();
        return this;
    }

    public boolean isOpen() throws SQLException
    {
    	return db.isOpen();
    }
    
    //---closes the database---    
    public void close() 
    {
    	// Needs open() to have run first, because db is dereferenced before the check.
    	if (db.isOpen())
    	{
    		DBHelper.close();
    	}
    }
    
    public void openTransaction()
    {
    	// Must be ended by commitTransaction or discardTransaction on the same handle.
    	db.beginTransaction();
    }
    
    //---insert a result into the database---
    public long insertResult(int percent, int type) 
    {
    	// Zero-padded, largest-unit-first text sorts in time order, which getChartResults relies
    	// on when it orders by timestamp. The time comes from the device's default time zone.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();

    	ContentValues initialValues = new ContentValues();
        initialValues.put("timestamp", dateFormat.format(date));
        initialValues.put("percent", percent);
        initialValues.put("type", type);
        
        // Returns the new row id, or -1 if the insert failed.
        return db.insert(DATABASE_TABLE_RESULTS, null, initialValues);    	
    }

	public void commitTransaction()
	{
		// endTransaction commits only because the transaction was first marked successful; without
		// that mark it rolls back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void discardTransaction()
	{
		// Ending without setTransactionSuccessful rolls the work back; the inTransaction check
		// lets this be called when no transaction is open.
		if (db.inTransaction())
		{
			db.endTransaction();
		}
	}
	
	//---reset a result type into the database---
    public long resetResult(int type) 
    {
    	// Returns the number of rows deleted, or -1 when the delete throws.
    	long res = -1;
    	try
    	{
    		res = db.delete(DATABASE_TABLE_RESULTS, " type = " + type, null);
    	}
    	catch(SQLException e)
    	{
        	Log.e(TAG, "Error in deleting results - type = " + type);    		
    	}
    	return res;
    }
    
    //---update a setting into the database---
    public long updateSetting(String name, String value) 
    {
    	long res = -1;
    	ContentValues initialValues = new ContentValues();
        initialValues.put("value", value);
        // Counts as an update only when exactly one row changed. With no matching row it inserts
        // instead. With two rows sharing the name, both change, the count is 2, and a third row is
        // inserted.
        if (db.update(DATABASE_TABLE_SETTINGS, initialValues, "name = '" + name + "'", null) == 1)
        {
        	res = 1;
        }
        else
        {
            Log.i(TAG, "Setting " + name + " value " + value + " not present, trying to add to db");
            
            // Adds name to the values that already hold value, so the inserted row carries both.
            initialValues.put("name", name);
            res = db.insert(DATABASE_TABLE_SETTINGS, null, initialValues);
        }
        
        return res;
    }

    /**
     * Returns the stored value of the first matching row. When the setting is absent, it inserts
     * dflt and returns it, or returns null if that insert fails.
     */
    public String getSetting(String name, String dflt)
    {
    	String res = null;
    	Cursor mCursor = null;
    	
    	try
    	{
			mCursor = db.query(DATABASE_TABLE_SETTINGS, new String[] {
	                "value"
				},
				"name = '" + name + "'", null,
				null, null, null);	
				
			if (mCursor == null)
			{
				// A null cursor returns null without inserting the default.
				return res;
			}
    	}
    	catch(SQLException e)
    	{
    		if (mCursor != null && mCursor.isClosed() == false)
    		{
    			mCursor.close();
    		}
    		
    		// Setting not present
            ContentValues initialValues = new ContentValues();
            initialValues.put("name", name);
            initialValues.put("value", dflt);
            if (db.insert(DATABASE_TABLE_SETTINGS, null, initialValues) == -1)
            {
            	return res;
            }
            else
            {
            	return dflt;
            }
    	}
		if (mCursor.getCount() > 0)
		{
            mCursor.moveToFirst();
            res = mCursor.getString(0);
            mCursor.close();			
			return res;
		}
		else
		{
			mCursor.close();
            // Setting not present
            ContentValues initialValues = new ContentValues();
            initialValues.put("name", name);
            initialValues.put("value", dflt);
            // Storing the default means the next call finds the row. On success, control falls
            // through to return dflt below.
            if (db.insert(DATABASE_TABLE_SETTINGS, null, initialValues) == -1)
            {
            	return res;
            }
		}
		
    	return dflt;
    }
    
    /**
     * avg always yields one row, which is read as an int, so the fraction is dropped: results of
     * 70 and 85 average 77.5 and come back as 77.
     */
    public int getResultsAvgValue(int type)
    {
		int res = 0;
		
		Cursor mCursor = db.query(DATABASE_TABLE_RESULTS, new String[] {
                "avg(percent)"
			},
			"type = " + type, null,
			null, null, null);		
		if (mCursor != null) 
		{
            mCursor.moveToFirst();
		}

		res = mCursor.getInt(0);
		
		mCursor.close();
		return res;
    }

    public ArrayList<ChartResult> getChartResults(int type)
    {
    	ArrayList<ChartResult> alr = new ArrayList<ChartResult>();
		
		// Ordered by timestamp text, oldest first; column 0 is percent and column 1 is the
		// timestamp.
		Cursor mCursor = db.query(DATABASE_TABLE_RESULTS, new String[] {
                "percent", "timestamp"
			},
			"type = " + type, null,
			null, null, "timestamp");		
		if ((mCursor == null) || (!mCursor.moveToFirst())) 
		{
			mCursor.close();
			return null;
		}

		do
		{
			ChartResult cr = new ChartResult();
			cr.setDate(mCursor.getString(1));
			cr.setPercent(mCursor.getInt(0));
			alr.add(cr);
		}
		while (mCursor.moveToNext());
		
		mCursor.close();
		return alr;
    }
    
	/**
	 * Reopens a closed handle, then drops and recreates the table, erasing every kanji row with
	 * its attempts and errors counts. Always returns true.
	 */
	public boolean createKanjiTable()
	{
		if (isOpen() == false)
		{
			Log.i(TAG, "database closed???");
			open();
		}
		
		db.execSQL(DBAdapter.TABLE_KANJIS_DROP);
		db.execSQL(DBAdapter.TABLE_KANJIS_CREATE);
			
		return true;
	}
	
	public String getCurrentVersion()
	{
		// A missing setting is stored as "-1" by getSetting, so this also creates the row on first
		// use.
		return getSetting("kanji_table_version", "-1");
	}

	public boolean updateToLastVersion()
	{
		// updateSetting returns 1 on update or the new row id on insert, so only an insert failure
		// (-1) gives false.
		return (updateSetting("kanji_table_version", DBAdapter.KANJI_TABLE_VERSION) != -1);
	}
	
	//---insert a kanji into the database---
    public long insertKanji(String type, String level, String image,
    		String meaning, String primitives, String onyomi, 
    		String kunyomi, String reading, Integer grade, Integer strokes, String lookup) 
    {
    	ContentValues initialValues = new ContentValues();
        initialValues.put("type", 		type);
        initialValues.put("level", 		level);
        initialValues.put("image", 		image);
        initialValues.put("meaning", 	meaning);
        initialValues.put("primitives", primitives);
        initialValues.put("onyomi", 	onyomi);
        initialValues.put("kunyomi", 	kunyomi);
        initialValues.put("reading", 	reading);
        initialValues.put("grade", 		grade);
        initialValues.put("strokes", 	strokes);
        initialValues.put("lookup", 	lookup);
        
        return db.insert(DBAdapter.DATABASE_TABLE_KANJIS, null, initialValues);
    }
	
	public boolean testKanjiTableVersion()
	{
		// On a fresh database the setting is missing, so "-1" is stored and compared, and the
		// result is false until updateToLastVersion runs.
		return (getSetting("kanji_table_version", "-1").equalsIgnoreCase(DBAdapter.KANJI_TABLE_VERSION));
	}
    
	/*-------------------*/
	/* - KANJI METHODS - */
	/*-------------------*/	
    public ArrayList<Kanji> getKanjis(String type, int level_min, int level_max)
    {
    	ArrayList<Kanji> alk = new ArrayList<Kanji>();
		
		Cursor mCursor = db.query(DATABASE_TABLE_KANJIS, new String[] {
                "level", "image", "meaning", "primitives",
                "onyomi", "kunyomi", "reading", "lookup",
                "grade", "strokes", "attempts", "errors", "_id"
			},
			" type = '" + type + "' AND CAST(level as integer) >= " + level_min + " AND CAST(level as integer) <= " + level_max, null,
			null, null, null);		
		if (mCursor != null) 
		{
			if (!mCursor.moveToFirst()) 
			{
				mCursor.close();
				return null;
			}

			do
			{
				Kanji k = new Kanji();

				k.setLevel(mCursor.getString(0));
				k.setImage(mCursor.getString(1));
				k.setMeaning(mCursor.getString(2));
				k.setPrimitives(mCursor.getString(3));
				k.setOnyomi(mCursor.getString(4));
				k.setKunyomi(mCursor.getString(5));
				k.setReading(mCursor.getString(6));
				k.setLookup(mCursor.getString(7));
				k.setGrade(mCursor.getString(8));
				k.setStrokes(mCursor.getString(9));
				k.setAttempts(mCursor.getString(10));
				k.setErrors(mCursor.getString(11));
				k.setId(mCursor.getString(12));

				alk.add(k);
			}
			while (mCursor.moveToNext());

			mCursor.close();
		}
		else
		{
			return null;
		}

    	return alk;
    }
    
    /**
     * Each level is quoted and joined with commas, so levels 1 and 2 give "'1','2'". The match is
     * on level cast to text, so the text must match exactly.
     */
    public ArrayList<Kanji> getKanjis(String type, Vector levels)
    {
    	ArrayList<Kanji> alk = new ArrayList<Kanji>();
    	
    	String where_levels = new String();
    	for (int i=0;i<levels.size();i++)
    	{
    		where_levels += "'" + levels.get(i) + "'";
    		if (i < levels.size()-1)
    		{
    			where_levels += ",";
    		}
    	}
    	
		Cursor mCursor = db.query(DATABASE_TABLE_KANJIS, new String[] {
                "level", "image", "meaning", "primitives",
                "onyomi", "kunyomi", "reading", "lookup",
                "grade", "strokes", "attempts", "errors", "_id"
			},
			" type = '" + type + "' AND CAST(level as text) in (" + where_levels + ")", null,
			null, null, null);		
		if (mCursor != null) 
		{
			if (!mCursor.moveToFirst()) 
			{
				mCursor.close();
				return null;
			}

			do
			{
				Kanji k = new Kanji();

				k.setLevel(mCursor.getString(0));
				k.setImage(mCursor.getString(1));
				k.setMeaning(mCursor.getString(2));
				k.setPrimitives(mCursor.getString(3));
				k.setOnyomi(mCursor.getString(4));
				k.setKunyomi(mCursor.getString(5));
				k.setReading(mCursor.getString(6));
				k.setLookup(mCursor.getString(7));
				k.setGrade(mCursor.getString(8));
				k.setStrokes(mCursor.getString(9));
				k.setAttempts(mCursor.getString(10));
				k.setErrors(mCursor.getString(11));
				k.setId(mCursor.getString(12));
				
				alk.add(k);
			}
			while (mCursor.moveToNext());

			mCursor.close();
		}
		else
		{
			return null;
		}

    	return alk;
    }

    /*-----------------------*/
    /* - DICTIONARY LOOKUP - */
    /*-----------------------*/
    public ArrayList<String> getPrimitives()
    {
    	ArrayList<String> als = new ArrayList<String>();
    	
		Cursor mCursor = db.query(DATABASE_TABLE_KANJIS, new String[] {
                "meaning"
			},
			" type = 'primitives'", null,
			null, null, null);		
		if (mCursor != null) 
		{
			if (!mCursor.moveToFirst()) 
			{
				mCursor.close();
				return null;
			}

			do
			{
				String s = new String();
				
				s = mCursor.getString(0);
				
				als.add(s);
			}
			while (mCursor.moveToNext());

			mCursor.close();
		}
		else
		{
			return null;
		}

    	return als;
    }
    
    /**
     * p1 is required; without it the method returns null. Each non-empty term adds an AND group,
     * so a kanji must match every given term, and p3 is applied even when p2 is empty. A term must
     * follow a comma somewhere in lookup, or appear anywhere in primitives: p1 "tree" tests lookup
     * LIKE '%,tree%'. sqlEscapeString quotes the whole pattern.
     */
    public ArrayList<Kanji> getKanjisByPrimitives(String p1, String p2, String p3)
    {
    	ArrayList<Kanji> alk = new ArrayList<Kanji>();
    	
    	String whereclause = new String();
    	
    	if ((p1 != null) && (!p1.equals(""))) 
    	{
    		whereclause = " AND (lookup LIKE " + DatabaseUtils.sqlEscapeString("%," + p1 + "%") + " OR primitives LIKE " + DatabaseUtils.sqlEscapeString("%" + p1 + "%") + ") ";
    		if ((p2 != null) && (!p2.equals(""))) 
    		{
    			whereclause += " AND (lookup LIKE " + DatabaseUtils.sqlEscapeString("%," + p2 + "%") + " OR primitives LIKE " + DatabaseUtils.sqlEscapeString("%" + p2 + "%") + ") ";
    		}
   			if ((p3 != null) && (!p3.equals(""))) 
   			{
   				whereclause += " AND (lookup LIKE " + DatabaseUtils.sqlEscapeString("%," + p3 + "%") + " OR primitives LIKE " + DatabaseUtils.sqlEscapeString("%" + p3 + "%") + ") ";
   			}
    	}
    	else
    	{
    		return null;
    	}
		
		Cursor mCursor = db.query(DATABASE_TABLE_KANJIS, new String[] {
                "level", "image", "meaning", "primitives",
                "onyomi", "kunyomi", "reading", "lookup",
                "grade", "strokes", "attempts", "errors", "_id"
			},
			" type = 'kanji'" + whereclause, null,
			null, null, null);		
		if (mCursor != null) 
		{
			if (!mCursor.moveToFirst()) 
			{
				mCursor.close();
				return null;
			}

			do
			{
				Kanji k = new Kanji();

				k.setLevel(mCursor.getString(0));
				k.setImage(mCursor.getString(1));
				k.setMeaning(mCursor.getString(2));
				k.setPrimitives(mCursor.getString(3));
				k.setOnyomi(mCursor.getString(4));
				k.setKunyomi(mCursor.getString(5));
				k.setReading(mCursor.getString(6));
				k.setLookup(mCursor.getString(7));
				k.setGrade(mCursor.getString(8));
				k.setStrokes(mCursor.getString(9));
				k.setAttempts(mCursor.getString(10));
				k.setErrors(mCursor.getString(11));
				k.setId(mCursor.getString(12));

				alk.add(k);
			}
			while (mCursor.moveToNext());

			mCursor.close();
		}
		else
		{
			return null;
		}

    	return alk;
    }
    
    public Kanji getKanjiObjectByKanjiChar(char d)
    {
    	ArrayList<Kanji> alk = new ArrayList<Kanji>();
    	
    	String whereclause = new String();
    	
		// With no wildcard, LIKE compares image against just this one character, and only the
		// first matching row is returned.
		whereclause = " AND (image LIKE '" + d + "' ) ";
		
		Cursor mCursor = db.query(DATABASE_TABLE_KANJIS, new String[] {
                "level", "image", "meaning", "primitives",
                "onyomi", "kunyomi", "reading", "lookup",
                "grade", "strokes", "attempts", "errors", "_id"
			},
			" type = 'kanji'" + whereclause, null,
			null, null, null);		
		if (mCursor != null) 
		{
			if (!mCursor.moveToFirst()) 
			{
				mCursor.close();
				return null;
			}
			else
			{
				Kanji k = new Kanji();

				k.setLevel(mCursor.getString(0));
				k.setImage(mCursor.getString(1));
				k.setMeaning(mCursor.getString(2));
				k.setPrimitives(mCursor.getString(3));
				k.setOnyomi(mCursor.getString(4));
				k.setKunyomi(mCursor.getString(5));
				k.setReading(mCursor.getString(6));
				k.setLookup(mCursor.getString(7));
				k.setGrade(mCursor.getString(8));
				k.setStrokes(mCursor.getString(9));
				k.setAttempts(mCursor.getString(10));
				k.setErrors(mCursor.getString(11));
				k.setId(mCursor.getString(12));

				mCursor.close();
				
				return k;
			}
		}

    	return null;
    }

    /*------------------------*/
    /* - BREENDICT DICTIONARY*/
    /*-----------------------*/
    public ArrayList<Kanji> getBreendictByKanaMeaning(String ka, String me)
    {
    	ArrayList<Kanji> alk = new ArrayList<Kanji>();
    	
    	String whereclause = new String();
    	
    	if (ka != null) 
    	{
    		whereclause = " AND image like " + DatabaseUtils.sqlEscapeString("%" + ka + "%");    		
    	}
    	if (me != null) 
    	{
    		whereclause += " AND (meaning like " + DatabaseUtils.sqlEscapeString("%" + me + "%") + " OR image like " + DatabaseUtils.sqlEscapeString("%" + me + "%") + ") ";
    	}
		
		Cursor mCursor = db.query(DATABASE_TABLE_KANJIS, new String[] {
                "image", "meaning", "_id"
			},
			" type = 'breendict' " + whereclause, null,
			null, null, null);		
		if (mCursor != null) 
		{
			if (!mCursor.moveToFirst()) 
			{
				mCursor.close();
				return null;
			}

			do
			{
				Kanji k = new Kanji();

				k.setImage(mCursor.getString(0));
				k.setMeaning(mCursor.getString(1));
				k.setId(mCursor.getString(2));

				alk.add(k);
			}
			while (mCursor.moveToNext());

			mCursor.close();
		}
		else
		{
			return null;
		}

    	return alk;
    }
        
    /**
     * Increments attempts, and errors too when requested, for one row; these counters drive
     * getBestWorstKanjis. Always returns 0.
     */
    public int updateKanjiAttempts(int id, boolean errors_too)
    {
    	String s = new String();

    	s = "attempts = attempts + 1";
    	
    	if (errors_too)
    		s += ", errors = errors + 1";
    	
    	db.execSQL("UPDATE kanjis SET " + s + " WHERE _id = " + id);
    	
    	return 0;
    }
    
    /**
     * Adding the column fails if it already exists; the error is logged and ignored, so the step
     * can run again. It then deletes all 'dictionary' rows and returns that delete count, or -1.
     */
    public int updateKanjiTableToV3()
    {
    	try
    	{
    		db.execSQL("ALTER TABLE kanjis ADD COLUMN reading string");
    	}
    	catch(SQLException e)
    	{
    		Log.e(TAG, "Error adding column -reading- " + e.getMessage());
    	}

    	return deleteKanjiType("dictionary");
    }
    
    /**
     * The column and the index are each tried separately so one failure does not skip the other.
     * Afterwards all 'kanji' rows are deleted, and they have to be inserted again.
     */
    public int updateKanjiTableToV4()
    {
    	try
    	{
    		db.execSQL("ALTER TABLE kanjis ADD COLUMN lookup string");
    	}
    	catch(SQLException e)
    	{
    		Log.e(TAG, "Error adding column -lookup- " + e.getMessage());
    	}

    	try
    	{
    		// Indexes the type column that nearly every query here filters on.
    		db.execSQL("CREATE INDEX type_idx ON kanjis(type);");
    	}
    	catch(SQLException e)
    	{
    		Log.e(TAG, "Error adding column -lookup- " + e.getMessage());
    	}

    	return deleteKanjiType("kanji");
    }
        
    public int deleteKanjiType(String type)
    {
    	int res = -1;
    			
    	try
    	{
    		res = db.delete(DATABASE_TABLE_KANJIS, " type = '" + type + "'", null);
    	}
    	catch(SQLException e)
    	{
    		Log.e(TAG, "Error in deleting results - type = " + type + " " + e.getMessage());    		
    	}
    	return res;    	
    }
    
    public int pragmaSpeedup()
    {
    	try
    	{
    		Cursor c = db.rawQuery("PRAGMA journal_mode = MEMORY", null);
    		c.moveToFirst();
    		c.close();
    		c = db.rawQuery("PRAGMA synchronous = OFF", null);
    		c.moveToFirst();
    		c.close();
    	}
    	catch(SQLException e)
    	{
    		Log.e(TAG, "Error in setting pragma " + e.getMessage());
    		return -1;
    	}
    	
    	return 0;
    }
    
    public ArrayList<Kanji> getBestWorstKanjis(boolean best)
    {
    	ArrayList<Kanji> alk = new ArrayList<Kanji>();
		
    	// The cast to real avoids integer division: 4 attempts with 1 error give 0.75 rather than
    	// 0. Only rows with attempts > 0 are selected, so the divisor is never zero.
    	String order_by = "CAST((CAST((attempts - errors) as real) / attempts) as real)";

    	if (best == false)
    		order_by += " asc";
    	else
    		order_by += " desc";
    	
    	// Ties on the ratio are broken by attempts in the same direction. The query returns at
    	// most 20 rows.
    	order_by += ", attempts";
    	
    	if (best == false)
    		order_by += " asc";
    	else
    		order_by += " desc";
    	
		Cursor mCursor = db.query(DATABASE_TABLE_KANJIS, new String[] {
                "level", "image", "meaning", "primitives",
                "onyomi", "kunyomi", "reading", "lookup",
                "grade", "strokes", "attempts", "errors", "_id"
			},
			"attempts > 0", null,
			null, null, order_by, "20");		
		if (mCursor != null) 
		{
			if (!mCursor.moveToFirst()) 
			{
				mCursor.close();
				return null;
			}

			do
			{
				Kanji k = new Kanji();
				String[] s;

				// Only the text before the first "-" is kept as the image: "abc-2" becomes "abc".
				s = mCursor.getString(1).split("-");
				
				k.setLevel(mCursor.getString(0));
				k.setImage(s[0]);
				k.setMeaning(mCursor.getString(2));
				k.setPrimitives(mCursor.getString(3));
				k.setOnyomi(mCursor.getString(4));
				k.setKunyomi(mCursor.getString(5));
				k.setReading(mCursor.getString(6));
				k.setLookup(mCursor.getString(7));
				k.setGrade(mCursor.getString(8));
				k.setStrokes(mCursor.getString(9));
				k.setAttempts(mCursor.getString(10));
				k.setErrors(mCursor.getString(11));
				k.setId(mCursor.getString(12));
				
				alk.add(k);
			}
			while (mCursor.moveToNext());

			mCursor.close();
		}
		else
		{
			return null;
		}

    	return alk;
    }
    
}
