/*
 * Lets the user add a new stored item or edit an existing one, and writes the result back through
 * ExternalDbOpenHelper. onCreate reads the item id from the launching intent, fills the name
 * auto-complete from the drugs table and the two spinners from string-array resources, and, when
 * the id is non-zero, copies the stored row into the views. Tapping the date field opens a date
 * picker whose callback writes dd/MM/yyyy text. The barcode button starts a scan whose result
 * arrives in onActivityResult and looks up a drug name. The save button turns the date text into
 * epoch milliseconds, updates or inserts the row, and finishes; several views and the date format
 * are static, so other classes reach them through the class.
 */
package svs.homepharmacy.homepharmacy;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EditItem extends Activity {

	/**
	 * Static view references, reassigned on every onCreate, so they always point at the views of
	 * the most recently created screen.
	 */
	public static EditText itemCurrentState, itemDateEnd;
	public static EditText itemBarcode;

	/**
	 * Used both to show stored dates and to parse the date text on save; ItemCursorAdapter formats
	 * list dates with it too, so all screens show dates the same way.
	 */
	public static SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
	public static Spinner itemFormUse, itemFormUseVol;

	public static AutoCompleteTextView itemName;

	ExternalDbOpenHelper dbOpenHelper;
	Cursor curent_item, cursor, cursor_name, cursor_form;
	SimpleCursorAdapter scAdapter;

	/**
	 * Id handed to showDialog so that onCreateDialog knows to build the date picker.
	 */
	int DIALOG_DATE = 2;
	/**
	 * Start values for the date picker, with myMonth counted 1..12; onCreate may replace them with
	 * today, and every picked date is stored back here.
	 */
	int myYear = 2015;
	int myMonth = 2;
	int myDay = 3;
	/**
	 * Row id taken from the intent: 0 means a new item is being created, any other value is the
	 * row to load and update.
	 */
	int id;
	protected String mSelection;
	protected int mPos;
	String[] columns = null;
	String selection = null;

	public static String strCatName;
	String currentdate;
	Date date = new Date();
	public static String[] from_form;
	public static int[] to_form;
	long date_l;

	private SQLiteDatabase database;

	// writes the picked date into itemDateEnd as dd/MM/yyyy
	DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
			myYear = year;
			// The picker counts months from 0, so 1 is added here and subtracted again in
			// onCreateDialog.
			myMonth = monthOfYear + 1;
			myDay = dayOfMonth;
			String mD = Integer.toString(myDay);
			String mM = Integer.toString(myMonth);
			// The leading zeros keep the text in the same shape format parses on save, e.g. day 3,
			// monthOfYear 2, year 2015 gives "03/03/2015".
			if (myDay <= 9)
				mD = "0" + myDay;
			if (myMonth <= 9)
				mM = "0" + myMonth;
			itemDateEnd.setText(mD + "/" + mM + "/" + myYear);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Built before super.onCreate; its constructor already opens the database, copying it from
		// the assets first if it is not there yet.
		dbOpenHelper = new ExternalDbOpenHelper(this, MainActivity.DB_NAME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edititem);
		// The Calendar round trip gives back the same instant, so date stays the moment the screen
		// was created; save falls back to this value.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		date = c.getTime();

		currentdate = format.format(date);

		getIntent().getExtras();
		// update
		id = Integer.parseInt(getIntent().getStringExtra(MainActivity.tvId_name));

		// create data base if no
		database = dbOpenHelper.openDataBase();

		itemBarcode = findViewById(R.id.itemBarcode);
		itemCurrentState = findViewById(R.id.itemCurentState);
		itemDateEnd = findViewById(R.id.itemDateEnd);

		// With an empty date field the picker starts at today, read from currentdate by fixed
		// positions in dd/MM/yyyy: characters 0-1 are the day, 3-4 the month, 6 on the year; e.g.
		// "03/03/2015" gives day 3, month 3, year 2015.
		if (itemDateEnd.getText().toString().isEmpty()) {

			myYear = Integer.parseInt(currentdate.substring(6));
			myMonth = Integer.parseInt(currentdate.substring(3, 5));
			myDay = Integer.parseInt(currentdate.substring(0, 2));

		}
		// Distinct drug names with count(*) aliased as _id, because the cursor adapter needs an
		// _id column.
		cursor_name = ExternalDbOpenHelper.getColumnDrugsForAdapter(
				ExternalDbOpenHelper.DRUGS_NAME, ExternalDbOpenHelper.DRUGS_NAME);
		// This cursor stays open for the life of the screen and is closed in onDestroy.
		curent_item = dbOpenHelper.getDataForId(id);

		itemName = findViewById(R.id.itemName);

		String[] from = new String[] { ExternalDbOpenHelper.DRUGS_NAME };
		int[] to = new int[] { android.R.id.text1 };

		// This cursor only feeds the first suggestions; once the user types, the filter provider
		// returns a new cursor for each constraint.
		scAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_dropdown_item_1line, cursor_name, from,
				to);
		{

			// Column 1 of the name query is the plain drug name (column 0 is _id), so picking a
			// suggestion puts the name into the field; with a null converter the adapter uses this
			// column.
			int desiredColumn = 1;
			scAdapter.setCursorToStringConverter(null);
			scAdapter.setStringConversionColumn(desiredColumn);
			scAdapter.setFilterQueryProvider(new myFilterQueryProviderName());
			itemName.setAdapter(scAdapter);

		}

		from_form = new String[] { ExternalDbOpenHelper.DRUGS_FORM };
		to_form = new int[] { android.R.id.text1 };

		// Both spinners list fixed strings from resources, so a stored value can only be shown by
		// finding its text in the adapter.
		ArrayAdapter<CharSequence> scAdapter_form = ArrayAdapter
				.createFromResource(EditItem.this, R.array.form_array,
						android.R.layout.simple_list_item_1);

		itemFormUse = findViewById(R.id.itemFormUse);
		itemFormUse.setAdapter(scAdapter_form);
		scAdapter_form
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		itemFormUse.setOnItemSelectedListener(new myFormOnItemSelectedListener());

		ArrayAdapter<CharSequence> scAdapter_form_vol = ArrayAdapter
				.createFromResource(EditItem.this, R.array.form_array_vol,
						android.R.layout.simple_list_item_1);

		itemFormUseVol = findViewById(R.id.itemFormUseVol);
		itemFormUseVol.setAdapter(scAdapter_form_vol);
		scAdapter_form_vol
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		itemFormUseVol
				.setOnItemSelectedListener(new myFormVolOnItemSelectedListener());

		// Returning true consumes every touch, so the field's own touch handling never runs; only
		// a touch-down opens the date dialog.
		itemDateEnd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					showDialog(DIALOG_DATE);
					break;

				}
				return true;

			}
		});
		// for update

		if (id != 0) {
			// Existing item: copy name, form, volume unit, current state and date from its row
			// into the views.
			cursor = dbOpenHelper.getDataForId(id);

			if (cursor.moveToFirst()) {
				itemName.setText(cursor.getString(cursor
						.getColumnIndex(ExternalDbOpenHelper.ITEM_NAME)));

				// The stored form text is searched for in the array adapter to find which spinner
				// entry to select.
				int spinnerPosition = scAdapter_form.getPosition(cursor
						.getString(cursor
								.getColumnIndex(ExternalDbOpenHelper.ITEM_FORM)));

				itemFormUse.setSelection(spinnerPosition);
				int spinnerPositionVol = scAdapter_form_vol
						.getPosition(cursor
								.getString(cursor
										.getColumnIndex(ExternalDbOpenHelper.ITEM_FORM_VOL)));

				itemFormUseVol.setSelection(spinnerPositionVol);
				itemCurrentState
						.setText(cursor.getString(cursor
								.getColumnIndex(ExternalDbOpenHelper.ITEM_CURRENT_STATE)));
				// The date column holds epoch milliseconds, shown here as dd/MM/yyyy.
				Date date = new Date(
						cursor.getLong(cursor
								.getColumnIndex(ExternalDbOpenHelper.ITEM_DATE)));
				itemDateEnd.setText(format.format(date));

			}
			cursor.close();
		}
		// //////// end update
	}

	/**
	 * Reached through showDialog; the activity keeps the dialog it builds and reuses it on later
	 * showDialog calls, so these start values apply when it is first created.
	 */
	protected Dialog onCreateDialog(int id) {

		if (id == DIALOG_DATE) {
			return new DatePickerDialog(this, myCallBack, myYear, myMonth - 1, myDay);
		}

		return super.onCreateDialog(id);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// respond to scan result
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(
				requestCode, resultCode, intent);
		// parseActivityResult returns null when the result is not from a scan, and then nothing
		// changes.
		if (scanningResult != null) {
			// we have a result

			String scanContent = scanningResult.getContents();
			selection = ExternalDbOpenHelper.DRUGS_BARCODE + "=" + scanContent;
			itemBarcode.setText(scanContent);

			columns = new String[] { ExternalDbOpenHelper.DRUGS_NAME };
			// The scanned text is passed as a bound argument; grouping by name yields one row per
			// distinct drug name.
			Cursor c = database.rawQuery(" select "
					+ ExternalDbOpenHelper.DRUGS_ID + ","
					+ ExternalDbOpenHelper.DRUGS_NAME + " from "
					+ ExternalDbOpenHelper.TABLE_DRUGS + " where "
					+ ExternalDbOpenHelper.DRUGS_BARCODE + " = ?"
					+ " group by " + ExternalDbOpenHelper.DRUGS_NAME
					+ "", new String[] { String.valueOf(scanContent) });

			if (c != null) {
				if (c.moveToFirst()) {
					// Each row overwrites the field, so the last name wins; the false flag sets
					// the text without filtering, so no suggestion list opens.
					do {
						itemName.setText(
								c.getString(c
										.getColumnIndex(ExternalDbOpenHelper.DRUGS_NAME)),
								false);
					} while (c.moveToNext());

				} else {
					// no drug found for the scanned barcode, so alert the user
					Toast toast = Toast.makeText(getApplicationContext(),
							"No scan data received!", Toast.LENGTH_SHORT);
					toast.show();
				}
				c.close();
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		curent_item.close();

	}

	/**
	 * Dispatches on the clicked view's id: the barcode button starts a scan, the save button
	 * writes the record.
	 */
	public void onButtonClick(View view) throws ParseException {
		if (view.getId() == R.id.barcode_save) {

			IntentIntegrator scanIntegrator = new IntentIntegrator(this);
			scanIntegrator.initiateScan();
		} else if (view.getId() == R.id.save) {
			try {
				// Text that does not parse as dd/MM/yyyy makes the date fall back to the moment
				// the screen was created.
				date_l = format.parse(itemDateEnd.getText().toString())
						.getTime();
			} catch (ParseException e) {

				Calendar c = Calendar.getInstance();
				c.setTime(date);
				date_l = c.getTime().getTime();

			}
			// A non-zero id updates that row, zero inserts a new one; the image value is always 1
			// and the spinners give their selected text.
			if (id != 0) {

				dbOpenHelper.editRec(
						id,
						itemName.getText().toString(),
						date_l,
						itemCurrentState.getText().toString(),
						1,
						// img
						itemFormUse.getSelectedItem().toString(),
						itemFormUseVol.getSelectedItem().toString());
			} else {

				if (itemFormUse == null) {
					dbOpenHelper.addRec(itemName.getText().toString(), date_l,
							itemCurrentState.getText().toString(), 1, // image
							itemFormUse.getSelectedItem().toString(), itemFormUseVol.getSelectedItem().toString());
				} else {

					dbOpenHelper.addRec(itemName.getText().toString(), date_l,
							itemCurrentState.getText().toString(), 1, // image
							itemFormUse.getSelectedItem().toString(), itemFormUseVol.getSelectedItem().toString());
				}
			}

			// Ends the screen once the write has been made.
			finish();
		}
	}

	/**
	 * Ignores the constraint and looks up the form for the exact current text of itemName, one row
	 * per name.
	 */
	public class myFilterQueryProviderForm implements FilterQueryProvider {
		@Override
		public Cursor runQuery(CharSequence constraint) {

			Cursor cursor = database.rawQuery(
					" select " + ExternalDbOpenHelper.DRUGS_ID + ","
							+ ExternalDbOpenHelper.DRUGS_FORM + " from "
							+ ExternalDbOpenHelper.TABLE_DRUGS + " where "
							+ ExternalDbOpenHelper.DRUGS_NAME + " = ?"
							+ " group by " + ExternalDbOpenHelper.DRUGS_NAME
							+ "", new String[] { itemName.getText().toString() });
			return cursor;
		}
	}

	/**
	 * Matches names that start with the typed text; column 1 stays the plain name used for the
	 * text conversion, while the upper() copy sits at index 2.
	 */
	public class myFilterQueryProviderName implements FilterQueryProvider {
		@Override
		public Cursor runQuery(CharSequence constraint) {

			String sql = " select " + ExternalDbOpenHelper.DRUGS_ID + ","
					+ ExternalDbOpenHelper.DRUGS_NAME + ","
					+ "upper(" + ExternalDbOpenHelper.DRUGS_NAME + ")" + " from "
					+ ExternalDbOpenHelper.TABLE_DRUGS + " where "
					+ "upper(" + ExternalDbOpenHelper.DRUGS_NAME + ")" + " like ?"
					+ " group by "
					+ ExternalDbOpenHelper.DRUGS_NAME + "";

			return database.rawQuery(sql, new String[] { constraint + "%" });
		}
	}

	/**
	 * For an existing item, selects again the position just chosen; for a new item it does
	 * nothing.
	 */
	public class myFormOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parentView, View v,
				int position, long id) {
		
			if (EditItem.this.id != 0) {
				itemFormUse.setSelection(position);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
		}
	}

	public class myFormVolOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parentView, View v,
				int position, long id) {
			if (EditItem.this.id != 0) {
				itemFormUseVol.setSelection(position);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
		}
	}

	/**
	 * Shows a short toast and runs a prefix query on the typed name for the drug form.
	 */
	public class AutoOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parentView, View v,
				int position, long id) {

			Toast toast = Toast.makeText(getApplicationContext(),
					"NAutoOnItemSelectedListener", Toast.LENGTH_SHORT);
			toast.show();

			database.rawQuery(" select "
					+ ExternalDbOpenHelper.DRUGS_ID + ","
					+ ExternalDbOpenHelper.DRUGS_FORM + " from "
					+ ExternalDbOpenHelper.TABLE_DRUGS + " where "
					+ ExternalDbOpenHelper.DRUGS_NAME + " like ?"
					+ " group by "
					+ ExternalDbOpenHelper.DRUGS_NAME + "",
					new String[] { itemName.getText().toString() + "%" });

		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {

		}
	}

}
