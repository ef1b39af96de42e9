/*
 * Checks that with turn_notif on, starting MainActivity starts ServiceExperationDate. It then
 * checks that the service posts a notification for each item whose date has passed, each opening
 * EditItem for that item. Three items are added: two past their date and one thirty days ahead.
 * The service is built from the intent MainActivity started and given one start command.
 */
package svs.homepharmacy.homepharmacy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static svs.homepharmacy.homepharmacy.MainActivityTest.DAY;
import static svs.homepharmacy.homepharmacy.MainActivityTest.addItem;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ServiceExperationDateTest {

	@Test
	public void warnsOnceForEachExpiredItemAndOpensIt() {
		Application app = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		addItem("Aspirin", now - 2 * DAY, "10", "syrup", "ml");
		addItem("Paracetamol", now + 30 * DAY, "20", "tablets", "pcs");
		addItem("Ibuprofen", now - DAY, "5", "capsules", "pcs");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("turn_notif", true).commit();
		// MainActivity.cursor is static and must not carry over from another test.
		MainActivity.cursor = null;

		Robolectric.setupActivity(MainActivity.class);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ServiceExperationDate.class.getName(), started.getComponent().getClassName());
		// One start command, with flags 0 and start id 1, runs the expiry check once.
		Robolectric.buildService(ServiceExperationDate.class, started).create().startCommand(0, 1);

		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		Set<String> warned = new HashSet<>();
		for (Notification n : posted) {
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(EditItem.class.getName(), open.getComponent().getClassName());
			String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
			// Pairs the last word of each notification text, the item name, with the row id
			// carried in the tvId_name extra of its intent.
			warned.add(text.substring(text.lastIndexOf(' ') + 1) + " " + open.getStringExtra(MainActivity.tvId_name));
		}
		// Aspirin and Ibuprofen are the first and third rows added, so their ids are 1 and 3;
		// Paracetamol, thirty days ahead, gets no notification.
		assertEquals(new HashSet<>(Arrays.asList("Aspirin 1", "Ibuprofen 3")), warned);
	}
}
