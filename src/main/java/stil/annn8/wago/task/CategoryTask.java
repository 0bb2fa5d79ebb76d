/*
 * Runs a category-list request off the main thread and hands each name to the listener on the main
 * thread, between CT_OnBegin and CT_OnFinished. Execute it with the list URL.
 */
package stil.annn8.wago.task;

import android.os.AsyncTask;

import org.json.JSONArray;

/**
 * Fetches the names of all categories.
 */
public class CategoryTask extends AsyncTask<String, String, Boolean> {

	public interface Listener {
		void CT_OnBegin();

		void CT_OnFinished(boolean bError);

		void CT_OnUpdate(String categoryName);
	}

	private Listener mListener;

	public CategoryTask(Listener listener) {
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		mListener.CT_OnBegin();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			// Any failure of the request or the JSON ends the task with true, and names published
			// before it have already been delivered.
			JSONArray list = new JSONArray(NetUtils.loadString(params[0]));
			// Once the task is cancelled, the loop stops and AsyncTask calls onCancelled instead
			// of onPostExecute, so CT_OnFinished is not called.
			for (int i = 0; i < list.length() && !isCancelled(); i++) {
				publishProgress(list.getString(i));
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		mListener.CT_OnUpdate(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean bError) {
		mListener.CT_OnFinished(bError);
	}
}
