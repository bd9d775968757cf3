/*
 * Keeps a fixed list of AudioItem rows together with a current row and a permutation, order, that
 * maps play positions to rows; next(), previous() and shuffle() move through positions and
 * translate them with at() and positionOf(). PlaylistExpander builds a playlist from a page's
 * string arrays, fetching RSS feeds for podcast entries, and PlaylistLoader writes one to a
 * private JSON file and reads it back. Both helpers use LoaderState, in which CANCELLED is final:
 * once it is set, no later state change is accepted.
 */
package com.mivorio.dev706374.app743157;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A page's tracks, with the current track, the play order and the repeat mode. The items never
 * change once built; shuffling changes only the play order, so an index always names the same row.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** How the playlist came to be: built from a page's resource arrays. */
	public enum Mode { AUTOMATIC }

	/** MANUAL: the user asked for the next track; AUTOMATIC: the current track ended. */
	public enum AdvanceType { MANUAL, AUTOMATIC }

	private static final Random random = new Random();


	public String id;
	public String name;
	/** Assets of this playlist live under assets/<folder>/. */
	public String folder;
	public Mode mode;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	/**
	 * Read by PlaylistAdapter to pick the current row's icon; this class never assigns it after
	 * construction.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/**
	 * order[pos] is the row played at position pos and always holds each row index once; it is
	 * read only in SHUFFLE mode, so SEQUENTIAL plays the rows in index order.
	 */
	private final int[] order;
	/**
	 * A row index, not a play position; -1 or any other out-of-range value means no track is
	 * current.
	 */
	private int currentIndex;

	Playlist(String id, String name, String folder, Mode mode, ShuffleMode shuffleMode, RepeatMode repeatMode,
			List<AudioItem> items, int currentIndex) {
		this.id = id;
		this.name = name;
		this.folder = folder;
		this.mode = mode;
		this.shuffleMode = shuffleMode;
		this.repeatMode = repeatMode;
		// Copies the list before wrapping it, so later changes to the caller's list don't reach
		// this playlist.
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
		this.currentIndex = currentIndex;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		// currentIndex is already set here, so a loaded shuffled playlist starts its new order
		// with its saved current track.
		if (shuffleMode == ShuffleMode.SHUFFLE)
			shuffle();
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Takes any value unchecked; an out-of-range index makes getCurrentItem() return null and
		// next() start again at the first position.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public String getTrackId(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares with AudioItem.sameAs and returns the first match, so a track listed twice
			// resolves to its earlier row.
			if (items.get(i).sameAs(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	/** The same playlist: the same id and the same tracks at the same rows. Not an identity check. */
	public boolean matches(Playlist other) {
		if (other == null)
			return false;
		// A null id never matches, not even another null id; play order, current track and modes
		// are not compared.
		boolean same = id != null && id.equals(other.id) && items.size() == other.items.size();
		for (int i = 0; same && i < items.size(); i++)
			same = items.get(i).sameAs(other.items.get(i));
		return same;
	}

	/**
	 * Called by the pages before they compare playlists; matches() keeps no results, so there is
	 * nothing to reset.
	 */
	public static void checkConsistency() {
	}

	public boolean isSameInstance(Object other) {
		return this == other;
	}

	/** True when both play the same tracks in the same order. */
	public boolean sameOrder(Playlist other) {
		if (other == null || other.size() != size())
			return false;
		for (int pos = 0; pos < size(); pos++) {
			// Compares row at(pos) on each side, so the same tracks in two different shuffles
			// differ here while matches() says they agree.
			if (!items.get(at(pos)).sameAs(other.items.get(other.at(pos))))
				return false;
		}
		return true;
	}

	/**
	 * Moves to the next track in play order. After the last track a MANUAL advance wraps to the
	 * first; an AUTOMATIC one wraps only with ALL_TRACKS, stays put with ONE_TRACK, and with OFF
	 * returns false (playback is over) leaving the current track as it is.
	 */
	public boolean next(AdvanceType type) {
		if (items.isEmpty())
			return false;
		// With no current track the first play position is taken whatever the advance type or
		// repeat mode, and that counts as a move.
		if (!isValidIndex(currentIndex)) {
			currentIndex = at(0);
			return true;
		}
		// An automatic advance under ONE_TRACK keeps the current row, so the caller plays the same
		// track again.
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		// Works in play positions: in SHUFFLE with order {2,0,1} and current row 0, position 1
		// becomes 2 and row 1 is next; from row 1 at the last position a MANUAL advance wraps to
		// row 2.
		int pos = positionOf(currentIndex) + 1;
		if (pos >= items.size()) {
			if (type == AdvanceType.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			pos = 0;
		}
		currentIndex = at(pos);
		return true;
	}

	/** Moves to the previous track in play order, wrapping from the first to the last. */
	public boolean previous() {
		if (items.isEmpty())
			return false;
		// With no current track it acts as if at position 0, so it lands on the last position.
		int pos = isValidIndex(currentIndex) ? positionOf(currentIndex) : 0;
		// Wraps whatever the repeat mode; in SEQUENTIAL with three rows, row 0 goes to row 2 and
		// row 2 to row 1.
		currentIndex = at(pos == 0 ? items.size() - 1 : pos - 1);
		return true;
	}

	/** A new random play order that starts with the current track. */
	public void shuffle() {
		// Fisher–Yates over the whole array, so every permutation is equally likely whatever order
		// it held before.
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
		// The current row is then swapped into position 0, so next() from it walks the rest of the
		// new order; with no current track the order stays fully random.
		if (isValidIndex(currentIndex)) {
			int pos = 0;
			while (order[pos] != currentIndex)
				pos++;
			order[pos] = order[0];
			order[0] = currentIndex;
		}
	}

	/** True when the page's types array holds an entry that expanding turns into other tracks. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// Scans only up to the shorter of the two arrays; PODCAST is the only type that expands.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PODCAST)
				return true;
		}
		return false;
	}

	private int at(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * The inverse of at(); -1 comes back only for a row that is missing from order.
	 */
	private int positionOf(int index) {
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return index;
		for (int pos = 0; pos < order.length; pos++) {
			if (order[pos] == index)
				return pos;
		}
		return -1;
	}

	/**
	 * Builds a playlist from a page's four parallel arrays; expand() also replaces each podcast
	 * entry by the tracks of its feed. Cancelling stops the expansion between entries and aborts a
	 * feed download.
	 */
	public static class PlaylistExpander {
		/** The playlist's folder. */
		public String key;
		public String id;
		/**
		 * Defaults for the built playlist; they must be set before build() to take effect.
		 */
		public Mode mode = Mode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Read and written only under this object's lock, through setState() and the query
		 * methods, so cancel() can be called from a thread other than the one running expand().
		 */
		private PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		/**
		 * Holds the open feed download, or null between downloads, so cancel() can disconnect it
		 * from another thread; volatile so that thread sees the current value.
		 */
		private volatile HttpURLConnection connection;

		/** For a page: the id is its class name and the name its title. */
		public PlaylistExpander(Context context) {
			id = context.getClass().getName();
			name = String.valueOf(context instanceof Activity ? ((Activity) context).getTitle()
					: context.getApplicationInfo().loadLabel(context.getPackageManager()));
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of the given resource arrays as they are, without expanding any. */
		public PlaylistExpander loadTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(typesResId);
			// The four arrays are read in parallel up to the length of files, so each of the
			// others must be at least that long.
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(AudioItem.Type.parse(types[i]), files[i], titles[i], descriptions[i], null, null, null));
			return this;
		}

		/** Adds the tracks of the arrays, each podcast entry replaced by its feed's tracks. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (!setState(PlaylistLoader.LoaderState.RUNNING))
				return this;
			try {
				// Cancellation is checked between entries; an entry already being read either
				// finishes or is aborted by cancel()'s disconnect.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.Type type = AudioItem.Type.parse(types[i]);
					if (type == AudioItem.Type.PODCAST)
						items.addAll(readFeed(files[i]));
					else
						items.add(new AudioItem(type, files[i], titles[i], descriptions[i], null, null, null));
				}
				// Stays CANCELLED if a cancel came in after the last entry, because setState()
				// refuses to leave that state.
				setState(PlaylistLoader.LoaderState.DONE);
			} catch (IOException | XmlPullParserException e) {
				// a cancel aborts the download with an IOException; that stays CANCELLED
				if (setState(PlaylistLoader.LoaderState.FAILED))
					e.printStackTrace();
			}
			return this;
		}

		/** The playlist, or null when the expansion failed. */
		public Playlist build() {
			// A cancelled expansion still builds, holding the entries added before the cancel;
			// only FAILED gives null.
			if (state == PlaylistLoader.LoaderState.FAILED)
				return null;
			// Built with current index -1, so no track is current until one is chosen.
			return new Playlist(id, name, key, mode, shuffleMode, repeatMode, items, -1);
		}

		public void cancel() {
			// The state is set before disconnecting, so a download that fails from the disconnect
			// sees CANCELLED and doesn't turn it into FAILED.
			setState(PlaylistLoader.LoaderState.CANCELLED);
			// Reads the volatile field once, so a concurrent reset to null between the check and
			// the call can't reach disconnect().
			HttpURLConnection c = connection;
			if (c != null)
				c.disconnect();
		}

		public synchronized boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public synchronized boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		/** Not started yet. */
		public synchronized boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		/** Sets the state unless cancelled; returns false when cancelled. */
		private synchronized boolean setState(PlaylistLoader.LoaderState s) {
			if (state == PlaylistLoader.LoaderState.CANCELLED)
				return false;
			state = s;
			return true;
		}

		/** Each item of an RSS feed with an enclosure becomes a remote track. */
		private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Published before the cancel check, so a cancel() either sees this connection and
			// disconnects it, or ran earlier and is caught by the check.
			connection = c;
			if (isCancelled())
				throw new IOException("Cancelled");
			try {
				// Bounds the wait at 15 s to connect and 30 s per read; the platform default of
				// zero would wait with no limit on a stalled feed.
				c.setConnectTimeout(15000);
				c.setReadTimeout(30000);
				// Any code other than 200 fails the whole expansion, not just this entry.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
				InputStream in = c.getInputStream();
				try {
					return parseFeed(in);
				} finally {
					in.close();
				}
			} catch (RuntimeException e) {
				// a disconnect from cancel() may surface as one on some platforms
				if (isCancelled())
					throw new IOException("Cancelled", e);
				throw e;
			} finally {
				// Cleared before disconnecting, so a later cancel() finds no finished connection
				// to act on.
				connection = null;
				c.disconnect();
			}
		}

		private static List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
			XmlPullParser p = Xml.newPullParser();
			// prefixed names such as itunes:author are matched as written
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			p.setInput(in, null);
			// Each entry is the five-slot array described below; items without an enclosure url
			// are dropped after parsing.
			List<String[]> found = new ArrayList<String[]>();
			String channelTitle = null, channelAuthor = null;
			// uri, title, description, author, pubDate of the item being read
			String[] item = null;
			// depth counts open elements, so rss is 1, channel 2 and a channel child 3; itemDepth
			// is the depth of the open item, so only its direct children fill its fields.
			int depth = 0, itemDepth = -1;
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e == XmlPullParser.START_TAG) {
					depth++;
					String tag = p.getName();
					if ("item".equals(tag)) {
						item = new String[5];
						itemDepth = depth;
					} else if (item != null && depth == itemDepth + 1) {
						// Only the url attribute is read, and a later enclosure in the same item
						// replaces an earlier one's url.
						if ("enclosure".equals(tag))
							item[0] = p.getAttributeValue(null, "url");
						else if ("title".equals(tag))
							item[1] = p.nextText().trim();
						else if ("description".equals(tag))
							item[2] = p.nextText().trim();
						else if ("itunes:author".equals(tag))
							item[3] = p.nextText().trim();
						else if ("pubDate".equals(tag))
							item[4] = p.nextText().trim();
					} else if (item == null && depth == 3) {
						// rss/channel/<tag>
						if ("title".equals(tag))
							channelTitle = p.nextText().trim();
						else if ("itunes:author".equals(tag))
							channelAuthor = p.nextText().trim();
					}
					// nextText() moved to the END_TAG
					if (p.getEventType() == XmlPullParser.END_TAG)
						depth--;
				} else if (e == XmlPullParser.END_TAG) {
					// The item's array is stored when its end tag comes back at itemDepth, so
					// found keeps the feed's order.
					if (depth == itemDepth && "item".equals(p.getName())) {
						found.add(item);
						item = null;
						itemDepth = -1;
					}
					depth--;
				}
			}
			List<AudioItem> result = new ArrayList<AudioItem>();
			// The first stand-alone run of four digits in pubDate becomes the year; a five-digit
			// run doesn't match, as \b needs a boundary on both sides of the four digits.
			Pattern yearPattern = Pattern.compile("\\b(\\d{4})\\b");
			for (String[] f : found) {
				if (f[0] == null || f[0].length() == 0)
					continue;
				String year = null;
				if (f[4] != null) {
					Matcher m = yearPattern.matcher(f[4]);
					if (m.find())
						year = m.group(1);
				}
				// An item's own itunes:author wins over the channel's; the channel title becomes
				// the album.
				result.add(new AudioItem(AudioItem.Type.REMOTE_FILE, f[0], f[1], f[2],
						f[3] != null ? f[3] : channelAuthor, channelTitle, year));
			}
			return result;
		}
	}

	/**
	 * Saves a playlist to a JSON file in the app's files and loads one back: load() reads the file
	 * and its timestamp (the time it was saved), createPlaylist() makes the playlist from it.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded or saved file was saved, in ms since the epoch. */
		public long timestamp;

		/**
		 * Read only by save(); the no-argument constructor leaves it null, for loading.
		 */
		private final Playlist playlist;
		/**
		 * Set by a successful load() and read by createPlaylist(), which therefore needs such a
		 * load() first.
		 */
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** A missing file throws FileNotFoundException, an unreadable one IOException. */
		public void load(Context context, String filename) throws IOException {
			if (!start())
				return;
			try {
				InputStream in = context.openFileInput(filename);
				String text;
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					// Stops reading when cancelled mid-file; the check below then discards the
					// partial text.
					for (int n; (n = in.read(buf)) != -1 && !isCancelled(); )
						out.write(buf, 0, n);
					text = out.toString("UTF-8");
				} finally {
					in.close();
				}
				if (isCancelled())
					return;
				JSONObject o = new JSONObject(text);
				timestamp = o.getLong("timestamp");
				json = o;
				// finish() keeps CANCELLED if a cancel arrived during parsing, even though json
				// and timestamp are already set.
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException("Not a playlist: " + filename, e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist read by load(). */
		public Playlist createPlaylist(Context context) throws IOException {
			try {
				JSONArray a = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < a.length(); i++) {
					JSONObject o = a.getJSONObject(i);
					// Types are stored by enum name, so an unknown name throws
					// IllegalArgumentException, which is reported as Not a playlist like a missing
					// key.
					items.add(new AudioItem(AudioItem.Type.valueOf(o.getString("type")), string(o, "uri"),
							string(o, "title"), string(o, "description"), string(o, "artist"),
							string(o, "album"), string(o, "year")));
				}
				// The shuffle mode is restored by name, so a SHUFFLE playlist gets a new random
				// order that starts with the saved current row.
				return new Playlist(string(json, "id"), string(json, "name"), string(json, "folder"),
						json.isNull("mode") ? null : Mode.valueOf(json.getString("mode")),
						ShuffleMode.valueOf(json.getString("shuffleMode")),
						RepeatMode.valueOf(json.getString("repeatMode")), items, json.getInt("currentIndex"));
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Not a playlist", e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			start();
			try {
				JSONObject o = new JSONObject();
				// The same time goes into the file and, once the write succeeds, into timestamp,
				// so both agree.
				long now = System.currentTimeMillis();
				o.put("timestamp", now);
				o.put("id", playlist.id);
				o.put("name", playlist.name);
				o.put("folder", playlist.folder);
				// A null mode leaves the key out of the object, which isNull() reads back as null.
				o.put("mode", playlist.mode == null ? null : playlist.mode.name());
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("repeatMode", playlist.repeatMode.name());
				// Saves the row index, not the play position, so it still names the right track
				// whatever order the reload draws.
				o.put("currentIndex", playlist.currentIndex);
				JSONArray a = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject i = new JSONObject();
					i.put("type", item.type.name());
					i.put("uri", item.uri);
					i.put("title", item.title);
					i.put("description", item.description);
					i.put("artist", item.artist);
					i.put("album", item.album);
					i.put("year", item.year);
					a.put(i);
				}
				o.put("items", a);
				// MODE_PRIVATE replaces any existing file of this name in the app's private files.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(o.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				timestamp = now;
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		/** Not started yet. */
		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		private synchronized boolean start() {
			// A cancelled loader never starts or changes state again, as in
			// PlaylistExpander.setState().
			if (state == LoaderState.CANCELLED)
				return false;
			state = LoaderState.RUNNING;
			return true;
		}

		private synchronized void finish(LoaderState s) {
			if (state != LoaderState.CANCELLED)
				state = s;
		}

		private static String string(JSONObject o, String key) throws JSONException {
			// A missing key and a JSON null both come back as null instead of throwing.
			return o.isNull(key) ? null : o.getString(key);
		}
	}
}
