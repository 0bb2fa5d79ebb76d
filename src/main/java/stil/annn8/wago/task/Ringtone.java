/*
 * Holds one ringtone parsed from the site's JSON and registers saved files with MediaStore. The
 * constructor needs every listed field. mBmp is not read from JSON and stays null until
 * ThumbnailTask fills it. The three insert methods differ only in which one of the ringtone,
 * notification and alarm flags is true.
 */
package stil.annn8.wago.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ringtone as the site describes it. mRating runs from 0 to 100, mSize is in KB.
 */
public class Ringtone {
	public String mKey;
	public String mTitle;
	public String mArtist;
	public String mAuthor;
	public String mCategory;
	public int mRating;
	public int mDownloads;
	public int mSize;
	public String mDate;
	public String mLink;
	public String mThumbnail;
	public Bitmap mBmp;

	/**
	 * A missing field throws JSONException, so an incomplete object fails to build instead of
	 * leaving a field null.
	 */
	public Ringtone(JSONObject json) throws JSONException {
		mKey = json.getString("key");
		mTitle = json.getString("title");
		mArtist = json.getString("artist");
		mAuthor = json.getString("author");
		mCategory = json.getString("category");
		mRating = json.getInt("rating");
		mDownloads = json.getInt("downloads");
		mSize = json.getInt("size");
		mDate = json.getString("date");
		mLink = json.getString("link");
		mThumbnail = json.getString("thumb");
	}

	/**
	 * Builds a MediaStore row marked as ringtone and music. getContentUriForPath picks the content
	 * URI that matches where path lives. insert can return null, which callers must check.
	 */
	public static Uri insertRingtone(ContentResolver cv, String path, String title) {
		return insert(cv, path, title, true, false, false);
	}

	/**
	 * Writes the same row as insertRingtone but flags it as a notification sound.
	 */
	public static Uri insertNotification(ContentResolver cv, String path, String title) {
		return insert(cv, path, title, false, true, false);
	}

	/**
	 * Writes the same row flagged as an alarm sound.
	 */
	public static Uri insertAlarm(ContentResolver cv, String path, String title) {
		return insert(cv, path, title, false, false, true);
	}

	private static Uri insert(ContentResolver cv, String path, String title, boolean ringtone,
			boolean notification, boolean alarm) {

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtone);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, notification);
		values.put(MediaStore.Audio.Media.IS_ALARM, alarm);
		// Every row is also marked as music, whatever its use.
		values.put(MediaStore.Audio.Media.IS_MUSIC, true);

		Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);

		return cv.insert(uri, values);
	}
}
