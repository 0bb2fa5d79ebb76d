/*
 * Requests a JSON array of ringtones from the URL in params[0], builds a Ringtone from each object
 * and publishes it at once, so the listener can fill a list while parsing goes on.
 */
package stil.annn8.wago.task;

import android.os.AsyncTask;

import org.json.JSONArray;

/**
 * Fetches one page of ringtones and hands them over one by one.
 */
public class QueryTask extends AsyncTask<String, Ringtone, Boolean> {

	public interface Listener {
		void QT_OnBegin();

		void QT_OnFinished(boolean bError);

		void QT_OnRingtoneReady(Ringtone rt);
	}

	private Listener mListener;

	public QueryTask(Listener listener) {
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		mListener.QT_OnBegin();
	}

	/**
	 * Returns true on error.
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		try {
			JSONArray list = new JSONArray(NetUtils.loadString(params[0]));
			for (int i = 0; i < list.length() && !isCancelled(); i++) {
				// A malformed or incomplete object throws and ends the task with true after the
				// earlier ringtones were delivered; cancelling stops the loop and skips
				// QT_OnFinished.
				publishProgress(new Ringtone(list.getJSONObject(i)));
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	@Override
	protected void onProgressUpdate(Ringtone... values) {
		mListener.QT_OnRingtoneReady(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean bError) {
		mListener.QT_OnFinished(bError);
	}
}
