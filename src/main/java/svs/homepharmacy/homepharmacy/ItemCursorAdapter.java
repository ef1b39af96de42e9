/*
 * Binds rows of the item table to list rows: newView inflates the item layout and bindView fills
 * in its name, form, date and current state. Dates are stored as epoch milliseconds and shown with
 * EditItem's shared dd/MM/yyyy format, so the list and the edit screen print dates the same way.
 */
package svs.homepharmacy.homepharmacy;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.Date;

public class ItemCursorAdapter extends CursorAdapter {

	private LayoutInflater mInflater;

	public ItemCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void bindView(View bview, Context context, Cursor cursor) {
		// The date column holds epoch milliseconds; a null value reads as 0.
		Date date = new Date(cursor.getLong(cursor
				.getColumnIndex(ExternalDbOpenHelper.ITEM_DATE)));
		String sdate = EditItem.format.format(date);

		// Current state and volume unit are joined with no separator, e.g. "2" and "x" give "2x".
		String sCurrentState = cursor.getString(cursor
				.getColumnIndex(ExternalDbOpenHelper.ITEM_CURRENT_STATE))
				+ cursor.getString(cursor
						.getColumnIndex(ExternalDbOpenHelper.ITEM_FORM_VOL));
		TextView tvCurrentState = bview
				.findViewById(R.id.tvCurrentState);
		tvCurrentState.setText(sCurrentState);

		TextView tvText = bview.findViewById(R.id.tvText);
		TextView tvForm = bview.findViewById(R.id.tvForm);
		TextView tvDateEnd = bview.findViewById(R.id.tvDateEnd);

		tvText.setText(cursor.getString(cursor
				.getColumnIndex(ExternalDbOpenHelper.ITEM_NAME)));

		tvForm.setText(cursor.getString(cursor
				.getColumnIndex(ExternalDbOpenHelper.ITEM_FORM)));
		tvDateEnd.setText(sdate);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Passing false for attachToRoot leaves it to the list to add the new row view to parent.
		return mInflater.inflate(R.layout.item, parent, false);

	}

}
