/*
 * Opens a prebuilt SQLite database that ships in the app's assets, and provides the queries and
 * writes used on its two tables: a drugs reference table and the user's item table. The
 * constructor records the database folder and file name in static fields, then calls openDataBase.
 * That method copies the asset file into place when no database opens at that path, and stores a
 * read-write connection in the static database field, which every query and static helper here
 * uses. onCreate does nothing; onUpgrade rebuilds the item table with a numeric date column, and
 * item dates are stored as epoch milliseconds in date.
 */
package svs.homepharmacy.homepharmacy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ExternalDbOpenHelper extends SQLiteOpenHelper {


	/**
	 * Static, so the values from the most recently constructed helper apply to every instance and
	 * to the static helpers.
	 */
	public static String DB_PATH;
	public static String DB_NAME;

	public static final String TABLE_DRUGS = "list_drugs";
	public static final String DRUGS_ID = "_id";
	public static final String DRUGS_BARCODE = "barcode";
	public static final String DRUGS_NAME = "name";
	public static final String DRUGS_MNAME = "mname";
	public static final String DRUGS_COUNTRY = "country";
	public static final String DRUGS_GROUP = "group";
	public static final String DRUGS_FORM = "form";

	public static final String TABLE_ITEM = "item";
	public static final String ITEM_ID = "_id";
	public static final String ITEM_NAME = "name";
	public static final String ITEM_IMG = "img";
	public static final String ITEM_DATE_END = "date_end";
	public static final String ITEM_DATE = "date";
	public static final String ITEM_FORM_VOL = "form_vol";
	public static final String ITEM_FORM = "form";
	public static final String ITEM_CURRENT_STATE = "current_state";

	static final String LOG_TAG = "myLogs";
	public final Context context;

	/**
	 * Shared connection set by openDataBase; the static helpers use it, so a helper must have been
	 * constructed before they are called.
	 */
	public static SQLiteDatabase database;
	private String[] list_cols = { ITEM_DATE_END };

	/**
	 * Ends with "where i._id=", so the caller must append a numeric id, as getDataForId does.
	 */
	public static final String selectItemForId = "select i." + ITEM_ID
			+ " as _id, i." + ITEM_NAME + " as name, i." + ITEM_FORM
			+ " as form, i." + ITEM_DATE_END + " as date_end" + ", i."
			+ ITEM_CURRENT_STATE + " as current_state, i." + ITEM_IMG
			+ " as img" + ",i." + ITEM_FORM_VOL + " as form_vol" + ", i."
			+ ITEM_DATE + " as date" + "   from " + TABLE_ITEM + " as i"
			+ " where i." + ITEM_ID + "=";

	/**
	 * String.format fills the two %s with the column and the group-by column; count(*) aliased as
	 * _id is the size of each group, so _id values can repeat.
	 */
	public static final String selectColumnDrugs = " select count(*) as _id"
			+ ", %s" + " from " + TABLE_DRUGS + " group by %s";
	public static final String 	selectAllItem = "select i." + ITEM_ID
			+ " as _id, i." + ITEM_NAME + " as name, i." + ITEM_FORM
			+ " as form, i." + ITEM_DATE_END + " as date_end" + ", i."
			+ ITEM_CURRENT_STATE + " as current_state, i." + ITEM_IMG
			+ " as img" + "  from " + TABLE_ITEM + " as i"  ;
			
	
	public static final String selectTest = "select name from list_drugs where _id=123";

	public ExternalDbOpenHelper(Context context, String databasename) {
		super(context, databasename, null, 1);
		this.context = context;

		// the folder where SQLiteOpenHelper keeps the database, e.g. /data/data/<package>/databases/
		ExternalDbOpenHelper.DB_PATH = context.getDatabasePath(databasename).getParent() + "/";
		ExternalDbOpenHelper.DB_NAME = databasename;
		openDataBase();
	}

	public SQLiteDatabase getDb() {
		return database;
	}

	/**
	 * getWritableDatabase makes the helper create its database file, and the databases folder with
	 * it, before the asset copy overwrites that file; a failed copy throws Error, which catch
	 * blocks for Exception do not catch.
	 */
	public void createDataBase() {
		boolean mDataBaseExist = checkDataBase();
		if (!mDataBaseExist) {
			this.getWritableDatabase();
			try {
				this.copyDataBase();
				Log.d(LOG_TAG, "copyDataBase enD");
				Log.d(LOG_TAG, "TheBackupAgent enD");

			} catch (IOException mIOException) {
				Log.e(this.getClass().toString(), "Copying error");
				throw new Error("Error copying database!");
			}
		} else {
			Log.i(this.getClass().toString(), "Database already exists");
		}
	}

	/**
	 * Tests for a usable database by opening it read-only: an SQLException, such as a missing
	 * file, gives false, and a handle that did open is closed at once.
	 */
	private boolean checkDataBase() {
		SQLiteDatabase checkDb = null;
		try {
			Log.d(LOG_TAG, " Start checkDataBase");
			String path = DB_PATH + DB_NAME;
			Log.d(LOG_TAG, " Start checkDataBase path=" + path);
			checkDb = SQLiteDatabase.openDatabase(path, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLException mSQLException) {
			Log.e(this.getClass().toString(), "Error while checking db");

			Log.d(LOG_TAG, " Start checkDataBase gopa=");
		}
		if (checkDb != null) {

			checkDb.close();

		}
		return checkDb != null ? true : false;
	}

	/**
	 * Copies the asset in 1 KB chunks until read returns 0 or less, which it does at end of stream
	 * (-1).
	 */
	private void copyDataBase() throws IOException {
		InputStream mInput = context.getAssets().open(DB_NAME);
		String outFileName = DB_PATH + DB_NAME;
		OutputStream mOutput = new FileOutputStream(outFileName);
		byte[] mBuffer = new byte[1024];
		int mLength;
		while ((mLength = mInput.read(mBuffer)) > 0) {
			mOutput.write(mBuffer, 0, mLength);
		}
		mOutput.close();
		mInput.close();
	}

	/**
	 * Runs the existence check on every call, so the copy happens only when the file is missing;
	 * the returned handle is also stored in the static database field.
	 */
	public SQLiteDatabase openDataBase() throws SQLException {
		String mPath = DB_PATH + DB_NAME;

		Log.d(LOG_TAG, " Start createDataBase");
		createDataBase();
		database = SQLiteDatabase.openDatabase(mPath, null,
				SQLiteDatabase.OPEN_READWRITE);

		return database;
	}

	@Override
	public synchronized void close() {
		if (database != null)
			database.close();
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	/**
	 * Works inside one transaction: it drops any leftover item1 (ignoring the error when it is
	 * absent), creates item1 with a long date column, and copies every row ordered by date_end.
	 * Each date_end text in dd/MM/yyyy becomes milliseconds in date, with the current time when it
	 * does not parse; current_state and form_vol are set to 1. It then drops item and renames
	 * item1 to item. Any exception is logged and the transaction ends without success, so every
	 * change is rolled back.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Date date1 = new Date();
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		Log.d(LOG_TAG, " --- onUpgrade database from " + oldVersion + " to "
				+ newVersion + " version --- ");
		// The check reads the version of the static connection, not db, and compares it with
		// MainActivity.DB_VERSION.
		if (database.needUpgrade(MainActivity.DB_VERSION)) {

			ContentValues cv = new ContentValues();

			db.beginTransaction();
			try {
				try {

					db.execSQL(" drop TABLE " + TABLE_ITEM + "1");
				} catch (Exception e) {
					Log.d(LOG_TAG, TABLE_ITEM + "1 not found");
				}
				try {

					// copy the items into a new table with a numeric date column, then swap it in
					db.execSQL(" CREATE TABLE " + TABLE_ITEM
							+ "1 (_id INTEGER primary key autoincrement, "
							+ "name TEXT, " + "date_end TEXT, "
							+ "current_state INTEGER, " + "img BLOB, "
							+ "form TEXT, "
							+ "form_vol TEXT, "
							+ " date long)");

					Cursor c = getAllData(list_cols[0]);

					if (c != null) {
						if (c.moveToFirst()) {

							do {
								 long date_l;
								try {
									date_l = format.parse(
											c.getString(c
													.getColumnIndex(ExternalDbOpenHelper.ITEM_DATE_END)))
											.getTime();
								} catch (Exception e) {
									Calendar cc = Calendar.getInstance();
									cc.setTime(date1);
									date_l = cc.getTime().getTime();
								}

								cv.clear();
								cv.put(ExternalDbOpenHelper.ITEM_NAME,
										c.getString(c
												.getColumnIndex(ExternalDbOpenHelper.ITEM_NAME)));
								cv.put(ExternalDbOpenHelper.ITEM_DATE_END,
										c.getString(c
												.getColumnIndex(ExternalDbOpenHelper.ITEM_DATE_END)));
								cv.put(ExternalDbOpenHelper.ITEM_CURRENT_STATE,
										1);
								cv.put(ExternalDbOpenHelper.ITEM_IMG,
										c.getInt(c
												.getColumnIndex(ExternalDbOpenHelper.ITEM_IMG)));
								cv.put(ExternalDbOpenHelper.ITEM_FORM,
										c.getString(c
												.getColumnIndex(ExternalDbOpenHelper.ITEM_FORM)));
								cv.put(ExternalDbOpenHelper.ITEM_FORM_VOL, 1);
								cv.put(ExternalDbOpenHelper.ITEM_DATE, date_l);
								db.insert(ExternalDbOpenHelper.TABLE_ITEM + "1", null, cv);
							} while (c.moveToNext());

						}
						db.execSQL("drop table " + ExternalDbOpenHelper.TABLE_ITEM + ";");
						db.execSQL("alter table  "+ ExternalDbOpenHelper.TABLE_ITEM + "1 rename to "+ ExternalDbOpenHelper.TABLE_ITEM + " ;");
						db.setVersion(MainActivity.DB_VERSION);
						db.setTransactionSuccessful();

					}
				} catch (Exception e) {
					Log.d(LOG_TAG, e.getMessage().toString());

				}
			} finally {
				db.endTransaction();
			}

		} else if (oldVersion == 2 && newVersion == 3) {

			Log.d(LOG_TAG, "old=2 new=3");

		}

	}

	/**
	 * Logs the row count, then one line per row as name = value pairs; an empty cursor logs
	 * nothing, and the cursor is left past its last row.
	 */
	static void logCursor(Cursor c, String title) {
		if (c != null) {
			if (c.moveToFirst()) {
				Log.d(LOG_TAG,
						title + ". " + c.getCount() + " rows");
				StringBuilder sb = new StringBuilder();
				do {
					sb.setLength(0);
					for (String cn : c.getColumnNames()) {
						sb.append(cn + " = "
								+ c.getString(c.getColumnIndex(cn)) + "; ");
					}
					Log.d(LOG_TAG, sb.toString());
				} while (c.moveToNext());
			}
		} else
			Log.d(LOG_TAG, title + ". Cursor is null");
	}

	/**
	 * Prefix search: "%" is appended to the bound argument, and rows are sorted by name.
	 */
	public static Cursor getItemLike(String sear) {

		String selectItemLike = "select i." + ITEM_ID
				+ " as _id, i." + ITEM_NAME + " as name, i." + ITEM_FORM
				+ " as form, i." + ITEM_DATE_END + " as date_end" + ", i."
				+ ITEM_CURRENT_STATE + " as current_state, i." + ITEM_IMG
				+ " as img" + ", i." + ITEM_FORM_VOL + " as form_vol, i." + ITEM_DATE + " as date"
				+ "  from " + TABLE_ITEM + " as i"
				+ " where i." + ITEM_NAME + " like ?"
				+ " order by " + ITEM_NAME;

		return database.rawQuery(selectItemLike, new String[] { sear + "%" });
	}

	public Cursor getAllTest() {
		database.rawQuery(selectTest, null);

		return database.rawQuery(selectTest, null);

	}

	/**
	 * Every column of the item table, ordered by the given column; a null orderBy gives no
	 * ordering.
	 */
	public Cursor getAllData(String orderBy) {
		return database.query(TABLE_ITEM, null, null, null, null, null, orderBy);
	}

	/**
	 * With column and groupBy both "name" the query becomes " select count(*) as _id, name from
	 * list_drugs group by name".
	 */
	public static Cursor getColumnDrugsForAdapter(String column,
			String groupBy) {
		return database.rawQuery(
				String.format(selectColumnDrugs, column, groupBy), null);
	}

	/**
	 * The date goes into the date column as milliseconds; date_end is left unset.
	 */
	public void addRec(String name, long date, String current_state,

	int img, String form, String form_vol) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_NAME, name);
		cv.put(ITEM_CURRENT_STATE, current_state);
		cv.put(ITEM_IMG, img);
		cv.put(ITEM_FORM, form);
		cv.put(ITEM_FORM_VOL, form_vol);
		cv.put(ITEM_DATE, date);
		database.insert(TABLE_ITEM, null, cv);
	}

	/**
	 * Updates only the row whose _id equals id; the int is written straight into the where clause.
	 */
	public void editRec(int id,

	String name, long date, String current_state,

	int img, String form, String form_vol) {

		ContentValues cv = new ContentValues();
		cv.put(ITEM_NAME, name);
		cv.put(ITEM_CURRENT_STATE, current_state);
		cv.put(ITEM_IMG, img);
		cv.put(ITEM_FORM, form);
		cv.put(ITEM_FORM_VOL, form_vol);
		cv.put(ITEM_DATE, date);

		database.update(TABLE_ITEM, cv, ITEM_ID + " =" + id, null);

	}

	/**
	 * Any table name other than the two known ones deletes nothing.
	 */
	public void delRec(String tableName, long id) {
		if (TABLE_ITEM.equals(tableName)) {
			database.delete(TABLE_ITEM, ITEM_ID + " = " + id, null);
		} else if (TABLE_DRUGS.equals(tableName)) {
			database.delete(TABLE_DRUGS, DRUGS_ID + " = " + id, null);
		}
	}

	

public Cursor getDataForId(int id) {
	
	// This cursor is closed right away; only the second one is returned, and the caller owns it
	// and must close it.
	database.rawQuery(ExternalDbOpenHelper.selectItemForId+id, null ).close();
	return database.rawQuery(selectItemForId+String.valueOf(id), null );}
}
