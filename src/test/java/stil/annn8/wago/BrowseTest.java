/*
 * Drives the home screen and the lists it opens through Robolectric and checks rows, searches,
 * sorting, categories and paging. Each test builds activities with setup and taps rows or buttons.
 * It then uses open to wait until a list has rows and its loading bar is hidden before it reads
 * adapter items. tap, open and item are shared with DetailTest.
 */
package stil.annn8.wago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stil.annn8.wago.task.HotMusic;
import stil.annn8.wago.task.Ringtone;
import stil.annn8.wago.task.WoraraHelper;

/** Home and the lists it opens. */
public class BrowseTest extends ServerTest {

	private HomeActivity home() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Taps a row of a list screen and returns what it started. */
	static Intent tap(ListActivity activity, int position) {
		// The position is also passed as the row id.
		activity.getListView().performItemClick(null, position, position);
		return started();
	}

	/** Starts a list screen for the intent and waits until its first page and thumbnails are in. */
	static <T extends ListActivity> T open(Class<T> type, Intent intent) throws InterruptedException {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// A list counts as loaded only when it has rows and LoadingProg is hidden.
		waitFor(() -> activity.getListView().getAdapter().getCount() > 0 && !visible(activity.findViewById(R.id.LoadingProg)));
		return activity;
	}

	static Ringtone item(ListActivity activity, int position) {
		// Assumes that the list's adapter holds Ringtone items.
		return (Ringtone) activity.getListView().getAdapter().getItem(position);
	}

	private static String text(ListActivity activity, int position, int id) {
		ListAdapter adapter = activity.getListView().getAdapter();
		// A fresh row view is built with no recycled view, so its text shows how the adapter binds
		// that position now.
		View row = adapter.getView(position, null, activity.getListView());
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void homeShowsItsSections() {
		HomeActivity home = home();
		// There are twelve rows: headers at 0, 4 and 10 with entries between them, and the header
		// at 10 cannot be clicked.
		assertEquals(12, home.getListAdapter().getCount());
		assertEquals("Featured", text(home, 0, R.id.Header));
		assertEquals("Hot", text(home, 1, R.id.Text));
		assertEquals("Latest", text(home, 3, R.id.Text));
		assertEquals("Categories", text(home, 4, R.id.Header));
		assertEquals("Pop", text(home, 5, R.id.Text));
		assertEquals("All Categories", text(home, 9, R.id.Text));
		assertEquals("My Ringtones", text(home, 10, R.id.Header));
		assertEquals("Downloaded Ringtones", text(home, 11, R.id.Text));
		assertFalse(home.getListAdapter().isEnabled(10));
	}

	@Test
	public void searchOpensMatchingRingtones() throws Exception {
		HomeActivity home = home();
		home.findViewById(R.id.SearchBtn).performClick();
		// With an empty keyword the search starts nothing.
		assertNull(started());

		((EditText) home.findViewById(R.id.Keyword)).setText(" lennox ");
		// The keyword is padded with spaces, yet it still returns one full page of ten ringtones
		// by the matching artist.
		home.findViewById(R.id.SearchBtn).performClick();
		Intent intent = started();
		assertEquals(RingtoneListActivity.class.getName(), intent.getComponent().getClassName());
		RingtoneListActivity list = open(RingtoneListActivity.class, intent);
		assertEquals("Search Results", ((TextView) list.findViewById(R.id.ViewTitle)).getText().toString());
		assertEquals(10, list.getListAdapter().getCount());
		for (int i = 0; i < 10; i++) {
			assertEquals("Annie Lennox", item(list, i).mArtist);
		}
	}

	@Test
	public void hotChartTapSearchesTheSong() throws Exception {
		// Row 1 of home is the hot chart, whose rows put a number counted from 1 before the song.
		HotMusicActivity hot = open(HotMusicActivity.class, tap(home(), 1));
		HotMusic first = (HotMusic) hot.getListAdapter().getItem(0);
		assertEquals("1. " + first.mSong, text(hot, 0, R.id.Title));
		assertEquals(first.mArtist, text(hot, 0, R.id.Artist));

		// Tapping a chart row searches for the song, and the first result carries its title.
		RingtoneListActivity list = open(RingtoneListActivity.class, tap(hot, 0));
		assertEquals(first.mSong, item(list, 0).mTitle);
	}

	@Test
	public void weeklyTopAndLatestComeInOrder() throws Exception {
		HomeActivity home = home();
		// Row 2 gives the weekly top by downloads and row 3 the latest by date; both must strictly
		// descend over their first ten.
		RingtoneListActivity top = open(RingtoneListActivity.class, tap(home, 2));
		RingtoneListActivity latest = open(RingtoneListActivity.class, tap(home, 3));
		for (int i = 1; i < 10; i++) {
			assertTrue(item(top, i - 1).mDownloads > item(top, i).mDownloads);
			assertTrue(item(latest, i - 1).mDate.compareTo(item(latest, i).mDate) > 0);
		}
	}

	@Test
	public void categoriesOpenTheirRingtones() throws Exception {
		HomeActivity home = home();
		// Row 5 opens the Pop category directly, and row 9 opens the full category list.
		RingtoneListActivity pop = open(RingtoneListActivity.class, tap(home, 5));
		assertEquals("Pop", item(pop, pop.getListAdapter().getCount() - 1).mCategory);

		CategoryActivity all = open(CategoryActivity.class, tap(home, 9));
		// The category name in row 1 must match every ringtone its list returns.
		String name = (String) all.getListView().getAdapter().getItem(1);
		RingtoneListActivity list = open(RingtoneListActivity.class, tap(all, 1));
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			assertEquals(name, item(list, i).mCategory);
		}
	}

