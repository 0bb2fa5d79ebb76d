/*
 * Owns at most one MediaPlayer. play stops the current one, prepares the new source synchronously
 * and keeps it in mPlayer under the object's lock; stop or completion releases it. Start and error
 * results reach the listener through a main-looper Handler.
 */
package stil.annn8.wago.task;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays one file or stream at a time. play may be called from any thread; the listener is always
 * called on the main thread.
 */
public class MediaPlayerWrapper implements MediaPlayer.OnCompletionListener {

	public interface Listener {
		void MPW_OnPlaystart();

		void MPW_OnPlayOver();

		void MPW_OnError();
	}

	private Listener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private MediaPlayer mPlayer = null;

	public MediaPlayerWrapper(Listener listener) {
		mListener = listener;
	}

	public void play(Context ctx, String pathOrUrl) {
		stop();
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(pathOrUrl);
			player.setOnCompletionListener(this);
			// prepare blocks until the source is ready, which for a stream means waiting on the
			// network.
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			// The failed player is released here because it never reaches mPlayer, where stop
			// could release it.
			player.release();
			post(false);
			return;
		}
		synchronized (this) {
			mPlayer = player;
		}
		post(true);
	}

	/**
	 * Does nothing when nothing plays.
	 */
	public synchronized void stop() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion releases the player before it tells the listener, so a later stop does
		// nothing.
		stop();
		mListener.MPW_OnPlayOver();
	}

	private void post(final boolean bStarted) {
		mHandler.post(new Runnable() {
			public void run() {
				if (bStarted) {
					mListener.MPW_OnPlaystart();
				} else {
					mListener.MPW_OnError();
				}
			}
		});
	}
}
