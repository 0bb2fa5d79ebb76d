/*
 * Lists the keys of saved ringtone files, read from the download folder once in onCreate, and
 * opens a key's detail screen when its row is tapped.
 */
package stil.annn8.wago;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stil.annn8.wago.task.DownloadTask;

/**
 * Lists the ringtones downloaded to the app's folder by key; a tap opens the ringtone.
 */
public class MyDownloadActivity extends ListActivity {

	private List<String> mKeys = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getDestFile("") names ".mp3" inside the download folder, so its parent is the folder
		// itself; listFiles gives null when the folder does not exist yet.
		File[] files = DownloadTask.getDestFile("").getParentFile().listFiles();
		if (files != null) {
			for (File f : files) {
				// "song.mp3" becomes key "song"; a name without the suffix, such as "notes.txt",
				// is checked as "notes.txt.mp3" and so is skipped unless that file exists too.
				String key = f.getName().replaceFirst("\\.mp3$", "");
				if (DownloadTask.isRingtoneExists(key)) {
					mKeys.add(key);
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mKeys));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// mKeys holds the keys in adapter order, so the position indexes it directly.
		RingtoneDetailActivity.startActivity(this, mKeys.get(position));
	}
}
