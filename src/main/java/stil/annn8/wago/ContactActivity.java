/*
 * startActivity carries the ringtone URI as a parcelable extra. onCreate binds a cursor over all
 * contacts to a one-line list, and onListItemClick reads the extra back and updates the chosen
 * contact before closing.
 */
package stil.annn8.wago;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

/**
 * Lists the contacts by name; a tap makes the given ringtone that contact's ringtone.
 */
public class ContactActivity extends ListActivity{
	
	private static final String P_RINGTONEURI = "rturi";

	public static void startActivity(Context ctx, Uri ringtoneUri) {
		Intent intent = new Intent(ctx, ContactActivity.class);
		intent.putExtra(P_RINGTONEURI, ringtoneUri);
		ctx.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		// The projection puts _ID first, which the cursor adapter needs and which supplies the id
		// given to onListItemClick. DISPLAY_NAME is column 1 and also the sort order.
		Cursor cursor = managedQuery(ContactsContract.Contacts.CONTENT_URI, new String[] {
				ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null,
				ContactsContract.Contacts.DISPLAY_NAME);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME }, new int[] { android.R.id.text1 }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Uri ringtoneUri = getIntent().getParcelableExtra(P_RINGTONEURI);
		ContentValues values = new ContentValues();
		// The URI is stored in its string form under the contact's custom ringtone column.
		values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, String.valueOf(ringtoneUri));
		// id is the tapped contact's _ID, so only that contact is updated.
		getContentResolver().update(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), values,
				null, null);
		// Column 1 of the cursor row is the display name, per the projection in onCreate.
		Toast.makeText(this, "Ringtone assigned to " + ((Cursor) getListAdapter().getItem(position)).getString(1),
				Toast.LENGTH_SHORT).show();
		finish();
	}
}
