/*
 * Tests MainActivity's list, sorting, settings, search and context-menu delete against the
 * database that ExternalDbOpenHelper copies from the assets. It also supplies the helpers that
 * EditItemTest and ServiceExperationDateTest share. Dates are parsed with EditItem.format, so they
 * match what the screens print. list() drains the main looper before rows are read, so the adapter
 * has laid them out. next() checks which activity MainActivity started and builds that activity
 * from the same intent.
 */
package svs.homepharmacy.homepharmacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * One day is 86,400,000 ms; the long literal keeps products such as 30 * DAY (2,592,000,000,
	 * beyond int range) from overflowing.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;

	@Before
	public void resetStatics() {
		// MainActivity.cursor is static and would otherwise carry over from the previous test.
		MainActivity.cursor = null;
	}

	/** Adds a row through the app's own helper, which copies db1 from the assets on first use. */
	static void addItem(String name, long date, String amount, String form, String unit) {
		new ExternalDbOpenHelper(RuntimeEnvironment.getApplication(), MainActivity.DB_NAME)
				.addRec(name, date, amount, 1, form, unit);
	}

	static long day(String ddMMyyyy) throws Exception {
		// Uses the editor's own format, so a date parsed here equals the value EditItem saves and
		// the list prints back.
		return EditItem.format.parse(ddMMyyyy).getTime();
	}

	/** The texts of a list row: name, form, date, amount with unit. */
	static String row(ListView list, int position) {
		// getChildAt counts laid-out children, so a position works only while the row is on
		// screen, as it is for the few rows these tests add.
		View v = list.getChildAt(position);
		return ((TextView) v.findViewById(R.id.tvText)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.tvForm)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.tvDateEnd)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.tvCurrentState)).getText();
	}

	static ListView list(MainActivity activity) {
		// Idling lets the adapter lay out its rows before they are counted or read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.findViewById(R.id.lvData);
	}

	/** The activity that MainActivity started last, built as Android would build it. */
	static <T extends android.app.Activity> ActivityController<T> next(MainActivity activity, Class<T> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Fails the test if MainActivity started a different activity.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs the whole start-up lifecycle, so the built activity has already read its
		// intent.
		return Robolectric.buildActivity(type, intent).setup();
	}

	@Test
	public void launchListsEveryItemBound() throws Exception {
		addItem("Paracetamol", day("03/02/2027"), "20", "tablets", "pcs");
		addItem("Aspirin", day("04/02/2027"), "10", "syrup", "ml");

		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		ListView list = list(activity);
		assertEquals(2, list.getChildCount());
		// Aspirin is listed above Paracetamol although it expires a day later, so without
		// item_order the list is not ordered by date.
		assertEquals("Aspirin|syrup|04/02/2027|10ml", row(list, 0));
		assertEquals("Paracetamol|tablets|03/02/2027|20pcs", row(list, 1));
	}

	@Test
	public void sortsByExpiryDateWhenItemOrderIsOn() throws Exception {
		addItem("Aspirin", day("04/02/2027"), "10", "syrup", "ml");
		addItem("Paracetamol", day("03/02/2027"), "20", "tablets", "pcs");
		// commit writes synchronously, so the flag is stored before the activity reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("item_order", true).commit();

		ListView list = list(Robolectric.setupActivity(MainActivity.class));

		// Paracetamol was added second but expires a day earlier, and with item_order on it now
		// comes first.
		assertTrue(row(list, 0).startsWith("Paracetamol|"));
		assertTrue(row(list, 1).startsWith("Aspirin|"));
	}

	@Test
	public void settingsStoresTheTickedBox() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		SettingsActivity settings = next(activity, SettingsActivity.class).get();

		ListView boxes = settings.getListView();
		// The screen has two boxes; clicking position 0 ticks turn_notif and leaves item_order
		// unset.
		assertEquals(2, boxes.getAdapter().getCount());
		shadowOf(boxes).performItemClick(0);

		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("turn_notif", false));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("item_order", false));
	}

	@Test
	public void searchShowsTheItemsWhoseNameStartsWithTheQuery() throws Exception {
		addItem("Aspirin", day("04/02/2027"), "10", "syrup", "ml");
		addItem("Paracetamol", day("03/02/2027"), "20", "tablets", "pcs");
		addItem("Askorutin", day("05/02/2027"), "50", "tablets", "pcs");
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "As");

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, search).setup();
		ListView list = list(controller.get());
		// Only names starting with "As" match, so Paracetamol is left out.
		assertEquals(2, list.getChildCount());
		assertEquals("Askorutin|tablets|05/02/2027|50pcs", row(list, 0));
		assertEquals("Aspirin|syrup|04/02/2027|10ml", row(list, 1));

		// a later search reaches the singleTop activity through onNewIntent
		controller.pause().newIntent(search.putExtra(SearchManager.QUERY, "Par")).resume();
		list = list(controller.get());
		assertEquals(1, list.getChildCount());
		assertEquals("Paracetamol|tablets|03/02/2027|20pcs", row(list, 0));

		shadowOf(list).performItemClick(0);
		next(controller.get(), EditItem.class);
		// itemName is static, so building the editor in next() fills it with the clicked row's
		// name.
		assertEquals("Paracetamol", EditItem.itemName.getText().toString());
	}

	@Test
	public void deleteFromTheContextMenuRemovesTheRow() throws Exception {
		addItem("Aspirin", day("04/02/2027"), "10", "syrup", "ml");
		addItem("Paracetamol", day("03/02/2027"), "20", "tablets", "pcs");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = list(activity);

		// A long click opens the row's context menu as a dialog, and item 0 deletes the row.
		list.getChildAt(0).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(0);

		list = list(activity);
		assertEquals(1, list.getChildCount());
		assertTrue(row(list, 0).startsWith("Paracetamol|"));
		// A count of 1 shows the row is gone from the database, not only from the list.
		assertEquals(1, new ExternalDbOpenHelper(activity, MainActivity.DB_NAME).getAllData("name").getCount());
	}
}
