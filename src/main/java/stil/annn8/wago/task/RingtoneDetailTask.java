/*
 * Loads one ringtone's JSON by key off the main thread and returns it, or null on any failure.
 */
package stil.annn8.wago.task;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Fetches one ringtone by its key.
 */
public class RingtoneDetailTask extends AsyncTask<String, Void, Ringtone> {

	public interface Listener {
		void RDT_OnBegin();

		void RDT_OnFinished(boolean bError);

		void RDT_OnRingtoneReady(Ringtone rt);
	}

	private Listener mListener;

	public RingtoneDetailTask(Listener listener) {
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		mListener.RDT_OnBegin();
	}

	@Override
	protected Ringtone doInBackground(String... params) {
		try {
			// A null body and malformed JSON both end here as null, which onPostExecute reports as
			// an error.
			return new Ringtone(new JSONObject(NetUtils.loadString(WoraraHelper.getRingtoneURL(params[0]))));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Finishes first: the ringtone's listener starts the thumbnail load, whose progress bar must
	 * not be hidden by this one.
	 */
	@Override
	protected void onPostExecute(Ringtone rt) {
		mListener.RDT_OnFinished(rt == null);
		// RDT_OnRingtoneReady is skipped on error, so listeners get a ringtone only when it
		// loaded.
		if (rt != null) {
			mListener.RDT_OnRingtoneReady(rt);
		}
	}
}
