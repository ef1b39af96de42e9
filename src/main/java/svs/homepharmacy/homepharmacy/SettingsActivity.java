package svs.homepharmacy.homepharmacy;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: the check boxes of R.xml.settings, kept in the default shared preferences under
 * the keys "turn_notif" and "item_order" that MainActivity.onResume reads.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
