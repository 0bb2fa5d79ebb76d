package stil.annn8.wago;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

import stil.annn8.wago.task.DownloadTask;

/** Downloads and My Ringtones. */
public class DownloadTest extends ServerTest {

	/** Runs the download that the detail screen started and hands its result back. */
	private static int download(RingtoneDetailActivity detail) throws InterruptedException {
		Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
		DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
		waitFor(activity::isFinishing);
		int result = shadowOf(activity).getResultCode();
		shadowOf(detail).receiveResult(intent, result, null);
		return result;
	}

	@Test
	public void downloadSavesTheFileAndShowsTheSetPanel() throws Exception {
		RingtoneDetailActivity detail = DetailTest.detail(DetailTest.KEY);
		detail.findViewById(R.id.DownloadBtn).performClick();
		assertEquals(Activity.RESULT_OK, download(detail));

		try (InputStream served = new URL("http://ringtones.example/mobile/audio/" + DetailTest.KEY).openStream()) {
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(DownloadTask.getDestFile(DetailTest.KEY).toPath()));
		}
		assertTrue(visible(detail.findViewById(R.id.SetPanel)));
		assertFalse(visible(detail.findViewById(R.id.DownloadPanel)));
		assertTrue(visible(DetailTest.detail(DetailTest.KEY).findViewById(R.id.SetPanel)));
	}

	@Test
	public void aFailedDownloadKeepsTheDownloadPanel() throws Exception {
		RingtoneDetailActivity detail = DetailTest.detail(DetailTest.KEY);
		DownloadActivity.startActivity(detail, 0, DetailTest.KEY, "http://ringtones.example/mobile/audio/none", "t",
				"a", 50, null);
		assertEquals(Activity.RESULT_CANCELED, download(detail));
		assertFalse(DownloadTask.isRingtoneExists(DetailTest.KEY));
		assertTrue(visible(detail.findViewById(R.id.DownloadPanel)));
	}

	@Test
	public void myRingtonesListsTheDownloadedOnes() throws Exception {
		DetailTest.downloaded("r101");
		DetailTest.downloaded("r102");
		MyDownloadActivity mine = Robolectric.buildActivity(MyDownloadActivity.class).setup().get();
		ListView list = mine.getListView();
		assertEquals(2, list.getAdapter().getCount());
		String key = (String) list.getAdapter().getItem(1);
		list.performItemClick(null, 1, 1);
		assertEquals(key, started().getStringExtra("rtkey"));
	}
}
