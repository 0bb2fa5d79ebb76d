/*
 * Loads the hot chart and hands each song and artist to the listener on the main thread as it is
 * read, between HMT_OnBegin and HMT_OnFinished.
 */
package stil.annn8.wago.task;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the hot chart. It always asks for the same chart, so the parameter is not used.
 */
public class HotMusicTask extends AsyncTask<String, HotMusic, Boolean> {

	public interface Listener {
		void HMT_OnBegin();

		void HMT_OnFinished(boolean bError);

		void HMT_OnReady(HotMusic hm);
	}

	private Listener mListener;

	public HotMusicTask(Listener listener) {
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		mListener.HMT_OnBegin();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			// The URL comes from WoraraHelper, so params may be empty. Any request or JSON failure
			// ends the task with true, after the entries read before it have been published.
			JSONArray list = new JSONArray(NetUtils.loadString(WoraraHelper.getHotMusicURL()));
			for (int i = 0; i < list.length() && !isCancelled(); i++) {
				JSONObject json = list.getJSONObject(i);
				HotMusic hm = new HotMusic();
				// An entry that lacks either the song or the artist field throws and ends the
				// whole task.
				hm.mSong = json.getString("song");
				hm.mArtist = json.getString("artist");
				publishProgress(hm);
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	@Override
	protected void onProgressUpdate(HotMusic... values) {
		mListener.HMT_OnReady(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean bError) {
		mListener.HMT_OnFinished(bError);
	}
}
