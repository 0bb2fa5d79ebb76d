/*
 * Shows a paged list of ringtones for a request URL passed in the launching intent. Each page is
 * loaded by a QueryTask, whose callbacks add rows one at a time, and then a ThumbnailTask fills in
 * the thumbnails. The adapter holds the rows, the URL and the page number. It is carried across a
 * configuration change only after thumbnails have finished, so the new instance reuses it instead
 * of querying again. The page buttons act only while no query is running; they clear the rows and
 * cancel a running thumbnail task before requesting the new page.
 */
package stil.annn8.wago;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

import java.util.LinkedList;
import java.util.List;

import stil.annn8.wago.task.QueryTask;
import stil.annn8.wago.task.Ringtone;
import stil.annn8.wago.task.ThumbnailTask;
import stil.annn8.wago.task.WoraraHelper;

public class RingtoneListActivity extends ListActivity implements
		QueryTask.Listener, ThumbnailTask.Listener {

	/**
	 * Static nested class, so it holds no implicit activity reference; mActivity is reassigned
	 * when a retained adapter is picked up again in onCreate.
	 */
	private static class MyAdapter extends BaseAdapter {
		/**
		 * Set true only by an error-free TT_OnFinished and reset by TT_OnBegin;
		 * onRetainNonConfigurationInstance keeps the adapter only while this is true.
		 */
		boolean bFinished = false;
		List<Ringtone> mRingtones = new LinkedList<Ringtone>();

		public MyAdapter(RingtoneListActivity activity) {
			mActivity = activity;
		}

		@Override
		public int getCount() {
			return mRingtones.size();
		}

		@Override
		public Ringtone getItem(int position) {
			Ringtone ringtone = null;
			// Any position outside the list gives null because the exception from get is
			// swallowed, so callers must check for null.
			try {
				ringtone = mRingtones.get(position);
			} catch (Exception ex) {
				// nothing to do
			}
			return ringtone;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// Inflates a row once and caches its child views in a ViewHolder on the tag; recycled
			// rows reuse the holder, and TT_OnThumbnailReady reads the same tag.
			if (convertView == null) {
				view = LayoutInflater.from(mActivity).inflate(
						R.layout.ringtone_list_item, parent, false);
				ViewHolder vh = new ViewHolder();
				vh.mTVTitle = (TextView) view.findViewById(R.id.Title);
				vh.mIVThumbnail = (ImageView) view.findViewById(R.id.Thumbnail);
				vh.mArtist = (TextView) view.findViewById(R.id.Artist);
				vh.mRating = (RatingBar) view.findViewById(R.id.Rating);
				view.setTag(vh);
			} else {
				view = convertView;
			}

			ViewHolder vh = (ViewHolder) view.getTag();
			Ringtone rt = getItem(position);
			if (rt != null) {
				vh.mTVTitle.setText(rt.mTitle);
				// A recycled row still shows its previous bitmap, so rows without one must be
				// reset to the default thumbnail.
				if (rt.mBmp != null) {
					vh.mIVThumbnail.setImageBitmap(rt.mBmp);
				} else {
					vh.mIVThumbnail
							.setImageResource(R.drawable.default_thumbnail);
				}
				vh.mArtist.setText(rt.mArtist);
				// mRating is read on a scale of 100 and mapped to five stars: 80 gives 4.0 and 50
				// gives 2.5.
				vh.mRating.setRating((rt.mRating / 100.0f) * 5);
			}
			return view;
		}

		/**
		 * Each add notifies the list, so rows appear one by one as the query reports them.
		 */
		public void add(Ringtone rt) {
			mRingtones.add(rt);
			notifyDataSetChanged();
		}

		public void clear() {
			mRingtones.clear();
			notifyDataSetChanged();
		}

		private class ViewHolder {
			TextView mTVTitle;
			ImageView mIVThumbnail;
			TextView mArtist;
			RatingBar mRating;
		}

		private String mReqURL = null;
		private int nPage = 0;

		private RingtoneListActivity mActivity = null;

		/**
		 * Advances only when the row count is a multiple of ten and the page is below 9, so pages
		 * run from 0 to 9. With 10 rows on page 3 it moves to page 4; with 7 rows it returns
		 * false. An empty list also counts as a multiple of ten.
		 */
		public boolean nextPage() {
			int n = mRingtones.size();
			if ((n % 10) != 0 || nPage == 9) {
				return false;
			} else {
				++nPage;
				return true;
			}
		}

		public boolean previousPage() {
			if (nPage == 0) {
				return false;
			} else {
				--nPage;
				return true;
			}
		}
	}

	private MyAdapter mAdapter = null;
	private View mLoadingProgBar = null;
	private QueryTask mTask = null;
	private ThumbnailTask mTaskTB = null;
	private View mBtnPanel = null;

	private static final String P_REQURL = "rurl";
	private static final String P_VIEWTITLE = "vtitle";

	public static void startActivity(Context ctx, String viewTitle,
			String reqURL) {
		Intent intent = new Intent(ctx, RingtoneListActivity.class);
		intent.putExtra(P_REQURL, reqURL);
		intent.putExtra(P_VIEWTITLE, viewTitle);
		ctx.startActivity(intent);
	}

	SelectDialog selectDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ringtone_list);

		AdsView.createAdWhirl(this);

		selectDialog = new SelectDialog(this, R.layout.dialog);

		mLoadingProgBar = findViewById(R.id.LoadingProg);
		mLoadingProgBar.setVisibility(View.GONE);
		mBtnPanel = findViewById(R.id.BtnPanel);
		mBtnPanel.setVisibility(View.GONE);

		Bundle b = getIntent().getExtras();

		// Non-null only when the previous instance finished its thumbnails, so the rows are
		// complete and the buttons can be shown at once.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter == null) {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);

			// Without extras there is no URL, so no query starts and the title, menu and button
			// setup are skipped.
			if (b == null) {
				return;
			}

			mAdapter.mReqURL = b.getString(P_REQURL);

			mTask = new QueryTask(this);
			// The first load uses the raw URL; later pages go through WoraraHelper.getPage with
			// nPage.
			mTask.execute(mAdapter.mReqURL);
		} else {
			mAdapter.mActivity = this;
			setListAdapter(mAdapter);
			mBtnPanel.setVisibility(View.VISIBLE);
		}

		TextView tvTitle = (TextView) findViewById(R.id.ViewTitle);
		tvTitle.setText(b.getString(P_VIEWTITLE));

		ImageView menuView = (ImageView) findViewById(R.id.menu);
		menuView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectDialog != null) {
					selectDialog.setCanceledOnTouchOutside(true);
					selectDialog.show();
				}
			}
		});

		Button prevBtn = (Button) findViewById(R.id.PrePage);
		prevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The null check on mTask allows one query at a time. previousPage changes nPage
				// before the request, and the running thumbnail task is cancelled because its
				// positions refer to the cleared rows.
				if (mTask == null && mAdapter.previousPage()) {
					mAdapter.clear();
					if (mTaskTB != null
							&& mTaskTB.getStatus() != AsyncTask.Status.FINISHED) {
						mTaskTB.cancel(true);
					}
					mTask = new QueryTask(RingtoneListActivity.this);
					mTask.execute(WoraraHelper.getPage(mAdapter.mReqURL,
							mAdapter.nPage));
				}
			}
		});
		Button nextBtn = (Button) findViewById(R.id.NextPage);
		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Same sequence as the previous button, with nextPage deciding whether another
				// page exists.
				if (mTask == null && mAdapter.nextPage()) {
					mAdapter.clear();
					if (mTaskTB != null
							&& mTaskTB.getStatus() != AsyncTask.Status.FINISHED) {
						mTaskTB.cancel(true);
					}
					mTask = new QueryTask(RingtoneListActivity.this);
					mTask.execute(WoraraHelper.getPage(mAdapter.mReqURL,
							mAdapter.nPage));
				}
			}
		});

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// A partially loaded adapter is not retained, so the next instance starts fresh and
		// queries again.
		return mAdapter != null && mAdapter.bFinished ? mAdapter : null;
	}

	@Override
	public void onDestroy() {
		// Nulling mAdapter makes later task callbacks, which check it for null, skip their work.
		getListView().setAdapter(null);
		mAdapter = null;
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Ringtone rt = mAdapter.getItem(position);
		if (rt != null) {
			RingtoneDetailActivity.startActivity(this, rt.mKey);
		}
	}

	@Override
	public void QT_OnBegin() {
		mBtnPanel.setVisibility(View.GONE);
		mLoadingProgBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void QT_OnFinished(boolean bError) {
		mLoadingProgBar.setVisibility(View.GONE);
		// Clearing mTask re-enables the page buttons.
		mTask = null;
		if (!bError && mAdapter != null) {
			mTaskTB = new ThumbnailTask(this);
			// If the list holds at most ten rows, they are copied into this array and the slot
			// after the last row is set to null; a longer list gets a new array of its own size.
			mTaskTB.execute(mAdapter.mRingtones.toArray(new Ringtone[10]));
		}
	}

	@Override
	public void QT_OnRingtoneReady(Ringtone rt) {
		if (mAdapter != null) {
			mAdapter.add(rt);
		}
	}

	@Override
	public void TT_OnBegin() {
		if (mAdapter != null) {
			// Resetting the flag keeps a configuration change during the thumbnail pass from
			// retaining the adapter.
			mAdapter.bFinished = false;
		}
		mLoadingProgBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void TT_OnFinished(boolean bError) {
		// The button panel, hidden by QT_OnBegin, appears again only after an error-free thumbnail
		// pass.
		if (!bError) {
			if (mAdapter != null) {
				mAdapter.bFinished = true;
			}
			mBtnPanel.setVisibility(View.VISIBLE);
		}
		mLoadingProgBar.setVisibility(View.GONE);
	}

	@Override
	public void TT_OnThumbnailReady(int pos, Ringtone rt) {
		ListView listView = getListView();
		// Only on-screen rows are updated, by mapping pos to child index pos - firstPos: with
		// firstPos 3 and 5 children, pos 5 is child 2, while pos 9 is skipped.
		int firstPos = listView.getFirstVisiblePosition();
		int count = listView.getChildCount();
		if (pos >= firstPos && pos < firstPos + count) {
			MyAdapter.ViewHolder vh = (MyAdapter.ViewHolder) listView
					.getChildAt(pos - firstPos).getTag();
			vh.mIVThumbnail.setImageBitmap(rt.mBmp);
		}
	}

}
