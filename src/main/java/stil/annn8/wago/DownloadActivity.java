/*
 * Shows a ringtone's title, artist, rating and thumbnail from the intent extras, then downloads
 * its file behind a progress dialog. startActivity packs the extras and starts this screen for a
 * result. onCreate shows the dialog before it executes DownloadTask, so the task's callbacks,
 * which arrive on the main thread, always find mDialog set. A finished download sets RESULT_OK; a
 * failed one shows a toast and leaves the default result, and both end the screen.
 */
package stil.annn8.wago;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import stil.annn8.wago.task.DownloadTask;
import stil.annn8.wago.task.Util;

/**
 * Shows the ringtone being downloaded and the progress; ends with RESULT_OK once the file is saved.
 */
public class DownloadActivity extends Activity implements DownloadTask.Listener {

	private static final String P_KEY = "key";
	private static final String P_LINK = "link";
	private static final String P_TITLE = "title";
	private static final String P_ARTIST = "artist";
	private static final String P_RATING = "rating";
	private static final String P_BITMAP = "bmp";

	private ProgressDialog mDialog = null;

	/**
	 * The caller gets requestCode back in onActivityResult, with RESULT_OK only when the file was
	 * saved.
	 */
	public static void startActivity(Activity activity, int requestCode, String key, String link, String title,
			String artist, int rating, Bitmap bmp) {
		Intent intent = new Intent(activity, DownloadActivity.class);
		intent.putExtra(P_KEY, key);
		intent.putExtra(P_LINK, link);
		intent.putExtra(P_TITLE, title);
		intent.putExtra(P_ARTIST, artist);
		intent.putExtra(P_RATING, rating);
		intent.putExtra(P_BITMAP, bmp);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringtone_list_item);
		// The rating extra runs from 0 to 100 and the bar shows five stars, so 80 becomes 80 /
		// 100.0 * 5 = 4.0 stars.
		Bundle b = getIntent().getExtras();
		((TextView) findViewById(R.id.Title)).setText(b.getString(P_TITLE));
		((TextView) findViewById(R.id.Artist)).setText(b.getString(P_ARTIST));
		((RatingBar) findViewById(R.id.Rating)).setRating(b.getInt(P_RATING) / 100.0f * 5);
		Bitmap bmp = b.getParcelable(P_BITMAP);
		// A null bitmap leaves the layout's own image in place.
		if (bmp != null) {
			((ImageView) findViewById(R.id.Thumbnail)).setImageBitmap(bmp);
		}

		mDialog = Util.createDownloadDialog(this);
		mDialog.show();
		// The task takes the link first and the key second; the key names the saved file.
		new DownloadTask(this).execute(b.getString(P_LINK), b.getString(P_KEY));
	}

	@Override
	public void DT_OnProgress(int percent) {
		mDialog.setProgress(percent);
	}

	@Override
	public void DT_OnFinished(boolean bError) {
		mDialog.dismiss();
		if (bError) {
			Toast.makeText(this, "Download failed", Toast.LENGTH_SHORT).show();
		} else {
			setResult(RESULT_OK);
		}
		finish();
	}
}
