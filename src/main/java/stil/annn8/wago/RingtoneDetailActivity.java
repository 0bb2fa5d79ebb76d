/*
 * Shows one ringtone's details, looked up by the key passed in the launching intent, and offers
 * these actions: stream a preview, download it, play the local copy, set it as ringtone,
 * notification or alarm, assign it to a contact, share a link, and open lists of related
 * ringtones. onCreate starts a RingtoneDetailTask. Its RDT_OnRingtoneReady callback fills the
 * adapter's Ringtone and the header views, then starts a ThumbnailTask for the image. Once the
 * thumbnail loads without error, the adapter is marked finished and is kept across configuration
 * changes, so a recreated activity reuses it instead of fetching again. MediaPlayerWrapper
 * callbacks switch the Preview/StopPreview and Play/Stop button pairs. The download and set panels
 * switch on whether the file exists locally, and again when DownloadActivity returns RESULT_OK.
 */
package stil.annn8.wago;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import stil.annn8.wago.task.DownloadTask;
import stil.annn8.wago.task.MediaPlayerWrapper;
import stil.annn8.wago.task.Ringtone;
import stil.annn8.wago.task.RingtoneDetailTask;
import stil.annn8.wago.task.ThumbnailTask;
import stil.annn8.wago.task.WoraraHelper;

/**
 * Acts as the listener for all three helpers, so every callback updates this activity's views
 * directly.
 */
