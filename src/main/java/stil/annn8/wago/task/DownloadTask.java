/*
 * Streams a URL's body into the key's file in 4096-byte chunks off the main thread, publishing a
 * percentage after each chunk when the length is known. getDestFile fixes where a key's file
 * lives, and isRingtoneExists and the downloaded list rely on that same path. The listener gets
 * DT_OnProgress and DT_OnFinished on the main thread.
 */
package stil.annn8.wago.task;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Saves a ringtone's file into the app's folder on external storage, reporting the progress in
 * percent. Execute with the link and the ringtone's key.
 */
public class DownloadTask extends AsyncTask<String, Integer, Boolean> {

	public interface Listener {
		void DT_OnProgress(int percent);

		void DT_OnFinished(boolean bError);
	}

	private Listener mListener;

	public DownloadTask(Listener listener) {
		mListener = listener;
	}

	/**
	 * The folder is the one Artist makes on external storage.
	 */
	public static File getDestFile(String key) {
		return new File(Environment.getExternalStorageDirectory().getPath() + "/AliciaKeysRingtones", key + ".mp3");
	}

	public static boolean isRingtoneExists(String key) {
		return getDestFile(key).exists();
	}

	/**
	 * Returns true on error. A file that was not saved whole is deleted.
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		File dest = getDestFile(params[1]);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
			// A non-200 answer fails before the folder or the file is touched.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return true;
			}
			// getContentLength gives -1 when the length is unknown, and then no progress is
			// published.
			int total = conn.getContentLength();
			dest.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(dest);
			byte[] buf = new byte[4096];
			int done = 0;
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
				done += len;
				if (total > 0) {
					// done is widened to long before the multiply, so files above 21,474,836 bytes
					// don't overflow; 2048 of 8192 bytes gives 25.
					publishProgress((int) (done * 100L / total));
				}
			}
			out.close();
			in.close();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			// Deleting the file keeps isRingtoneExists from counting a partial file as downloaded.
			dest.delete();
			return true;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mListener.DT_OnProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean bError) {
		mListener.DT_OnFinished(bError);
	}
}
