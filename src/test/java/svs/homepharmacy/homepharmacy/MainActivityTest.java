package svs.homepharmacy.homepharmacy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static final long DAY = 24L * 60 * 60 * 1000;

	@Before
	public void resetStatics() {
		MainActivity.cursor = null;
	}

	/** Adds a row through the app's own helper, which copies db1 from the assets on first use. */
	static void addItem(String name, long date, String amount, String form, String unit) {
		new ExternalDbOpenHelper(RuntimeEnvironment.getApplication(), MainActivity.DB_NAME)
				.addRec(name, date, amount, 1, form, unit);
	}

	/** The texts of a list row: name, form, date, amount with unit. */
	static String row(ListView list, int position) {
		View v = list.getChildAt(position);
		return ((TextView) v.findViewById(R.id.tvText)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.tvForm)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.tvDateEnd)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.tvCurrentState)).getText();
	}

	static ListView list(MainActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) activity.findViewById(R.id.lvData);
	}

	@Test
	public void launchListsEveryItemBound() throws Exception {
		long date = EditItem.format.parse("03/02/2027").getTime();
		addItem("Paracetamol", date, "20", "tablets", "pcs");
		addItem("Aspirin", date + DAY, "10", "syrup", "ml");

		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		ListView list = list(activity);
		assertEquals(2, list.getChildCount());
		assertEquals("Aspirin|syrup|04/02/2027|10ml", row(list, 0));
		assertEquals("Paracetamol|tablets|03/02/2027|20pcs", row(list, 1));
	}
}
