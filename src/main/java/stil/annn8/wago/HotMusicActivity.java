/*
 * Shows a ranked list of hot songs that HotMusicTask fetches and delivers through the Listener
 * callbacks. HMT_OnBegin shows the progress bar, each HMT_OnReady appends one song to MyAdapter,
 * and HMT_OnFinished hides the bar and clears mTask. Tapping a song opens RingtoneListActivity
 * with a search for its title. A finished list survives a configuration change through the
 * retained adapter; an unfinished one is cancelled in onDestroy and fetched again by the new
 * instance.
 */
package stil.annn8.wago;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import stil.annn8.wago.task.HotMusic;
import stil.annn8.wago.task.HotMusicTask;
import stil.annn8.wago.task.WoraraHelper;

public class HotMusicActivity extends ListActivity implements HotMusicTask.Listener {
	
	private MyAdapter mAdapter				= null;
	private HotMusicTask mTask				= null;
	private View mLoadingProgBar			= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hotmusic);
		AdsView.createAdWhirl(this);
		
		mLoadingProgBar = findViewById(R.id.LoadingProg);
		mLoadingProgBar.setVisibility(View.GONE);
		
		// adapter
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter == null) {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);
			
			// hot
			mTask = new HotMusicTask(this);
			// The task argument is an empty string; results arrive through the callbacks below.
			mTask.execute("");
		} else {
			mAdapter.mActivity = this;
			setListAdapter(mAdapter);
		}
		
		Button backBtn = (Button) findViewById(R.id.BackBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	/**
	 * Save current adapter. when orientation change, it will reuse this adapter.
	 * A list still loading is not kept, as onDestroy cancels its task.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return mTask == null ? mAdapter : null;
	}
	
	@Override
	public void onDestroy() {
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
		// Detaches and drops the adapter, so a late HMT_OnReady finds mAdapter null and does
		// nothing.
		getListView().setAdapter(null);
		mAdapter = null;
		super.onDestroy();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// getItem returns null for an out-of-range position, in which case the click is ignored.
		HotMusic hm = mAdapter.getItem(position);
		if (hm != null) {
			RingtoneListActivity.startActivity(this, hm.mSong, WoraraHelper.getSearchURL(hm.mSong));
		}
	}
	
	@Override
	public void HMT_OnBegin() {
		mLoadingProgBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void HMT_OnFinished(boolean bError) {
		mLoadingProgBar.setVisibility(View.GONE);
		// Clearing mTask marks loading as done, which lets onRetainNonConfigurationInstance keep
		// the adapter.
		mTask = null;
	}
	
	@Override
	public void HMT_OnReady(HotMusic hm) {
		if (mAdapter != null) {
			mAdapter.add(hm);
		}
	}
	
	private static class MyAdapter extends BaseAdapter {
		/**
		 * Songs in arrival order; each row shows its number as position+1, so the first song reads
		 * "1. ".
		 */
		private List<HotMusic> mHotMusics			= new LinkedList<HotMusic>();
		private HotMusicActivity mActivity			= null;
		
		public MyAdapter(HotMusicActivity activity) {
			mActivity = activity;
		}
		
		@Override
		public int getCount() {
			return mHotMusics.size();
		}

		@Override
		public HotMusic getItem(int position) {
			HotMusic music = null;
			try {
				// Any index outside the list is swallowed and yields null.
				music = mHotMusics.get(position);
			} catch (Exception e) {}
			return music;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			if (convertView == null) {
				view = LayoutInflater.from(mActivity).inflate(R.layout.hotmusic_item, parent, false);
				
				ViewHolder vh = new ViewHolder();
				vh.mTVArtist = (TextView) view.findViewById(R.id.Artist);
				vh.mTVSong = (TextView) view.findViewById(R.id.Title);
				
				view.setTag(vh);
			}
			
			ViewHolder vh = (ViewHolder) view.getTag();
			HotMusic hm = getItem(position);
			if (hm != null) {
				vh.mTVSong.setText(position+1 + ". " + hm.mSong);
				vh.mTVArtist.setText(hm.mArtist);
			}
			
			return view;
		}
		
		public void add(HotMusic hm) {
			mHotMusics.add(hm);
			// Refreshes the ListView after each song, so rows appear while loading continues.
			this.notifyDataSetChanged();
		}
		
		private class ViewHolder {
			TextView mTVArtist;
			TextView mTVSong;
		}
	}
}
