/*
 * Shows the home screen: a sectioned list built from three string-array resources, a search box
 * and an occasional promotion dialog. MyAdapter lays rows out as a header, the feature rows, a
 * header, the category rows, an "All Categories" link, a header and the personal rows.
 * onListItemClick maps positions back onto that same layout, so the two must change together.
 * NewAppFeed is built in onCreate; on every fourth launch it may fill its title, text and uri from
 * a cached JSON feed and set mbShowDialog, which makes onCreate open the dialog that
 * onCreateDialog builds from those fields.
 */
package stil.annn8.wago;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stil.annn8.wago.task.NetUtils;
import stil.annn8.wago.task.WoraraHelper;

public class HomeActivity extends ListActivity {

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int NEWAPP_ALERT		= 1;
	
	private MyAdapter mAdapter					= null;
	private EditText mKeywords					= null;
	/**
	 * Holds the promotion read at startup; onCreateDialog and the Install button read its title,
	 * text and uri.
	 */
	NewAppFeed mAppFeed							= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		AdsView.createAdWhirl(this);
		
		mAdapter = new MyAdapter(this);
		setListAdapter(mAdapter);
		
		// Reads the run counter and the cached feed synchronously before the dialog check; the
		// download it starts only affects later launches.
		mAppFeed = new NewAppFeed(this);
		if (mAppFeed.mbShowDialog) {
			showDialog(NEWAPP_ALERT);
		}
		
		// search bar
		ImageButton searchBtn = (ImageButton) findViewById(R.id.SearchBtn);
		mKeywords = (EditText) findViewById(R.id.Keyword);
		
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String kw = mKeywords.getText().toString();
				
