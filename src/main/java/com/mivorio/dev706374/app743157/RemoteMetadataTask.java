/*
 * Fetches one SHOUTcast status line in the background and reports it on the main thread.
 * doInBackground builds the status url from the stream's protocol, host and port, reads the page
 * up to about MAX_PAGE_CHARS and hands the text to parse. On any failure it stores a code in error
 * and returns null. onPostExecute turns that null into onError followed by onInfo with the shared
 * empty info, so every completed run ends in exactly one onInfo call.
 */
package com.mivorio.dev706374.app743157;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a SHOUTcast stream's status from /7.html on the stream's own server.
 */
public class RemoteMetadataTask extends MetadataLoader<String, ShoutcastInfo> {
	/** The server answered, but not with a status line. */
	static final int ERROR_NOT_STATUS = -1;
	/** The stream's uri names no http(s) server to ask. */
	static final int ERROR_BAD_URI = -2;
	/** No answer: no server, or the connection failed. */
	static final int ERROR_CONNECTION = -3;

	// A status page is one short line; a server that sends its stream instead is not read further.
	private static final int MAX_PAGE_CHARS = 8192;

	/**
	 * Called on the main thread. On failure onError comes first, with the stream's uri and either
	 * a negative ERROR_ code or the server's HTTP status, then onInfo(ShoutcastInfo.empty()).
	 */
	public interface DownloadListener {
		void onInfo(ShoutcastInfo info);

		void onError(String url, int code);
	}

	private final DownloadListener listener;
	private String uri;
	/**
	 * Written in doInBackground together with uri and read in onPostExecute; it means something
	 * only when the result is null.
	 */
	private int error;

	public RemoteMetadataTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		uri = uris[0];
		URL statusUrl;
		try {
			URL streamUrl = new URL(uri);
			String protocol = streamUrl.getProtocol();
			if (!"http".equals(protocol) && !"https".equals(protocol)) {
				error = ERROR_BAD_URI;
				return null;
			}
			statusUrl = new URL(protocol, streamUrl.getHost(), streamUrl.getPort(), "/7.html");
		} catch (MalformedURLException e) {
			error = ERROR_BAD_URI;
			return null;
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)statusUrl.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// SHOUTcast serves the status page only to browsers, its stream to anyone else.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// The HTTP status is passed on as a positive code, for example 404, so the
				// listener can tell it from the negative ERROR_ codes.
				error = status;
				return null;
			}
			StringBuilder page = new StringBuilder();
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			char[] buffer = new char[1024];
			int count;
			// The limit is checked only before each read, so the text can run up to 1023
			// characters past MAX_PAGE_CHARS.
			while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
				page.append(buffer, 0, count);
			}
			reader.close();
			ShoutcastInfo info = parse(page.toString());
			if (info == null) {
				error = ERROR_NOT_STATUS;
			}
			return info;
		} catch (IOException e) {
			error = ERROR_CONNECTION;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			listener.onError(uri, error);
			info = ShoutcastInfo.empty();
		}
		listener.onInfo(info);
	}

	/**
	 * The page's text without its tags is one line:
	 * currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
	 * (the title may hold commas). Null when it is not such a line.
	 */
	static ShoutcastInfo parse(String page) {
		// Example: "<html><body>12,1,30,100,9,128,Song, Part 2</body></html>" loses its tags and
		// splits into six numbers and the title "Song, Part 2", because the limit of 7 leaves any
		// later commas in the last field.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// A page with fewer than six commas, such as a plain "It works!", is no status line.
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			// One non-numeric field among the first six, an empty one included, rejects the whole
			// line.
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
				fields[6].trim());
	}
}
