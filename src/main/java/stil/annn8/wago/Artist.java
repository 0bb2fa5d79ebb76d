/*
 * Shows a paged list of ringtones for a fixed search, loading each page in two stages. A QueryTask
 * streams ringtones into the adapter through the QT_ callbacks, and when it ends without error a
 * ThumbnailTask fetches images and reports them through the TT_ callbacks. The mTask field doubles
 * as a busy flag, so the page buttons do nothing while a query runs, and the button panel only
 * reappears after thumbnails finish without error. Tapping a row opens that ringtone's detail
 * screen, the menu icon and menu key both show a selection dialog, and the back key asks before
 * ending the process.
 */
package stil.annn8.wago;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import stil.annn8.wago.task.QueryTask;
import stil.annn8.wago.task.Ringtone;
import stil.annn8.wago.task.ThumbnailTask;
import stil.annn8.wago.task.Util;
import stil.annn8.wago.task.WoraraHelper;

public class Artist extends ListActivity implements QueryTask.Listener,
        ThumbnailTask.Listener {
    /**
     * Set to null in onDestroy; the task callbacks check for null so that results arriving after
     * that are dropped.
     */
    private MyAdapter mAdapter = null;
    private View mLoadingProgBar = null;
    SelectDialog selectDialog;
    /**
     * Non-null exactly while a page query runs: it is set when a query starts and cleared in
     * QT_OnFinished.
     */
    private QueryTask mTask = null;
    /**
     * Kept so that a page change can cancel thumbnail downloads still running for the page being
     * replaced.
     */
    private ThumbnailTask mTaskTB = null;

    private View mBtnPanel = null;

    private static final String P_REQURL = "rurl";
    private static final String P_VIEWTITLE = "vtitle";

    /**
     * Packs the request URL and view title into the intent as extras under the P_ keys.
     */
    public static void startActivity(Context ctx, String viewTitle,
            String reqURL) {
        Intent intent = new Intent(ctx, Artist.class);
        intent.putExtra(P_REQURL, reqURL);
        intent.putExtra(P_VIEWTITLE, viewTitle);
        ctx.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// hide the title.

        setContentView(R.layout.ringtone_list);
        AdsView.createAdWhirl(this);

        selectDialog = new SelectDialog(this, R.layout.dialog);

        mLoadingProgBar = findViewById(R.id.LoadingProg);
        mLoadingProgBar.setVisibility(View.GONE);

        mBtnPanel = findViewById(R.id.BtnPanel);
        mBtnPanel.setVisibility(View.GONE);

        mAdapter = new MyAdapter(this);
        setListAdapter(mAdapter);

        // The first page comes from a fixed search started right here, and its URL is kept in the
        // adapter so that later page URLs can be derived from it.
        mAdapter.mReqURL = WoraraHelper.getSearchURL("Annie lennox");
        mTask = new QueryTask(this);

        mTask.execute(mAdapter.mReqURL);

        TextView titleView = (TextView) findViewById(R.id.ViewTitle);
        titleView.setText("Annie lennox Ringtone");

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
            public void onClick(View view) {
                // A click while a query is still running is ignored, so two pages never load into
                // the adapter at once.
                if (mTask != null) {
                    return;
                }

                // previousPage has already lowered nPage when it returns true, so the URL built
                // below asks for the new page; on page 0 nothing happens.
                if (mAdapter.previousPage()) {
                    // clear adapter
                    mAdapter.clear();

                    // Cancel pending thumbnail downloads
                    if (mTaskTB != null
                            && mTaskTB.getStatus() != AsyncTask.Status.FINISHED) {
                        // Cancelling keeps thumbnails for the old page's positions from being
                        // applied to rows of the new page.
                        mTaskTB.cancel(true);
                    }

                    mTask = new QueryTask(Artist.this);
                    mTask.execute(WoraraHelper.getPage(mAdapter.mReqURL,
                            mAdapter.nPage));
                }
            }
        });

        Button nextBtn = (Button) findViewById(R.id.NextPage);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mTask != null) {
                    return;
                }


                // nextPage advances nPage only when the current page looks full; its rules are on
                // that method.
                if (mAdapter.nextPage()) {
                    // clear adapter
                    mAdapter.clear();

                    // Cancel pending thumbnail downloads
                    if (mTaskTB != null
                            && mTaskTB.getStatus() != AsyncTask.Status.FINISHED) {
                        mTaskTB.cancel(true);
                    }

                    mTask = new QueryTask(Artist.this);
                    mTask.execute(WoraraHelper.getPage(mAdapter.mReqURL,
                            mAdapter.nPage));
                }
            }
        });

        // Makes sure a folder exists on external storage; mkdirs also creates any missing parent
        // folders.
        File sdCard = Environment.getExternalStorageDirectory();
        File dataDir = new File(sdCard.getPath() + "/AliciaKeysRingtones");

        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }

    }

    @Override
    public void onDestroy() {
        // The adapter is detached from the list before it is dropped, and the null mAdapter makes
        // later task callbacks skip their adapter work.
        getListView().setAdapter(null);

        mAdapter = null;

        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // getItem returns null for an out-of-range position, hence the check.
        Ringtone rt = mAdapter.getItem(position);

        if (rt != null) {
            // Only the ringtone's key is passed on to the detail screen.
            RingtoneDetailActivity.startActivity(this, rt.mKey);
        }

    }

    @Override
    public void QT_OnBegin() {
        Log.e("Ringtones ", "begin ");
        // The page buttons stay hidden for the whole load and come back only in TT_OnFinished.
        mBtnPanel.setVisibility(View.GONE);
        mLoadingProgBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void QT_OnFinished(boolean bError) {
        Log.e("Ringtones ", "finish ");
        mLoadingProgBar.setVisibility(View.GONE);
        // Clearing mTask, whether or not the query failed, ends the busy state that the page
        // buttons check.
        mTask = null;

        if (!bError && mAdapter != null) {
            // Thumbnails are fetched only after a successful query, for the ringtones that query
            // added to the adapter.
            mTaskTB = new ThumbnailTask(this);

            mTaskTB.execute(mAdapter.mRingtones
                    .toArray(new Ringtone[10]));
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
            // bFinished stays false while thumbnails load and becomes true only when they finish
            // without error.
            mAdapter.bFinished = false;
        }

        mLoadingProgBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void TT_OnFinished(boolean bError) {
        if (!bError) {
            if (mAdapter != null) {
                mAdapter.bFinished = true;
            }

            // On error the panel stays hidden, as QT_OnBegin left it.
            mBtnPanel.setVisibility(View.VISIBLE);
        }

        mLoadingProgBar.setVisibility(View.GONE);
    }

    @Override
    public void TT_OnThumbnailReady(int pos, Ringtone rt) {
        ListView listView = getListView();
        // Only rows currently on screen are updated here, and a row's child index is pos minus the
        // first visible position. For example, with first visible 3 and 5 children, positions 3 to
        // 7 are covered and pos 5 maps to child 2. getView draws rt.mBmp for rows whenever it is
        // set.
        int firstPos = listView.getFirstVisiblePosition();
        int count = listView.getChildCount();

        if (pos >= firstPos && pos < firstPos + count) {
            View v = listView.getChildAt(pos - firstPos);
            MyAdapter.ViewHolder vh = (MyAdapter.ViewHolder) v.getTag();

            vh.mIVThumbnail.setImageBitmap(rt.mBmp);
        }
    }

    // ------------------------------------------------------------------------
    // Private Class MyAdapter
    // ------------------------------------------------------------------------
    private static class MyAdapter extends BaseAdapter {
        /**
         * Holds the ringtones of the current page only; clear() empties it on each page change.
         */
        List<Ringtone> mRingtones = new LinkedList<Ringtone>();

        boolean bFinished = false;

        private Artist mActivity = null;

        private String mReqURL = null;
        /**
         * Zero-based page index, kept between 0 and 9 by nextPage and previousPage.
         */
        private int nPage = 0;

        public MyAdapter(Artist activity) {
            mActivity = activity;
        }

        /**
         * Caches one row's child views as the row view's tag, so getView and TT_OnThumbnailReady
         * avoid repeated findViewById lookups.
         */
        private class ViewHolder {
            TextView mTVTitle;
            ImageView mIVThumbnail;
            RatingBar mRating;
            TextView mArtist;
        }

        @Override
        public int getCount() {
            return mRingtones.size();
        }

        @Override
        public Ringtone getItem(int position) {
            Ringtone ringtone = null;

            // An out-of-range position is caught and turned into null instead of an exception.
            try {
                ringtone = mRingtones.get(position);
            } catch (Exception e) {
            }

            return ringtone;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            // A row is inflated only when no recycled view is given; recycled views already carry
            // their ViewHolder tag.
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

                if (rt.mBmp != null) {
                    vh.mIVThumbnail.setImageBitmap(rt.mBmp);
                } else {
                    // Rows without a downloaded image show the default thumbnail, which also
                    // replaces a recycled row's previous image.
                    vh.mIVThumbnail
                            .setImageResource(R.drawable.default_thumbnail);
                }

                vh.mArtist.setText(rt.mArtist);

                // mRating is scaled from a 0 to 100 score to five stars, so 80 gives 80 / 100 * 5
                // = 4 stars.
                vh.mRating.setRating(rt.mRating / 100.0f * 5.0f);
            }

            return view;
        }

        public void add(Ringtone rt) {
            mRingtones.add(rt);

            // Each add notifies the list, so ringtones appear one by one as the query delivers
            // them.
            notifyDataSetChanged();
        }

        public void clear() {
            mRingtones.clear();

            notifyDataSetChanged();
        }

        /**
         * A count that is not a multiple of 10 marks the last page: 7 results stop here, while 10
         * allow the next page, and an empty list also passes. Page 9 is the highest, which gives
         * at most ten pages.
         */
        public boolean nextPage() {
            if (mRingtones.size() % 10 != 0) {
                return false;
            }

            if (nPage == 9) {
                return false;
            }

            nPage++;
            return true;
        }

        /**
         * Returns false on the first page and leaves nPage unchanged; true means nPage was lowered
         * and the caller should reload.
         */
        public boolean previousPage() {
            if (nPage == 0) {
                return false;
            }

            nPage--;
            return true;
        }
    }

    // ------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single placeholder item, so that pressing the menu key leads to onMenuOpened.
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        if (selectDialog != null) {
            selectDialog.setCanceledOnTouchOutside(true);
            selectDialog.show();
        }

        // Returning false keeps the options menu from opening, so only the dialog is shown.
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 10000 builds a dialog; any other id yields null.
        if (id == 10000) {
            return Util.createDownloadDialog(this);
        }

        return null;
    }

    public void backDialog() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.dialog_title))
                .setIcon(R.drawable.info)
                .setMessage(getResources().getText(R.string.dialog_message))
                .setPositiveButton(
                        getResources().getText(R.string.dialog_positive),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                // System.exit ends the whole process, not just this activity.
                                System.exit(0);
                            }
                        })

                .setNegativeButton(
                        getResources().getText(R.string.dialog_negative),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        }).create();
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the exit confirmation instead of finishing the activity, and false is
        // returned for every key, this one included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backDialog();
        }
        return false;
    }
}
