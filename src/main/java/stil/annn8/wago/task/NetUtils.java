/*
 * Fetches a URL's whole body as a string and turns every failure into null.
 */
package stil.annn8.wago.task;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtils {

	/**
	 * Returns the body of the answer, or null when the request fails or is not answered with 200.
	 */
	public static String loadString(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			// The bytes are gathered first and decoded once, so a UTF-8 character split across two
			// reads is still decoded whole.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// disconnect runs on every exit, including the early null return.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
