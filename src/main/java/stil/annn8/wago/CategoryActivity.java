/*
 * Lists ringtone categories fetched by a CategoryTask, which calls CT_OnUpdate once per category
 * name and CT_OnFinished at the end. mTask is non-null only while that query runs.
 * onRetainNonConfigurationInstance relies on this to hand a finished adapter to the next instance
 * instead of querying again. Tapping a category opens the ringtone list for that category, and the
 * back button closes the screen.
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

import stil.annn8.wago.task.CategoryTask;
import stil.annn8.wago.task.WoraraHelper;

public class CategoryActivity extends ListActivity implements
        CategoryTask.Listener {
    private MyAdapter mAdapter = null;
    /**
     * Non-null only while the category query runs; it is cleared in CT_OnFinished and cancelled in
     * onDestroy.
     */
    private CategoryTask mTask = null;

    private View mLoadingProgBar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// hide the title.
        setContentView(R.layout.category);
        AdsView.createAdWhirl(this);

        mLoadingProgBar = findViewById(R.id.LoadingProg);
        mLoadingProgBar.setVisibility(View.GONE);

        // After a configuration change, the previous instance's adapter comes back with its
        // categories once its query has finished. The list is then reused, and no new query is
        // started.
        mAdapter = (MyAdapter) getLastNonConfigurationInstance();
        if (mAdapter == null) {
            mAdapter = new MyAdapter(this);
            getListView().setAdapter(mAdapter);

            mTask = new CategoryTask(this);
            mTask.execute(WoraraHelper.getCategoryListURL());
        } else {
            // A kept adapter still points at the destroyed activity, so it is rebound before
            // getView inflates rows with it.
            mAdapter.mActivity = this;
            getListView().setAdapter(mAdapter);
        }

        Button backBtn = (Button) findViewById(R.id.BackBtn);
        backBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // This runs before onDestroy, so clearing mAdapter there does not affect the object handed
        // over here. A list still loading is not kept, as onDestroy cancels its query.
        return mTask == null ? mAdapter : null;
    }

    @Override
    public void onDestroy() {
        // Cancelling stops a running query from delivering categories to this instance once it is
        // gone.
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }

        getListView().setAdapter(null);
        mAdapter = null;

        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The tapped row's name is turned into a request URL, and both are handed to the ringtone
        // list screen.
        String categoryName = mAdapter.getItem(position);
        String reqURL = WoraraHelper.getCategoryURL(categoryName);

        RingtoneListActivity.startActivity(this, categoryName, reqURL);
    }

    @Override
    public void CT_OnBegin() {
        mLoadingProgBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void CT_OnFinished(boolean bError) {
        mLoadingProgBar.setVisibility(View.GONE);
        // Clearing mTask, whether or not bError is set, marks the list as complete, which is what
        // lets it be kept across a configuration change.
        mTask = null;
    }

    @Override
    public void CT_OnUpdate(String categoryName) {
        // The null check drops names that arrive after onDestroy has released the adapter.
        if (mAdapter != null) {
            mAdapter.add(categoryName);
        }
    }

    // ------------------------------------------------------------------------
    // Class MyAdapter
    // ------------------------------------------------------------------------
    static protected class MyAdapter extends BaseAdapter {

        /**
         * Category names in the order the task delivered them.
         */
        private List<String> mCategoryList = new LinkedList<String>();

        private CategoryActivity mActivity = null;

        public MyAdapter(CategoryActivity activity) {
            mActivity = activity;
        }

        @Override
        public int getCount() {
            return mCategoryList.size();
        }

        @Override
        public String getItem(int pos) {
            String s = null;

            // An out-of-range position yields null rather than an exception, and getView then
            // leaves that row's text as it was.
            try {
                s = mCategoryList.get(pos);
            } catch (Exception e) {
            }

            return s;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View view = convertView;

            // Only a freshly inflated row gets a ViewHolder; recycled rows already carry theirs as
            // the tag.
            if (convertView == null) {
                view = LayoutInflater.from(mActivity).inflate(
                        R.layout.category_item, parent, false);

                ViewHolder vh = new ViewHolder();

                vh.mTVText = (TextView) view.findViewById(R.id.Text);

                view.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) view.getTag();
            String categoryName = getItem(pos);

            if (categoryName != null) {
                vh.mTVText.setText(categoryName);
            }

            return view;
        }

        public void add(String categoryName) {
            mCategoryList.add(categoryName);
            notifyDataSetChanged();
        }

        class ViewHolder {
            TextView mTVText;
        }
    }
}