				// Empty text starts no search; the keyword is trimmed and the soft keyboard hidden
				// before the results screen opens with a URL built from it.
				if (kw.length() > 0) {
					kw = kw.trim();
					
					// hide keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(HomeActivity.this.mKeywords.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					
					RingtoneListActivity.startActivity(HomeActivity.this, "Search Results", WoraraHelper.getSearchURL(kw));
				}
			}
		});
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Positions follow MyAdapter's layout: with F features and C categories, rows 1..F are
		// features, F+2..F+C+1 are categories, F+C+2 is the All Categories link and F+C+4 is the
		// first personal row. The headers at 0, F+1 and F+C+3 are disabled in the adapter, so they
		// never arrive here. Only the first three feature rows and the first personal row start
		// anything. E.g. F=3, C=5: row 7 opens category index 2, row 10 opens CategoryActivity,
		// row 12 opens MyDownloadActivity.
		if (position < mAdapter.mFeatureList.length+1) {
			if (position == 1) {	// Hot
				startActivity(new Intent(this, HotMusicActivity.class));
			} else if (position == 2) { // top weekly
				// Both ranking lists open at page 0.
				String reqURL = WoraraHelper.getPage(WoraraHelper.getWeeklyTopDownload(), 0);
				RingtoneListActivity.startActivity(this, "Weekly Top Downloads", reqURL);
			} else if (position == 3) { // new added
				String reqURL = WoraraHelper.getPage(WoraraHelper.getLatestAdded(), 0);
				RingtoneListActivity.startActivity(this, "Latest Added", reqURL);
			}
		} else if (position < mAdapter.mCategoryList.length+2+mAdapter.mFeatureList.length) {
			// Subtracts the feature rows and the two headers before them, giving an index 0..C-1
			// whose name serves as both the screen title and the URL key.
			int pos = position - (mAdapter.mFeatureList.length+2);
			String categoryName = mAdapter.mCategoryList[pos];
			String reqURL = WoraraHelper.getCategoryURL(categoryName);
			RingtoneListActivity.startActivity(this, categoryName, reqURL);
		} else if (position == mAdapter.mCategoryList.length+2+mAdapter.mFeatureList.length) {
			Intent intent = new Intent(this, CategoryActivity.class);
			startActivity(intent);
		} else if (position == mAdapter.mCategoryList.length+4+mAdapter.mFeatureList.length) {
			startActivity(new Intent(this, MyDownloadActivity.class));
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case NEWAPP_ALERT:
        {
        	// Built once for NEWAPP_ALERT from mAppFeed's fields, so they must be filled before
        	// showDialog. Install opens mUri with ACTION_VIEW, and any failure to start it is only
        	// logged; Later simply lets the dialog close.
        	dialog = new AlertDialog.Builder(HomeActivity.this)
        	.setTitle(mAppFeed.mTitle)
        	.setMessage(mAppFeed.mDesc)
        	.setPositiveButton("Install", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			try {
        				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAppFeed.mUri));
        				startActivity(intent);
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
        	})
        	.setNegativeButton("Later", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        		}
        	})
        	.create();
        }
        break;
        default:
        	// Unknown ids yield no dialog.
        	dialog = null;
            break;
        }
        return dialog;
    }
	
	/**
	 * All counts and positions derive from the three resource arrays plus four fixed rows: three
	 * headers and the All Categories link.
	 */
	private static class MyAdapter extends BaseAdapter {

		private String[] mFeatureList			= null;
		private String[] mCategoryList			= null;
		private String[] mMyList				= null;
		
		private String[] mAllCategoryItem		= {"All Categories"};
		
		private HomeActivity mActivity			= null;
		
		public MyAdapter(HomeActivity activity) {
			mActivity = activity;
			mFeatureList = mActivity.getResources().getStringArray(R.array.FEATURE_LIST);
			mCategoryList = mActivity.getResources().getStringArray(R.array.CATEGORY_SHORT_LIST);
			mMyList = mActivity.getResources().getStringArray(R.array.MY_LIST);
		}
		
		@Override
		public int getCount() {
			// Three headers, the single All Categories row and the arrays' items: with 3 features,
			// 5 categories and 2 personal items, this gives 14 rows.
			return mFeatureList.length + 2 + mCategoryList.length + mAllCategoryItem.length + 1 + mMyList.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			// Returning false tells the ListView that some rows are disabled, so it consults
			// isEnabled.
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// The three header rows at 0, F+1 and F+C+3 are not clickable.
			if (position == 0 || position == mFeatureList.length+1 || position == mFeatureList.length+1+mCategoryList.length+2) {
				return false;
			}
			
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// Rows are inflated once and then recycled; the ViewHolder caches the child views so
			// later calls skip findViewById.
			if (convertView == null) {
				view = LayoutInflater.from(mActivity).inflate(R.layout.home_list_item, parent, false);
				
				ViewHolder vh = new ViewHolder();
				vh.mTVHeader = (TextView) view.findViewById(R.id.Header);
				vh.mContentView = view.findViewById(R.id.ContentView);
				vh.mIconView = (ImageView) view.findViewById(R.id.Icon);
				vh.mTVText = (TextView) view.findViewById(R.id.Text);
				
				view.setTag(vh);
			}
			
			ViewHolder vh = (ViewHolder) view.getTag();
			
			// Every branch sets the header and content visibility itself, because a recycled row
			// may previously have been a header or an item.
			if (position == 0) {
				vh.mTVHeader.setVisibility(View.VISIBLE);
				vh.mContentView.setVisibility(View.GONE);
				vh.mTVHeader.setText("Featured");
			} else if (position == mFeatureList.length+1) {
				vh.mTVHeader.setVisibility(View.VISIBLE);
				vh.mContentView.setVisibility(View.GONE);
				vh.mTVHeader.setText("Categories");
			} else if (position == mFeatureList.length+2+mCategoryList.length) {
				vh.mTVHeader.setVisibility(View.GONE);
				vh.mContentView.setVisibility(View.VISIBLE);
				vh.mIconView.setVisibility(View.GONE);
				vh.mTVText.setText("All Categories");
				vh.mTVText.setTextAppearance(mActivity, R.style.ListLinkItem);
			} else if (position == mFeatureList.length+mCategoryList.length+3) {
				vh.mTVHeader.setVisibility(View.VISIBLE);
				vh.mContentView.setVisibility(View.GONE);
				vh.mTVHeader.setText("My Ringtones");
			} else {
				vh.mTVHeader.setVisibility(View.GONE);
				vh.mContentView.setVisibility(View.VISIBLE);
				vh.mIconView.setVisibility(View.VISIBLE);
				// Resets the link style that the All Categories row may have left on a recycled
				// view.
				vh.mTVText.setTextAppearance(mActivity, R.style.ListSimpleItem);
				
				// The index arithmetic mirrors onListItemClick: features start after one header,
				// categories after two headers, and personal items after three headers and the All
				// Categories row.
				if (position < mFeatureList.length+1) {
					vh.mTVText.setText(mFeatureList[position-1]);
				} else if (position < mFeatureList.length+1+mCategoryList.length+1){
					vh.mTVText.setText(mCategoryList[position-2-mFeatureList.length]);
				} else {
					vh.mTVText.setText(mMyList[position-4-mFeatureList.length-mCategoryList.length]);
				}
			}
			
			return view;
		}
		
		class ViewHolder {
			TextView mTVHeader;
			View mContentView;
			ImageView mIconView;
			TextView mTVText;
		}
	}
	
	/**
	 * Decides in its constructor whether to show the promotion on this launch and starts a
	 * background refresh of the cached feed, so the caller only reads mbShowDialog and the text
	 * fields afterwards.
	 */
	private class NewAppFeed {
		
		private static final String feedsFile			= "feeds";
		private static final String iconFile			= "icon";
		
		private JSONArray mAppFeeds						= null;
		public int mRunTimes							= 0;		// save run times of the app. every 4th run checks the feed
		
		public boolean mbShowDialog						= false;

		public String mTitle;
		public String mDesc;
		public String mUri;
		public String mIcon;
		
		public NewAppFeed(HomeActivity activity) {
			// set the app run times
			SharedPreferences settings = getSharedPreferences("Setting.stil.annn8.wago", Context.MODE_PRIVATE);
			// The stored count is read before it is incremented, so the first launch sees 0 and
			// checks the feed, as does every fourth launch after it (0, 4, 8, ...).
			mRunTimes = settings.getInt("run_time", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("run_time", mRunTimes+1);
			editor.commit();
			
			Log.e("Ringtones ", "Feed runtime : " + mRunTimes);

			if (mRunTimes%4 == 0) {
				if (readFeeds()) {		// read and parse the JSON document from the local storage
					// readFeeds has already required that the first entry's show is not "0" and
					// that its uri names no installed app; this step re-checks show and copies the
					// fields. Any JSON error leaves mbShowDialog false.
					if (mAppFeeds.length() > 0) {
						try {
							JSONObject appinfo = mAppFeeds.getJSONObject(0);
							
							if (!appinfo.getString("show").equals("0")) {
								mTitle = appinfo.getString("name");
								mDesc = appinfo.getString("descript");
								mUri = appinfo.getString("uri");
								mbShowDialog = true;
								
								Log.e("Ringtones ", "Feed show : true ");
							}
						} catch (Exception e) {
						}
					}
				}
			}
			
			// download the newest feeds from the app's server
			Thread thread =  new Thread() {
				public void run() {
					downloadFeeds();
				}
			};
			// Starts after the synchronous read, so a newly downloaded feed is only seen on a
			// later launch.
			thread.start();
		}
		
		// download the newest feeds from the app's server
		private void downloadFeeds() {
			try {
				// A null result writes nothing and keeps the previous cached file; on success the
				// file is replaced with the full UTF-8 text.
				String jsonFeed = NetUtils.loadString("http://feeds.example/mobile/ylgetfeed/?app=Ringtone");
				if (jsonFeed != null) {
					DataOutputStream feeds = new DataOutputStream(HomeActivity.this.openFileOutput(feedsFile, MODE_PRIVATE));
					feeds.write(jsonFeed.getBytes("UTF-8"));
					feeds.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// read and parse the JSON document from the local storage
		private boolean readFeeds() {
			// Reset first so that mAppFeeds is never null for the caller, even when reading fails.
			mAppFeeds = new JSONArray();
			
			InputStream feeds;
			try {
				// The downloaded copy takes priority; until a download has succeeded, the bundled
				// raw resource is used.
				feeds = HomeActivity.this.openFileInput(feedsFile);
			} catch (FileNotFoundException e) {
				feeds = getResources().openRawResource(R.raw.feed);
			}

			String json;
			try {
				InputStreamReader r = new InputStreamReader(feeds);

				char[] buf = new char[4096];
				StringBuilder s = new StringBuilder(4096);
				// Reads the whole stream in 4096-char chunks until read reports the end of the
				// stream.
				while (true) {
					int len = r.read(buf);
					if (len<=0) { break; }
					s.append(buf, 0, len);
				}
				json = s.toString();
			} catch (Exception e) {
				// A read error means no dialog; the finally block still closes the stream.
				return false;
			} finally {
				try {
					feeds.close();
				} catch (IOException e) {
				}
			}

			try {
				mAppFeeds = new JSONArray(json);

				// Only the first entry matters; an empty array throws JSONException and yields
				// false.
				JSONObject appinfo = mAppFeeds.getJSONObject(0);
				if (appinfo.getString("show").equals("0") == false) {
					String appUri = appinfo.getString("uri");
					// A promotion for an app that is already installed is suppressed.
					if (hasAppName(appUri)) {
						return false;
					} else {
						return true;
					}
				}
			} catch (JSONException e) {
			}
			return false;
		}
		
		/**
		 * Matches by suffix: returns true when the given uri ends with the package name of any app
		 * that has a launcher activity, e.g. a uri ending in "id=" followed by that package name.
		 * Apps without a launcher entry are never found.
		 */
		private boolean hasAppName(String appname) {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			PackageManager manager = HomeActivity.this.getPackageManager();
			List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);

			for (int i=0; i<apps.size(); i++) {
				ResolveInfo info = apps.get(i);

				if (appname.endsWith(info.activityInfo.applicationInfo.packageName)) {
					return true;
				}
			}

			return false;
		}
	}
}