public class RingtoneDetailActivity extends ListActivity implements RingtoneDetailTask.Listener, ThumbnailTask.Listener,
		MediaPlayerWrapper.Listener {

	/**
	 * Request code given to DownloadActivity and matched in onActivityResult to detect a completed
	 * download.
	 */
	private static final int GET_CODE = 0;
	private static final String P_RINGTONEKEY = "rtkey";
	private MyAdapter mAdapter = null;
	private View mContentView = null;
	private View mLoadingProgBar = null;
	private View mHeaderView = null;
	/**
	 * One player, with this activity as its listener, serves both the streamed preview and the
	 * local playback, so any stop or play-over callback affects both button pairs.
	 */
	private MediaPlayerWrapper mPlayer = new MediaPlayerWrapper(this);

	/**
	 * onCreate and several click handlers read the key back from the extras, so callers must
	 * supply it.
	 */
	public static void startActivity(Context ctx, String ringtoneKey) {
		Intent intent = new Intent(ctx, RingtoneDetailActivity.class);
		intent.putExtra(P_RINGTONEKEY, ringtoneKey);
		ctx.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ringtone_detail);
		AdsView.createAdWhirl(this);
		// The header is added as a non-selectable list header, so adapter row 0 appears at list
		// position 1.
		mHeaderView = LayoutInflater.from(this).inflate(R.layout.ringtone_detail_header, null);
		getListView().addHeaderView(mHeaderView, null, false);
		mContentView = findViewById(R.id.ContentView);
		mLoadingProgBar = findViewById(R.id.LoadingProg);
		mLoadingProgBar.setVisibility(View.GONE);
		// An adapter is only retained once its thumbnail has loaded, so the else branch can rely
		// on mRingtone and mBmp being set.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter == null) {
			mAdapter = new MyAdapter(this);
			getListView().setAdapter(mAdapter);
			// The content stays hidden until updateRingtoneInfo makes it visible once data
			// arrives.
			mContentView.setVisibility(View.INVISIBLE);
			RingtoneDetailTask task = new RingtoneDetailTask(this);
			task.execute(getIntent().getExtras().getString(P_RINGTONEKEY));
		} else {
			// The retained adapter still points at the destroyed activity; rebinding matters
			// because getView inflates rows with mActivity.
			mAdapter.mActivity = this;
			getListView().setAdapter(mAdapter);
			updateRingtoneInfo();
			((ImageView) findViewById(R.id.Thumbnail)).setImageBitmap(mAdapter.mRingtone.mBmp);
		}

		mPreviewBtn = (Button) findViewById(R.id.PreviewBtn);
		mPreviewBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The connecting dialog stays up until MPW_OnPlaystart or MPW_OnError removes it.
				// removeDialog rather than dismiss means a fresh dialog is built on the next click.
				showDialog(RING_CONNECTING);
				// The streamed preview starts on a separate thread, while the local Play button
				// calls play directly on the UI thread.
				new Thread() {

					@Override
					public void run() {
						mPlayer.play(RingtoneDetailActivity.this, mAdapter.mRingtone.mLink);
					}

				}.start();
			}
		});

		mStopPreviewBtn = (Button) findViewById(R.id.StopPreview);
		mStopPreviewBtn.setVisibility(View.GONE);
		mStopPreviewBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPlayer.stop();
				mPreviewBtn.setVisibility(View.VISIBLE);
				mStopPreviewBtn.setVisibility(View.GONE);
			}
		});
		Button downloadBtn = (Button) findViewById(R.id.DownloadBtn);
		downloadBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes every shown ringtone field; if the download succeeds, onActivityResult
				// receives GET_CODE with RESULT_OK.
				DownloadActivity.startActivity(RingtoneDetailActivity.this, GET_CODE, mAdapter.mRingtone.mKey,
						mAdapter.mRingtone.mLink, mAdapter.mRingtone.mTitle, mAdapter.mRingtone.mArtist,
						mAdapter.mRingtone.mRating, mAdapter.mRingtone.mBmp);
			}
		});

		mPlayBtn = (Button) findViewById(R.id.PlayBtn);
		mPlayBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String key = getIntent().getExtras().getString(P_RINGTONEKEY);
				// The local file path comes only from the key, the same way the Assign button and
				// the Set-as dialog build it.
				String path = DownloadTask.getDestFile(key).getAbsolutePath();
				mPlayBtn.setVisibility(View.GONE);
				mStopBtn.setVisibility(View.VISIBLE);
				mPlayer.play(RingtoneDetailActivity.this, path);
			}
		});

		mStopBtn = (Button) findViewById(R.id.StopBtn);
		mStopBtn.setVisibility(View.GONE);
		mStopBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPlayer.stop();
				mPlayBtn.setVisibility(View.VISIBLE);
				mStopBtn.setVisibility(View.GONE);
			}
		});

		Button setBtn = (Button) findViewById(R.id.SetBtn);
		setBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(MENU_SETRINGTONE);
			}
		});

		Button assignBtn = (Button) findViewById(R.id.AssignBtn);
		assignBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String key = getIntent().getExtras().getString(P_RINGTONEKEY);
				String path = DownloadTask.getDestFile(key).getAbsolutePath();
				// Registers the local file with the content resolver and hands the returned URI to
				// the contact picker.
				Uri uri = Ringtone.insertRingtone(getContentResolver(), path, mAdapter.mRingtone.mTitle);
				ContactActivity.startActivity(RingtoneDetailActivity.this, uri);
			}
		});

		Button shareBtn = (Button) findViewById(R.id.ShareBtn);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url = "http://ringtones.example/mobile/show/"
						+ getIntent().getExtras().getString(P_RINGTONEKEY);
				Log.e("Ringtone share", "url : " + url);
				Browser.sendString(RingtoneDetailActivity.this, url);
			}
		});

		// Chooses the panel from whether a downloaded file for this key already exists.
		if (DownloadTask.isRingtoneExists(getIntent().getExtras().getString(P_RINGTONEKEY))) {
			findViewById(R.id.DownloadPanel).setVisibility(View.GONE);
			findViewById(R.id.SetPanel).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.DownloadPanel).setVisibility(View.VISIBLE);
			findViewById(R.id.SetPanel).setVisibility(View.GONE);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns null while loading or after a failed thumbnail load, so the next onCreate starts
		// a fresh fetch.
		return (mAdapter != null && mAdapter.bFinished) ? mAdapter : null;
	}

	@Override
	protected void onDestroy() {
		// Clearing mAdapter makes late task callbacks skip their work, since each of them checks
		// for null.
		getListView().setAdapter(null);
		mAdapter = null;
		mPlayer.stop();
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position 0 is the header view
		switch (position) {
			// Position 1 is adapter row 0, the author row, matching the labels in getItem.
			case 1: {
				if (mAdapter != null && mAdapter.mRingtone != null && mAdapter.mRingtone.mAuthor != null) {
					String author = mAdapter.mRingtone.mAuthor;
					String reqURL = WoraraHelper.getByAuthor(author);
					RingtoneListActivity.startActivity(this, author, reqURL);
				}
				break;
			}
			case 2: {
				if (mAdapter != null && mAdapter.mRingtone != null && mAdapter.mRingtone.mArtist != null) {
					String artist = mAdapter.mRingtone.mArtist;
					String reqURL = WoraraHelper.getByArtistURL(artist);
					RingtoneListActivity.startActivity(this, artist, reqURL);
				}
				break;
			}
			case 3: {
				if (mAdapter != null && mAdapter.mRingtone != null && mAdapter.mRingtone.mCategory != null) {
					String categoryName = mAdapter.mRingtone.mCategory;
					String reqURL = WoraraHelper.getCategoryURL(categoryName);
					RingtoneListActivity.startActivity(this, categoryName, reqURL);
				}
				break;
			}
		}
	}

	/**
	 * Holds the loaded Ringtone and a back-reference to the activity; this object is what survives
	 * a configuration change.
	 */
	static class MyAdapter extends BaseAdapter {
		/**
		 * Set by TT_OnFinished on success and cleared by TT_OnBegin; it decides whether the
		 * adapter is retained.
		 */
		boolean bFinished = false;
		private Ringtone mRingtone = null;
		private RingtoneDetailActivity mActivity = null;

		public MyAdapter(RingtoneDetailActivity activity) {
			mActivity = activity;
		}

		@Override
		public int getCount() {
			// The row count is fixed at three even before the ringtone loads; until then each
			// label shows an empty name.
			return 3;
		}

		@Override
		public String getItem(int position) {
			switch (position) {
				case 0:
					// Before loading this yields "More by  ..."; a null field inside a loaded
					// ringtone would print as "null" through string concatenation.
					return "More by " + ((mRingtone == null) ? "" : mRingtone.mAuthor) + " ...";
				case 1:
					return "More by " + ((mRingtone == null) ? "" : mRingtone.mArtist) + " ...";
				case 2:
					return "More from " + ((mRingtone == null) ? "" : mRingtone.mCategory) + " ...";
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			// Recycled row views keep their TextView in a ViewHolder tag, so findViewById runs
			// only when a row is first inflated.
			View v = convertview;
			if (v == null) {
				v = LayoutInflater.from(mActivity).inflate(R.layout.ringtone_detail_item, parent, false);
				ViewHolder vh = new ViewHolder();
				vh.mTVText = (TextView) v.findViewById(R.id.Text);
				v.setTag(vh);
			}
			ViewHolder vh = (ViewHolder) v.getTag();
			vh.mTVText.setText(getItem(position));
			return v;
		}

		class ViewHolder {
			TextView mTVText;
		}

	}

	@Override
	public void RDT_OnBegin() {
		mLoadingProgBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void RDT_OnFinished(boolean bError) {
		mLoadingProgBar.setVisibility(View.GONE);
	}

	@Override
	public void RDT_OnRingtoneReady(Ringtone rt) {
		// Ignored after onDestroy has nulled the adapter; otherwise it stores the ringtone and
		// then chains the thumbnail fetch.
		if (mAdapter != null) {
			mAdapter.mRingtone = rt;
			mAdapter.notifyDataSetChanged();
			updateRingtoneInfo();

			ThumbnailTask task = new ThumbnailTask(this);
			task.execute(rt);
		}
	}

	private void updateRingtoneInfo() {
		Ringtone rt = mAdapter.mRingtone;
		// The rating is read as a percentage and scaled to five stars: an mRating of 80 gives 80 /
		// 100.0 * 5 = 4.0 stars.
		mContentView.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.Title)).setText(rt.mTitle);
		((RatingBar) findViewById(R.id.Rating)).setRating(rt.mRating / 100.0f * 5);
		((TextView) findViewById(R.id.Artist)).setText(rt.mArtist);
		((TextView) mHeaderView.findViewById(R.id.Author)).setText(rt.mAuthor);
		((TextView) mHeaderView.findViewById(R.id.Category)).setText(rt.mCategory);
		((TextView) mHeaderView.findViewById(R.id.Downloads)).setText("" + rt.mDownloads);
		((TextView) mHeaderView.findViewById(R.id.Size)).setText(rt.mSize + "KB");
		((TextView) mHeaderView.findViewById(R.id.Date)).setText(rt.mDate);
	}

	@Override
	public void TT_OnBegin() {
		if (mAdapter != null) {
			// Cleared at the start so a configuration change during the thumbnail load does not
			// retain a half-loaded adapter.
			mAdapter.bFinished = false;
		}
		mLoadingProgBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void TT_OnFinished(boolean bError) {
		if (!bError && mAdapter != null) {
			// Only an error-free thumbnail load marks the adapter finished; on error it stays
			// false and no retention happens.
			mAdapter.bFinished = true;
		}
		mLoadingProgBar.setVisibility(View.GONE);
	}

	@Override
	public void TT_OnThumbnailReady(int pos, Ringtone rt) {
		if (mAdapter != null) {
			((ImageView) findViewById(R.id.Thumbnail)).setImageBitmap(rt.mBmp);
			// Copies the bitmap into the adapter's ringtone so a retained adapter can restore the
			// thumbnail in onCreate.
			mAdapter.mRingtone.mBmp = rt.mBmp;
		}
	}

	private Button mStopPreviewBtn = null;
	private Button mPreviewBtn = null;
	private Button mPlayBtn = null;
	private Button mStopBtn = null;

	@Override
	public void MPW_OnError() {
		// Removes the connecting dialog and restores the Preview button so the user can try again.
		removeDialog(RING_CONNECTING);
		mStopPreviewBtn.setVisibility(View.GONE);
		mPreviewBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void MPW_OnPlayOver() {
		// One listener serves both playback paths, so both button pairs reset to their idle state.
		mStopPreviewBtn.setVisibility(View.GONE);
		mPreviewBtn.setVisibility(View.VISIBLE);
		mStopBtn.setVisibility(View.GONE);
		mPlayBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void MPW_OnPlaystart() {
		Log.e("Ringtone Detail", "start play . ");
		// Removed rather than dismissed, so onCreateDialog builds a new progress dialog on the
		// next preview.
		removeDialog(RING_CONNECTING);
		mPreviewBtn.setVisibility(View.GONE);
		mStopPreviewBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Dialog ids shared by showDialog, removeDialog and onCreateDialog.
	 */
	private static final int MENU_SETRINGTONE = 1;
	private static final int RING_CONNECTING = 2;

	/**
	 * Holds the most recently built connecting dialog.
	 */
	ProgressDialog mProgressDialog;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A completed download switches to the set panel without recreating the activity.
		if (requestCode == GET_CODE && resultCode == RESULT_OK) {
			findViewById(R.id.DownloadPanel).setVisibility(View.GONE);
			findViewById(R.id.SetPanel).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case MENU_SETRINGTONE: {
				// The item indices follow R.array.SET_RINGTONE_LIST: 0 ringtone, 1 notification, 2
				// alarm. Each inserts the downloaded file and sets the system default only when
				// insertion returns a non-null URI.
				dialog = new AlertDialog.Builder(this).setTitle("Set as").setItems(R.array.SET_RINGTONE_LIST,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case 0: {
										String key = getIntent().getExtras().getString(P_RINGTONEKEY);
										String path = DownloadTask.getDestFile(key).getAbsolutePath();
										Uri uri = Ringtone.insertRingtone(getContentResolver(), path,
												mAdapter.mRingtone.mTitle);
										if (uri != null) {
											RingtoneManager.setActualDefaultRingtoneUri(RingtoneDetailActivity.this,
													RingtoneManager.TYPE_RINGTONE, uri);
											Toast.makeText(RingtoneDetailActivity.this,
													mAdapter.mRingtone.mTitle + " set as ringtone", Toast.LENGTH_SHORT)
													.show();
										}
										break;
									}
									case 1: {
										String key = getIntent().getExtras().getString(P_RINGTONEKEY);
										String path = DownloadTask.getDestFile(key).getAbsolutePath();
										Uri uri = Ringtone.insertNotification(getContentResolver(), path,
												mAdapter.mRingtone.mTitle);
										if (uri != null) {
											RingtoneManager.setActualDefaultRingtoneUri(RingtoneDetailActivity.this,
													RingtoneManager.TYPE_NOTIFICATION, uri);
											Toast.makeText(
													RingtoneDetailActivity.this,
													mAdapter.mRingtone.mTitle + " set as notification sound",
													Toast.LENGTH_SHORT).show();
										}
										break;
									}
									case 2: {
										String key = getIntent().getExtras().getString(P_RINGTONEKEY);
										String path = DownloadTask.getDestFile(key).getAbsolutePath();
										Uri uri = Ringtone.insertAlarm(getContentResolver(), path,
												mAdapter.mRingtone.mTitle);
										if (uri != null) {
											RingtoneManager.setActualDefaultRingtoneUri(RingtoneDetailActivity.this,
													RingtoneManager.TYPE_ALARM, uri);
											Toast.makeText(
													RingtoneDetailActivity.this,
													mAdapter.mRingtone.mTitle + " set as alarm sound",
													Toast.LENGTH_SHORT).show();
										}
										break;
									}
								}
							}
						}).create();
				break;
			}
			case RING_CONNECTING: {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage("Please wait while connecting...");
				mProgressDialog.setIndeterminate(true);
				// Cancelling only closes the dialog, because no cancel listener is set and the
				// play thread keeps running.
				mProgressDialog.setCancelable(true);
				dialog = mProgressDialog;
				break;
			}
		}
		// An unrecognised id returns null.
		return dialog;
	}

}
