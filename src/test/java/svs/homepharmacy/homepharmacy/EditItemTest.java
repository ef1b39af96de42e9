/*
 * Drives EditItem through a MainActivity built fresh for each test. Each test opens the editor
 * from the add-record menu item or from a list click, fills its static widget fields and presses
 * save. It then checks the stored row through ExternalDbOpenHelper, or checks the list after
 * MainActivity pauses and resumes. The list, row and day helpers come from MainActivityTest. The
 * scanner tests either register an activity that answers the SCAN action or leave none, to reach
 * the result path or the install prompt.
 */
package svs.homepharmacy.homepharmacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static svs.homepharmacy.homepharmacy.MainActivityTest.addItem;
import static svs.homepharmacy.homepharmacy.MainActivityTest.day;
import static svs.homepharmacy.homepharmacy.MainActivityTest.list;
import static svs.homepharmacy.homepharmacy.MainActivityTest.next;
import static svs.homepharmacy.homepharmacy.MainActivityTest.row;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class EditItemTest {

	ActivityController<MainActivity> main;

	@Before
	public void startApp() {
		// MainActivity.cursor is static, so without this reset a value left by an earlier test
		// would still be set when this activity is built.
		MainActivity.cursor = null;
		main = Robolectric.buildActivity(MainActivity.class).setup();
	}

	EditItem addRecord() {
		// Clicking the menu item makes MainActivity start EditItem; next() reads that started
		// intent and builds the editor from it.
		shadowOf(main.get()).clickMenuItem(R.id.add_record);
		return next(main.get(), EditItem.class).windowFocusChanged(true).get();
	}

	Cursor item(int id) {
		// Each call opens a new helper on the same database file, so it sees rows the activity
		// saved; the tests read only the first row of the result.
		Cursor c = new ExternalDbOpenHelper(main.get(), MainActivity.DB_NAME).getDataForId(id);
		c.moveToFirst();
		return c;
	}

	@Test
	public void addSavesANewRowShownOnReturn() throws Exception {
		EditItem edit = addRecord();
		// Passing false to AutoCompleteTextView.setText skips filtering, so no suggestion popup
		// opens while the name is filled in.
		EditItem.itemName.setText("Nazivin", false);
		// Form position 3 is the one the list later shows as "drops", and unit position 1 is shown
		// as "ml".
		EditItem.itemFormUse.setSelection(3);
		EditItem.itemCurrentState.setText("15");
		EditItem.itemFormUseVol.setSelection(1);
		// A touch down on the date field opens the DatePickerDialog, which the next line takes as
		// the latest dialog.
		EditItem.itemDateEnd.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so (2027, 1, 3) is 3 February 2027, shown as
		// 03/02/2027.
		picker.updateDate(2027, 1, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's click is delivered through the main looper, so it must be idled before the
		// field text is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("03/02/2027", EditItem.itemDateEnd.getText().toString());
		edit.findViewById(R.id.save).performClick();
		// Save finishes the editor, and the row is already written when item(1) reads it.
		assertTrue(edit.isFinishing());

		// Id 1 is the first row added to this test's database.
		Cursor c = item(1);
		assertEquals("Nazivin", c.getString(c.getColumnIndex("name")));
		assertEquals(day("03/02/2027"), c.getLong(c.getColumnIndex("date")));
		// Pausing and resuming makes MainActivity rebind the list, so the saved row appears.
		main.pause().resume();
		assertEquals("Nazivin|drops|03/02/2027|15ml", row(list(main.get()), 0));
	}

	@Test
	public void editFillsTheRowAndSaveUpdatesIt() throws Exception {
		addItem("Aspirin", day("04/02/2027"), "10", "syrup", "ml");
		main.pause().resume();
		// Clicking the first row opens EditItem for that record, with its fields filled from the
		// stored values.
		shadowOf(list(main.get())).performItemClick(0);
		EditItem edit = next(main.get(), EditItem.class).get();

		assertEquals("Aspirin", EditItem.itemName.getText().toString());
		assertEquals("syrup", EditItem.itemFormUse.getSelectedItem());
		assertEquals("ml", EditItem.itemFormUseVol.getSelectedItem());
		assertEquals("10", EditItem.itemCurrentState.getText().toString());
		assertEquals("04/02/2027", EditItem.itemDateEnd.getText().toString());

		EditItem.itemName.setText("Aspirin C", false);
		EditItem.itemCurrentState.setText("8");
		edit.findViewById(R.id.save).performClick();

		main.pause().resume();
		ListView list = list(main.get());
		// Still one row, so save updated the record instead of adding another.
		assertEquals(1, list.getChildCount());
		assertEquals("Aspirin C|syrup|04/02/2027|8ml", row(list, 0));
	}

	@Test
	public void anUnreadableDateIsSavedAsTheTimeTheScreenOpened() {
		long before = System.currentTimeMillis();
		EditItem edit = addRecord();
		long after = System.currentTimeMillis();
		EditItem.itemName.setText("Aspirin", false);
		// This text does not match the dd/MM/yyyy pattern, so parsing fails and the saved date
		// must fall between the two clock readings taken around opening the editor.
		EditItem.itemDateEnd.setText("2027-02-03");
		edit.findViewById(R.id.save).performClick();

		Cursor c = item(1);
		long saved = c.getLong(c.getColumnIndex("date"));
		assertTrue(saved >= before && saved <= after);
	}

	@Test
	public void typingANameSuggestsEachMatchingDrugOnce() {
		EditItem edit = addRecord();
		// Robolectric's window session never tells the window that it is visible, and a drop-down
		// shows only in a visible window.
		ReflectionHelpers.callInstanceMethod(edit.getWindow().getDecorView().getViewRootImpl(),
				"handleAppVisibility", ClassParameter.from(boolean.class, true));
		EditItem.itemName.requestFocus();
		EditItem.itemName.setText("asp");
		// Filtering runs off the main thread, so the loop sleeps and drains the main looper up to
		// 100 times (about 2 seconds) until the drop-down opens.
		for (int i = 0; i < 100 && !EditItem.itemName.isPopupShowing(); i++) {
			SystemClock.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One suggestion for "asp" means the matching name is not repeated in the adapter.
		assertEquals(1, EditItem.itemName.getAdapter().getCount());

		// The popup list is private, so it is read through AutoCompleteTextView's mPopup field.
		ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(EditItem.itemName, "mPopup")).getListView();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(suggestions).performItemClick(0);
		// Picking the suggestion replaces the typed prefix with the full name.
		assertEquals("Aspirin", EditItem.itemName.getText().toString());
	}

	/** Stands in for the barcode scanner app: an activity that answers its SCAN intent. */
	static void installScanner() {
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "CaptureActivity");
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		// Android resolves an implicit intent passed to startActivity or startActivityForResult
		// only to activities whose filter has CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(scanner);
		packages.addIntentFilterForActivity(scanner, filter);
	}

	@Test
	public void scanFillsBarcodeAndDrugNameOrToastsForAnUnknownBarcode() {
		installScanner();
		EditItem edit = addRecord();
		edit.findViewById(R.id.barcode_save).performClick();
		// The barcode button starts the scanner for a result; the result below is delivered
		// against this intent.
		Intent scan = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

		// receiveResult hands the extras to the editor's onActivityResult as if the scanner had
		// returned.
		shadowOf(edit).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4600000000042"));
		assertEquals("4600000000042", EditItem.itemBarcode.getText().toString());
		assertEquals("Paracetamol", EditItem.itemName.getText().toString());
		// No toast is shown, because this code resolves to a drug name.
		assertNull(ShadowToast.getTextOfLatestToast());

		shadowOf(edit).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1234"));
		// A code with no known drug leaves a toast instead.
		assertEquals("No scan data received!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scanWithNoScannerAppOffersToInstallOne() {
		// No scanner activity is registered in this test, so the button shows a dialog offering to
		// install one.
		EditItem edit = addRecord();
		edit.findViewById(R.id.barcode_save).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Install Barcode Scanner?", shadowOf(dialog).getTitle().toString());
	}
}
