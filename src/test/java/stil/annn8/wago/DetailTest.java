/*
 * Checks the detail screen of one ringtone key: its fields, preview and playback, setting it as a
 * default sound, assigning it to a contact, sharing, and the rows that open related lists. Rows
 * replaces the MediaStore and Contacts providers, so the test can read back what the screen
 * inserted or updated. downloaded creates an empty file at the key's destination so that the
 * screen treats the ringtone as saved.
 */
package stil.annn8.wago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stil.annn8.wago.task.DownloadTask;
import stil.annn8.wago.task.MediaPlayerWrapper;
import stil.annn8.wago.task.Ringtone;

/** The detail screen of ringtone r101, as the stand-in server describes it. */
public class DetailTest extends ServerTest {

	static final String KEY = "r101";

	/** Stands in for a provider of the phone: keeps the rows it is given, by id. */
	static class Rows extends ContentProvider {
		/**
		 * Rows are keyed by their full URI, so an update of a URI replaces whatever values it
		 * held.
		 */
		final Map<Uri, ContentValues> rows = new HashMap<>();

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "audio/mpeg"; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The id is one more than the number of rows held, so the first insert into an empty
			// provider gets id 1.
			Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
			rows.put(row, values);
			return row;
		}

		@Override
		public int update(Uri uri, ContentValues values, String s, String[] a) {
			// Any URI is accepted and reported as one row changed, so the test can look the values
			// up by the contact's URI.
			rows.put(uri, values);
			return 1;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Every query gets the same two rows, ids 7 and 8 named Ann and Bob, whatever the
			// arguments; the projection must have exactly two columns or addRow throws.
			cursor.addRow(new Object[] { 7, "Ann" });
			cursor.addRow(new Object[] { 8, "Bob" });
			return cursor;
		}
	}

	/** Starts the detail screen of the key, as RingtoneDetailActivity.startActivity asks for it. */
	private static RingtoneDetailActivity start(String key) {
		// The key travels in the same "rtkey" extra that BrowseTest sees the list send.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RingtoneDetailActivity.class)
				.putExtra("rtkey", key);
		return Robolectric.buildActivity(RingtoneDetailActivity.class, intent).setup().get();
	}

	/**
	 * Waits until the thumbnail shows a bitmap decoded from a stream and loading is hidden, so
	 * every field has been filled.
	 */
	static RingtoneDetailActivity detail(String key) throws InterruptedException {
		RingtoneDetailActivity activity = start(key);
		ImageView thumbnail = activity.findViewById(R.id.Thumbnail);
		// the thumbnail comes from the server, not from the layout
		waitFor(() -> shadowOf(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()).getCreatedFromStream() != null
				&& !visible(activity.findViewById(R.id.LoadingProg)));
		return activity;
	}

	static void downloaded(String key) throws Exception {
		DownloadTask.getDestFile(key).getParentFile().mkdirs();
		// An empty file is enough, since isRingtoneExists only checks that the file exists.
		new FileOutputStream(DownloadTask.getDestFile(key)).close();
	}

	static Rows provide(String authority) {
		Rows rows = new Rows();
		// Calls to that authority then reach this Rows instance.
		ShadowContentResolver.registerProviderInternal(authority, rows);
		return rows;
	}

	private static String text(RingtoneDetailActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(RingtoneDetailActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void showsTheRingtone() throws Exception {
		RingtoneDetailActivity activity = detail(KEY);
		// key, title, artist, author, category, rating, downloads, size, date
		String[] f = Files.lines(Paths.get("stubs/catalog.tsv")).filter(l -> l.startsWith(KEY + "\t")).findFirst()
				.get().split("\t");
		assertEquals(f[1], text(activity, R.id.Title));
		assertEquals(f[2], text(activity, R.id.Artist));
		assertEquals(f[3], text(activity, R.id.Author));
		assertEquals(f[4], text(activity, R.id.Category));
		// Ratings from 0 to 100 map to five stars by dividing by 20, so 80 expects 4.0; half a
		// star of tolerance allows for rounding by the bar.
		assertEquals(Integer.parseInt(f[5]) / 20.0f, ((RatingBar) activity.findViewById(R.id.Rating)).getRating(), 0.5f);
		assertEquals(f[6], text(activity, R.id.Downloads));
		assertEquals(f[7] + "KB", text(activity, R.id.Size));
		assertEquals(f[8], text(activity, R.id.Date));
		// No file was downloaded here, so the download panel shows and the set panel stays hidden.
		assertTrue(visible(activity.findViewById(R.id.DownloadPanel)));
		assertFalse(visible(activity.findViewById(R.id.SetPanel)));
	}

	@Test
	public void anUnknownKeyShowsNoRingtone() throws Exception {
		RingtoneDetailActivity activity = start("none");
		waitFor(() -> !visible(activity.findViewById(R.id.LoadingProg)));
		// When no ringtone comes back, the content view stays hidden after loading ends.
		assertFalse(visible(activity.findViewById(R.id.ContentView)));
	}

	@Test
	public void previewStreamsTheLinkUntilStopped() throws Exception {
		RingtoneDetailActivity activity = detail(KEY);
		// Registers a one-second source with no preparation delay for the preview link, so the
		// shadow player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://ringtones.example/mobile/audio/" + KEY),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		click(activity, R.id.PreviewBtn);
		// The connecting dialog shows at once, before the player starts off the main thread.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> visible(activity.findViewById(R.id.StopPreview)));
		assertFalse(visible(activity.findViewById(R.id.PreviewBtn)));

		click(activity, R.id.StopPreview);
		// Stopping swaps the buttons back at once, with no wait.
		assertTrue(visible(activity.findViewById(R.id.PreviewBtn)));
		assertFalse(visible(activity.findViewById(R.id.StopPreview)));
	}

	@Test
	public void aPreviewThatFailsTakesDownItsConnectingDialog() throws Exception {
		RingtoneDetailActivity activity = detail(KEY);
		click(activity, R.id.PreviewBtn);
		// 2 is the connecting dialog; no audio is known for the link here
		waitFor(() -> shadowOf(activity).getDialogById(2) == null);
		assertTrue(visible(activity.findViewById(R.id.PreviewBtn)));
	}

	@Test
	public void aFailingSourceIsReportedOnTheMainThread() throws Exception {
		List<String> calls = new ArrayList<>();
		MediaPlayerWrapper player = new MediaPlayerWrapper(new MediaPlayerWrapper.Listener() {
			public void MPW_OnPlaystart() { calls.add("start"); }
			public void MPW_OnPlayOver() { calls.add("over"); }
			public void MPW_OnError() { calls.add("error on main " + (Looper.myLooper() == Looper.getMainLooper())); }
		});
		// Stop on a fresh wrapper has nothing to release and must not fail.
		player.stop();
		// as the preview does, from a worker thread
		Thread worker = new Thread(() -> player.play(RuntimeEnvironment.getApplication(), "http://ringtones.example/mobile/audio/none"));
		worker.start();
		// join makes sure play has returned, so the listener call can only be waiting in the main
		// looper.
		worker.join();
		waitFor(() -> !calls.isEmpty());
		// The error is the only call, and it ran with the main looper as the current looper.
		assertEquals(Arrays.asList("error on main true"), calls);
		player.stop();
	}

	@Test
	public void playsTheDownloadedFileUntilStopped() throws Exception {
		downloaded(KEY);
		RingtoneDetailActivity activity = detail(KEY);
		// The downloaded file is played by its absolute path, so the media info is keyed the same
		// way.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DownloadTask.getDestFile(KEY).getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		click(activity, R.id.PlayBtn);
		// StopBtn shows right after the click.
		assertTrue(visible(activity.findViewById(R.id.StopBtn)));
		// the player reports its start through the preview buttons, which are hidden here
		waitFor(() -> visible(activity.findViewById(R.id.StopPreview)));

		click(activity, R.id.StopBtn);
		assertTrue(visible(activity.findViewById(R.id.PlayBtn)));
		assertFalse(visible(activity.findViewById(R.id.StopBtn)));
	}

	@Test
	public void setAsMakesTheDefaultOfEachType() throws Exception {
		// MediaStore inserts land in media, so each row can be read back through the default's
		// URI.
		Rows media = provide(MediaStore.AUTHORITY);
		downloaded(KEY);
		RingtoneDetailActivity activity = detail(KEY);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
				MediaStore.Audio.Media.IS_ALARM };
		String[] words = { "ringtone", "notification sound", "alarm sound" };
		// Each pass picks one dialog item. It checks that the matching default points at a row for
		// the downloaded file with only that one flag set.
		for (int which = 0; which < 3; which++) {
			click(activity, R.id.SetBtn);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, types[which]);
			// The user id is stripped from the settings URI so that it matches the key the
			// provider stored.
			ContentValues row = media.rows.get(ContentProvider.getUriWithoutUserId(uri));
			assertEquals(DownloadTask.getDestFile(KEY).getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			for (int i = 0; i < 3; i++) {
				// For which = 1, only IS_NOTIFICATION must be true.
				assertEquals(i == which, row.getAsBoolean(flags[i]));
			}
			// The toast joins the shown title with the word for the chosen type.
			assertEquals(text(activity, R.id.Title) + " set as " + words[which], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void assignSetsTheContactsRingtone() throws Exception {
		Rows media = provide(MediaStore.AUTHORITY);
		Rows contacts = provide(ContactsContract.AUTHORITY);
		downloaded(KEY);
		click(detail(KEY), R.id.AssignBtn);
		// Assign inserts the file into MediaStore first, and that row's URI is what the contact
		// must get.
		Uri inserted = media.rows.keySet().iterator().next();

		// The chooser is built from the intent that the detail screen started.
		ContactActivity chooser = Robolectric.buildActivity(ContactActivity.class, started()).setup().get();
		ListView list = chooser.getListView();
		// Both rows from the Rows query are shown.
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is Bob with id 8, so the update must land on contact 8.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		ContentValues row = contacts.rows.get(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 8));
		assertEquals(inserted.toString(), row.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
		assertEquals("Ringtone assigned to Bob", ShadowToast.getTextOfLatestToast());
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void shareSendsThePageURL() throws Exception {
		click(detail(KEY), R.id.ShareBtn);
		// The started intent wraps the real send intent in EXTRA_INTENT, as a chooser does.
		Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the ringtone's page URL, built from its key.
		assertEquals("http://ringtones.example/mobile/show/" + KEY, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void moreRowsOpenTheirLists() throws Exception {
		RingtoneDetailActivity activity = detail(KEY);
		int[] ids = { R.id.Author, R.id.Artist, R.id.Category };
		for (int row = 1; row <= 3; row++) {
			// Rows 1 to 3 of the detail list open lists by author, artist and category.
			activity.getListView().performItemClick(null, row, row);
			RingtoneListActivity list = BrowseTest.open(RingtoneListActivity.class, started());
			Ringtone rt = BrowseTest.item(list, list.getListAdapter().getCount() - 1);
			String[] fields = { rt.mAuthor, rt.mArtist, rt.mCategory };
			// The last ringtone of each list must carry the same author, artist or category that
			// the detail screen shows.
			assertEquals(text(activity, ids[row - 1]), fields[row - 1]);
		}
	}
}
