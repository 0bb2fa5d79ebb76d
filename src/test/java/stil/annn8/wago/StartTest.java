package stil.annn8.wago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stil.annn8.wago.bug.BugfulApp;
import stubs.RingtoneServer;

/** The Artist launcher, its select dialog, the new-app feed and the crash reports. */
public class StartTest extends ServerTest {

	private static void runTimes(int n) {
		RuntimeEnvironment.getApplication().getSharedPreferences("Setting.stil.annn8.wago", Context.MODE_PRIVATE)
				.edit().putInt("run_time", n).commit();
	}

	@Test
	public void artistPagesTheFixedSearchAndAsksBeforeLeaving() throws Exception {
		Artist artist = Robolectric.buildActivity(Artist.class).setup().get();
		waitFor(() -> visible(artist.findViewById(R.id.BtnPanel)));
		assertEquals(10, artist.getListAdapter().getCount());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "AliciaKeysRingtones").isDirectory());
		artist.findViewById(R.id.NextPage).performClick();
		waitFor(() -> visible(artist.findViewById(R.id.BtnPanel)));
		assertEquals(3, artist.getListAdapter().getCount());

		artist.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(artist.getString(R.string.dialog_message), shadowOf(leave).getMessage().toString());
		assertFalse(artist.isFinishing());
		leave.dismiss();

		artist.findViewById(R.id.menu).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof SelectDialog);
		ShadowDialog.getLatestDialog().dismiss();
		assertFalse(artist.onMenuOpened(0, null));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void selectDialogRows() throws Exception {
		SelectDialog dialog = new SelectDialog(Robolectric.setupActivity(HomeActivity.class), R.layout.dialog);
		dialog.show();
		dialog.findViewById(R.id.linear1).performClick();
		assertEquals("market", started().getData().getScheme());
		dialog.findViewById(R.id.linear2).performClick();
		assertEquals(MyDownloadActivity.class.getName(), started().getComponent().getClassName());
		dialog.findViewById(R.id.linear3).performClick();
		Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("The app of Ringtones "));
		assertFalse(dialog.isShowing());
	}

	private static String served() throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/feed-Ringtone.json")), "UTF-8");
	}

	/** Waits until the feed that Home fetches in the background is saved whole. */
	private static void fetched(Context context) throws Exception {
		File feeds = context.getFileStreamPath("feeds");
		String served = served();
		waitFor(() -> {
			try {
				return served.equals(new String(Files.readAllBytes(feeds.toPath()), "UTF-8"));
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void feedIsFetchedAndOfferedOnTheFourthRun() throws Exception {
		fetched(Robolectric.setupActivity(HomeActivity.class));
		assertNull(ShadowDialog.getLatestDialog());

		runTimes(4);
		Robolectric.setupActivity(HomeActivity.class);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		JSONObject entry = new JSONArray(served()).getJSONObject(0);
		assertEquals(entry.getString("name"), shadowOf(offer).getTitle().toString());
		assertEquals(entry.getString("descript"), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(entry.getString("uri"), started().getDataString());
	}

	@Test
	public void noOfferForAHiddenOrInstalledAppOrOnOtherRuns() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String[] feeds = { "[{\"name\":\"X\",\"descript\":\"Y\",\"show\":\"0\",\"uri\":\"market://details?id=example.x\"}]",
				"[{\"name\":\"X\",\"descript\":\"Y\",\"show\":\"1\",\"uri\":\"market://details?id=" + app.getPackageName() + "\"}]",
				served() };
		int[] runs = { 4, 8, 3 };
		for (int i = 0; i < feeds.length; i++) {
			Files.write(app.getFileStreamPath("feeds").toPath(), feeds[i].getBytes("UTF-8"));
			runTimes(runs[i]);
			Robolectric.setupActivity(HomeActivity.class);
			assertNull(ShadowDialog.getLatestDialog());
			fetched(app);
		}
	}

	@Test
	public void crashIsReportedThenHandedOn() throws Exception {
		Throwable[] handedOn = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		((BugfulApp) RuntimeEnvironment.getApplication()).onCreate();
		RingtoneServer.reports.clear();
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("crash for the report");
		});
		crashing.start();
		crashing.join();
		assertEquals("crash for the report", handedOn[0].getMessage());
		assertEquals(1, RingtoneServer.reports.size());
		assertEquals("stil.annn8.wago", RingtoneServer.reports.get(0).get("n"));
		assertTrue(RingtoneServer.reports.get(0).get("b").contains("IllegalStateException: crash for the report"));
	}
}
