/*
 * Downloads and decodes each ringtone's thumbnail into its mBmp off the main thread. The array
 * index is published after each one, so the listener can refresh that row.
 */
package stil.annn8.wago.task;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads the thumbnail of each ringtone given, skipping null slots, and reports each one with its
 * index. Stops at the next ringtone once cancelled.
 */
public class ThumbnailTask extends AsyncTask<Ringtone, Integer, Boolean> {

	public interface Listener {
		void TT_OnBegin();

		void TT_OnFinished(boolean bError);

		void TT_OnThumbnailReady(int pos, Ringtone rt);
	}

	private Listener mListener;
	private Ringtone[] mRingtones;

	public ThumbnailTask(Listener listener) {
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		mListener.TT_OnBegin();
	}

	/**
	 * Returns true when a thumbnail could not be loaded.
	 */
	@Override
	protected Boolean doInBackground(Ringtone... params) {
		// Kept so that onProgressUpdate, on the main thread, can map a published index back to its
		// ringtone; it is set before any publish.
		mRingtones = params;
		boolean bError = false;
		for (int i = 0; i < params.length && !isCancelled(); i++) {
			if (params[i] == null) {
				continue;
			}
			try {
				InputStream in = new URL(params[i].mThumbnail).openStream();
				// decodeStream gives null for data it cannot decode, and that ringtone is still
				// reported, with a null mBmp.
				params[i].mBmp = BitmapFactory.decodeStream(in);
				in.close();
				publishProgress(i);
			} catch (Exception e) {
				e.printStackTrace();
				// One failed thumbnail marks the result, but the loop goes on to the rest.
				bError = true;
			}
		}
		return bError;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mListener.TT_OnThumbnailReady(values[0], mRingtones[values[0]]);
	}

	@Override
	protected void onPostExecute(Boolean bError) {
		mListener.TT_OnFinished(bError);
	}
}