	@Test
	public void aListTurnedWhileLoadingStillLoadsInFull() throws Exception {
		for (Class<? extends ListActivity> type : Arrays.asList(CategoryActivity.class, HotMusicActivity.class)) {
			List<Runnable> queued = new ArrayList<>();
			// holds the first query back until the screen has turned
			ShadowPausedAsyncTask.overrideExecutor(queued::add);
			// recreate destroys and rebuilds the activity, as a rotation does, while the first
			// query still waits in queued.
			ListActivity turned = Robolectric.buildActivity(type).setup().recreate().get();
			// The normal executor is restored before the held tasks run, so any task started
			// afterward runs normally.
			ShadowPausedAsyncTask.overrideExecutor(null);
			queued.forEach(Runnable::run);
			waitFor(() -> !visible(turned.findViewById(R.id.LoadingProg)));
			// The turned screen must end with as many rows as a screen opened fresh.
			assertEquals(open(type, null).getListView().getAdapter().getCount(), turned.getListView().getAdapter().getCount());
		}
	}

	@Test
	public void listPagesTenAtATimeWithThumbnails() throws Exception {
		// Home hands over a paged URL, which the list pages again
		String url = WoraraHelper.getLatestAdded();
		assertEquals(WoraraHelper.getPage(url, 1), WoraraHelper.getPage(WoraraHelper.getPage(url, 0), 1));
		// Row 2 is the weekly top list, and the paging panel is awaited before each click.
		RingtoneListActivity list = open(RingtoneListActivity.class, tap(home(), 2));
		String first = item(list, 0).mKey;
		waitFor(() -> visible(list.findViewById(R.id.BtnPanel)));

		list.findViewById(R.id.NextPage).performClick();
		waitFor(() -> visible(list.findViewById(R.id.BtnPanel)));
		// The second page is full, starts with a different key than the first, and every row has
		// its thumbnail.
		assertEquals(10, list.getListAdapter().getCount());
		assertFalse(first.equals(item(list, 0).mKey));
		for (int i = 0; i < 10; i++) {
			assertTrue(item(list, i).mBmp != null);
		}

		list.findViewById(R.id.NextPage).performClick();
		waitFor(() -> visible(list.findViewById(R.id.BtnPanel)));
		int last = list.getListAdapter().getCount();
		// The third page is the last one and holds between one and nine ringtones.
		assertTrue(last > 0 && last < 10);
		list.findViewById(R.id.NextPage).performClick();
		// Next on the last page leaves the list unchanged, and this is checked at once with no
		// wait.
		assertEquals(last, list.getListAdapter().getCount());

		// Two Previous clicks end on a full page, and one more shows the first page again with the
		// same first key.
		list.findViewById(R.id.PrePage).performClick();
		list.findViewById(R.id.PrePage).performClick();
		waitFor(() -> visible(list.findViewById(R.id.BtnPanel)) && list.getListAdapter().getCount() == 10);
		list.findViewById(R.id.PrePage).performClick();
		waitFor(() -> visible(list.findViewById(R.id.BtnPanel)));
		assertEquals(first, item(list, 0).mKey);
	}

	@Test
	public void aTappedRingtoneOpensItsDetail() throws Exception {
		RingtoneListActivity list = open(RingtoneListActivity.class, tap(home(), 3));
		Intent intent = tap(list, 2);
		assertEquals(RingtoneDetailActivity.class.getName(), intent.getComponent().getClassName());
		// The detail screen receives the key in the "rtkey" extra.
		assertEquals(item(list, 2).mKey, intent.getStringExtra("rtkey"));
	}
}
