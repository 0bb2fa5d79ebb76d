/*
 * Builds the horizontal 0 to 100 progress dialog that a download's percentages drive; it cannot be
 * cancelled, so it stays up until the caller dismisses it.
 */
package stil.annn8.wago.task;

import android.app.Activity;
import android.app.ProgressDialog;

public class Util {

	/**
	 * The progress dialog of a download, in percent.
	 */
	public static ProgressDialog createDownloadDialog(Activity activity) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage("Downloading...");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setCancelable(false);
		return dialog;
	}
}
