/*
 * Builds each request URL by appending a path to BASE_URL and, for searches, a URL-encoded query
 * value.
 */
package stil.annn8.wago.task;

import java.net.URLEncoder;

/**
 * Builds the request URLs of the ringtone site's mobile API. Every URL carries a query, so a page
 * is one more parameter.
 */
public class WoraraHelper {

	private static final String BASE_URL = "http://ringtones.example/mobile/";

	public static String getSearchURL(String keyword) {
		return BASE_URL + "search/?q=" + encode(keyword);
	}

	public static String getCategoryListURL() {
		return BASE_URL + "categories/";
	}

	public static String getCategoryURL(String categoryName) {
		return BASE_URL + "search/?category=" + encode(categoryName);
	}

	public static String getWeeklyTopDownload() {
		return BASE_URL + "search/?sort=downloads";
	}

	public static String getLatestAdded() {
		return BASE_URL + "search/?sort=date";
	}

	public static String getByAuthor(String author) {
		return BASE_URL + "search/?author=" + encode(author);
	}

	public static String getByArtistURL(String artist) {
		return BASE_URL + "search/?artist=" + encode(artist);
	}

	public static String getRingtoneURL(String key) {
		return BASE_URL + "ringtone/?key=" + encode(key);
	}

	public static String getHotMusicURL() {
		return BASE_URL + "hot/";
	}

	/**
	 * Pages run from 0. A page already named in the URL is replaced, so a paged URL can be paged
	 * again.
	 */
	public static String getPage(String url, int page) {
		// For example, in getPage(getPage(url, 0), 1) the inner call appends "&page=0" and the
		// outer call removes it and appends "&page=1", which gives the same result as getPage(url,
		// 1).
		return url.replaceAll("&page=\\d+", "") + "&page=" + page;
	}

	private static String encode(String s) {
		try {
			// Values are form-encoded, so " lennox " becomes "+lennox+" and "&" becomes "%26",
			// which keeps a keyword from adding parameters.
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}
