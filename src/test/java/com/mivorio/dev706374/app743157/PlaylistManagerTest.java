/*
 * Runs the same scenarios against six page playlist managers, each wrapped in a subclass whose
 * getResources serves string arrays from the static arrays map, so that the tests choose the files
 * and track types of an expansion. A local HttpServer serves FEED, and can hold a request on /slow
 * or answer 404 on /missing. Each intent goes through onHandleIntent by reflection on the calling
 * thread, and the main looper is then idled so that local broadcasts reach the receiver from
 * start(), which records them in got. ROWS gives every manager's class, action prefix and the
 * static setter and getter of its current playlist.
 */
package com.mivorio.dev706374.app743157;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extras share this one prefix, while actions, broadcasts and preferences use each page's own
	 * prefix from Row.
	 */
	static final String X = "com.mivorio.dev706374.app743157.PlaylistManager.extra.";
	/**
	 * Two items have enclosures and one has none; the server replaces URL with its own base, so
	 * the episode URLs point back to it, and the expected playlists hold Ep 2 then Ep 1 with the
	 * item without audio left out.
	 */
	static final String FEED = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
			+ "<itunes:author>Host</itunes:author><image><title>Logo</title></image>"
			+ "<item><title>Ep 2</title><description><![CDATA[Second <b>one</b>]]></description>"
			+ "<pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><enclosure url=\"URL/ep2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>No audio</title></item>"
			+ "<item><title>Ep 1</title><enclosure url=\"URL/ep1.mp3\"/></item></channel></rss>";

	/** The string arrays the managers read in place of a page's resource arrays, by id 1 to 4. */
	static final Map<Integer, String[]> arrays = new HashMap<>();

	/**
	 * Builds Resources on the same assets, metrics and configuration, overriding only the ids
	 * present in the map; any other id falls back to the real resources.
	 */
	static Resources withArrays(Context base) {
		Resources r = base.getResources();
		return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				return arrays.containsKey(id) ? arrays.get(id) : super.getStringArray(id);
			}
		};
	}

	/**
	 * Robolectric builds these subclasses in place of the managers, so every row reads its arrays
	 * through withArrays.
	 */
	public static class M266788 extends Audio266788_PlaylistManager {
		@Override public Resources getResources() { return withArrays(getBaseContext()); }
	}
	public static class M266790 extends Audio266790_PlaylistManager {
		@Override public Resources getResources() { return withArrays(getBaseContext()); }
	}
	public static class M267312 extends Audio267312_PlaylistManager {
		@Override public Resources getResources() { return withArrays(getBaseContext()); }
	}
	public static class M424475 extends Audio424475_PlaylistManager {
		@Override public Resources getResources() { return withArrays(getBaseContext()); }
	}
	public static class M424748 extends Audio424748_PlaylistManager {
		@Override public Resources getResources() { return withArrays(getBaseContext()); }
	}
	public static class M424749 extends Audio424749_PlaylistManager {
		@Override public Resources getResources() { return withArrays(getBaseContext()); }
	}

	/** One manager: its class, page number and the static set/get of its playlist. */
	static class Row {
		final Class<? extends IntentService> cls;
		final String prefix;
		final Consumer<Playlist> seed;
		final Supplier<Playlist> current;

		Row(Class<? extends IntentService> cls, String page, Consumer<Playlist> seed, Supplier<Playlist> current) {
			this.cls = cls;
			// For page "266788" this gives
			// "com.mivorio.dev706374.app743157.Audio266788.PlaylistManager.", ending in the dot
			// that start() and status() rely on.
			this.prefix = "com.mivorio.dev706374.app743157.Audio" + page + ".PlaylistManager.";
			this.seed = seed;
			this.current = current;
		}
	}

	/**
	 * The managers name their static accessors differently, hence a method reference pair for each
	 * row.
	 */
	static final Row[] ROWS = {
			new Row(M266788.class, "266788", Audio266788_PlaylistManager::setCurrentPlaylist, Audio266788_PlaylistManager::getCurrentPlaylist),
			new Row(M266790.class, "266790", Audio266790_PlaylistManager::setPlaylist, Audio266790_PlaylistManager::getPlaylist),
			new Row(M267312.class, "267312", Audio267312_PlaylistManager::setLoadedPlaylist, Audio267312_PlaylistManager::getLoadedPlaylist),
			new Row(M424475.class, "424475", Audio424475_PlaylistManager::setCurrentPlaylist, Audio424475_PlaylistManager::getCurrentPlaylist),
			new Row(M424748.class, "424748", Audio424748_PlaylistManager::setCurrentPlaylist, Audio424748_PlaylistManager::getCurrentPlaylist),
			new Row(M424749.class, "424749", Audio424749_PlaylistManager::setLoadedPlaylist, Audio424749_PlaylistManager::getLoadedPlaylist),
	};

	Application app;
	HttpServer server;
	String base;
	/**
	 * requested opens when /slow is hit, and release lets that request finish; release is opened
	 * only in tearDown.
	 */
	CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
	final List<String> got = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			if ("/slow".equals(path)) {
				requested.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException ignored) {
				}
			}
			// Every path gets the feed body, but /missing gets it with status 404.
			byte[] body = FEED.replace("URL", base).getBytes("UTF-8");
			ex.sendResponseHeaders("/missing".equals(path) ? 404 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		// A thread pool keeps one request that is blocked on /slow from holding up the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	@After
	public void tearDown() {
		// Opening release first frees any handler that is still waiting on /slow before the server
		// stops.
		release.countDown();
		server.stop(0);
	}

	/**
	 * Each call registers a new receiver; the receivers of earlier rows stay registered, but their
	 * filters use other prefixes, so got holds only this row's broadcasts, recorded as the suffix
	 * after the prefix plus ":STATUS" when that extra is present.
	 */
	IntentService start(Row row) {
		IntentService s = Robolectric.buildService(row.cls).create().get();
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				String status = i.getStringExtra(X + "STATUS");
				got.add(i.getAction().substring(row.prefix.length()) + (status == null ? "" : ":" + status));
			}
		};
		IntentFilter f = new IntentFilter();
		for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			f.addAction(row.prefix + "broadcast." + a);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(r, f);
		got.clear();
		return s;
	}

	/** The manager handles the intent as its worker thread would. */
	static void handle(IntentService s, Intent i) {
		try {
			Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			m.setAccessible(true);
			m.invoke(s, i);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Extras come as name and value pairs, and each name is prefixed with X by intentOf.
	 */
	void run(IntentService s, Row row, String action, Object... extras) {
		handle(s, new Intent(row.prefix + "action." + action).putExtras(intentOf(extras)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	String status(Row row) {
		// The preferences file is named by the prefix without its trailing dot, and STATUS is read
		// from it.
		return app.getSharedPreferences(row.prefix.substring(0, row.prefix.length() - 1), 0).getString("STATUS", null);
	}

	void setArrays(String[] files, String[] types) {
		// Ids 1 to 4 are the files, the titles (a copy of the files), null descriptions and the
		// track types, matching the ids in expandExtras.
		arrays.put(1, files);
		arrays.put(2, files.clone());
		arrays.put(3, new String[files.length]);
		arrays.put(4, types);
	}

	/** A page's seed: folder, modes and id, no tracks. */
	Playlist seed() {
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
		e.key = "Folder";
		e.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		e.id = "page";
		return e.build();
	}

	/**
	 * With SAVE_AFTER_EXPANDING set, a successful EXPAND is followed by a PLAYLIST_SAVED
	 * broadcast.
	 */
	Object[] expandExtras(String filename) {
		return new Object[] {"FILES_RES_ID", 1, "TITLES_RES_ID", 2, "DESCRIPTIONS_RES_ID", 3, "TRACK_TYPES_RES_ID", 4,
				"FILENAME", filename, "SAVE_AFTER_EXPANDING", true};
	}

	void setTimestamp(String file, long timestamp) throws Exception {
		JSONObject o;
		try (InputStream in = app.openFileInput(file)) {
			// The delimiter \A matches only at the start of input, so next() returns the whole
			// file as one token.
			o = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
		o.put("timestamp", timestamp);
		try (OutputStream out = app.openFileOutput(file, 0)) {
			out.write(o.toString().getBytes("UTF-8"));
		}
	}

	@Test
	public void savesAndLoadsAPlaylistAndReportsNoneAsNotLoaded() {
		for (Row row : ROWS) {
			IntentService s = start(row);
			Playlist p = new Playlist.PlaylistExpander("page", "Page")
					.expand(new String[] {"a.mp3", "/sdcard/b.mp3"}, new String[] {"A", "B"}, new String[2], new String[] {"asset", "file"})
					.build();
			p.setCurrentIndex(1);
			row.seed.accept(p);
			run(s, row, "SAVE", "FILENAME", "saved.json");
			// Clearing the seed means the playlist read back afterwards can only have come from
			// the file.
			row.seed.accept(null);
			run(s, row, "LOAD", "FILENAME", "saved.json");
			run(s, row, "LOAD", "FILENAME", "none.json");
			assertEquals(row.prefix, Arrays.asList("broadcast.PLAYLIST_SAVED", "broadcast.PLAYLIST_LOADED",
					"broadcast.PLAYLIST_NOT_LOADED:NOT_FOUND"), got);
			Playlist loaded = row.current.get();
			assertTrue(loaded.matches(p));
			assertEquals("B", loaded.getCurrentItem().title);
			// The "file" track type is loaded back as LOCAL_FILE, and current index 1 survives the
			// save.
			assertEquals(AudioItem.Type.LOCAL_FILE, loaded.getCurrentItem().type);
		}
	}

	@Test
	public void expandsAFeedEntryAndSaves() throws Exception {
		// An asset, a feed that expands into its episodes and a stream give 1 + 2 + 1 = 4 tracks
		// in that order.
		setArrays(new String[] {"intro.mp3", base + "/feed", base + "/live"}, new String[] {"asset", "podcast", "stream"});
		for (Row row : ROWS) {
			IntentService s = start(row);
			row.seed.accept(seed());
			run(s, row, "EXPAND", expandExtras("expanded.json"));
			assertEquals(row.prefix, Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), got);
			assertEquals("SAVED", status(row));
			Playlist p = row.current.get();
			assertEquals(4, p.size());
			assertEquals(Arrays.asList("intro.mp3", base + "/ep2.mp3", base + "/ep1.mp3", base + "/live"),
					Arrays.asList(p.getTrackId(0), p.getTrackId(1), p.getTrackId(2), p.getTrackId(3)));
			AudioItem ep2 = p.getItem(1);
			// The description keeps the CDATA markup as it is, and the artist, album and year come
			// from the channel's author, its title and the pubDate.
			assertEquals(Arrays.asList("Ep 2", "Second <b>one</b>", "Host", "Show", "2024"),
					Arrays.asList(ep2.title, ep2.description, ep2.artist, ep2.album, ep2.year));
			assertEquals(AudioItem.Type.REMOTE_FILE, ep2.type);
			assertEquals("page", p.id);
			assertEquals("Folder", p.folder);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
			// AudioService is handed the expanded playlist too
			AudioService audio = Robolectric.buildService(AudioService.class).create().get();
			// A new AudioService given only the id "page" and an index past the end still ends up
			// holding the four-track playlist.
			audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra("com.mivorio.dev706374.app743157.extra.PLAYLIST_ID", "page")
					.putExtra("com.mivorio.dev706374.app743157.extra.TRACK_INDEX", 9), 0, 1);
			assertEquals(row.prefix, 4, audio.getPlaylist().size());

			// The saved file has to read back into a playlist that matches the one in memory.
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.load(app, "expanded.json");
			assertTrue(loader.createPlaylist(app).matches(p));
		}
	}

	@Test
	public void cancelStopsAnExpansion() throws Exception {
		setArrays(new String[] {base + "/slow"}, new String[] {"podcast"});
		for (Row row : ROWS) {
			IntentService s = start(row);
			row.seed.accept(seed());
			// A new latch for each row, since the previous row already opened the old one.
			requested = new CountDownLatch(1);
			// This thread stands in for the IntentService worker, so the test thread can deliver
			// CANCEL through onStartCommand while the expansion waits on /slow.
			Thread worker = new Thread(() -> handle(s, new Intent(row.prefix + "action.EXPAND")
					.putExtras(intentOf(expandExtras("cancelled.json")))));
			worker.start();
			assertTrue(requested.await(10, TimeUnit.SECONDS));
			s.onStartCommand(new Intent(row.prefix + "action.CANCEL"), 0, 2);
			// The server holds /slow until tearDown or 10 s, so finishing within 5 s means the
			// expansion stopped without the response.
			worker.join(5000);
			assertFalse(row.prefix, worker.isAlive());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(row.prefix, Arrays.asList("broadcast.ERROR:CANCELLED_EXPANDING"), got);
			assertEquals("CANCELLED_EXPANDING", status(row));

			// A cancel that comes before the expansion is handled is told once, as cancelled
			IntentService early = Robolectric.buildService(row.cls).create().get();
			// CANCEL reaches this new instance before its EXPAND is handled.
			early.onStartCommand(new Intent(row.prefix + "action.CANCEL"), 0, 1);
			got.clear();
			run(early, row, "EXPAND", expandExtras("cancelled.json"));
			assertEquals(row.prefix, Arrays.asList("broadcast.ERROR:CANCELLED_EXPANDING"), got);
			assertEquals("CANCELLED_EXPANDING", status(row));
		}
	}

	Intent intentOf(Object[] extras) {
		Intent i = new Intent();
		for (int k = 0; k < extras.length; k += 2) {
			// The type of each value picks the putExtra overload, so MAX_AGE_MILLISECS has to be
			// passed as a long such as 0L, and any other type is cast to String.
			if (extras[k + 1] instanceof Integer)
				i.putExtra(X + extras[k], (Integer) extras[k + 1]);
			else if (extras[k + 1] instanceof Long)
				i.putExtra(X + extras[k], (Long) extras[k + 1]);
			else if (extras[k + 1] instanceof Boolean)
				i.putExtra(X + extras[k], (Boolean) extras[k + 1]);
			else
				i.putExtra(X + extras[k], (String) extras[k + 1]);
		}
		return i;
	}

	@Test
	public void staleOrBrokenFilesAndFailedFeedsAreNotLoaded() throws Exception {
		// /missing answers 404, so the final EXPAND ends in ERROR_EXPANDING.
		setArrays(new String[] {base + "/missing"}, new String[] {"podcast"});
		long day = 86400000L;
		for (Row row : ROWS) {
			IntentService s = start(row);
			row.seed.accept(seed());
			run(s, row, "SAVE", "FILENAME", "old.json");
			// A file a day and a minute old is STALE under the default limit but loads with a
			// two-day MAX_AGE_MILLISECS.
			setTimestamp("old.json", System.currentTimeMillis() - day - 60000);
			run(s, row, "LOAD", "FILENAME", "old.json");
			run(s, row, "LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 2 * day);
			// A timestamp a minute in the future is also reported STALE.
			setTimestamp("old.json", System.currentTimeMillis() + 60000);
			run(s, row, "LOAD", "FILENAME", "old.json");
			// a max age of 0 takes a file of any age
			run(s, row, "LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 0L);
			// The truncated JSON cannot be parsed, which is reported as ERROR_LOADING rather than
			// NOT_FOUND.
			try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
				out.write("{\"timestamp\": ".getBytes("UTF-8"));
			}
			run(s, row, "LOAD", "FILENAME", "broken.json");
			run(s, row, "EXPAND", expandExtras("failed.json"));
			assertEquals(row.prefix, Arrays.asList("broadcast.PLAYLIST_SAVED", "broadcast.PLAYLIST_NOT_LOADED:STALE",
					"broadcast.PLAYLIST_LOADED", "broadcast.PLAYLIST_NOT_LOADED:STALE", "broadcast.PLAYLIST_LOADED",
					"broadcast.PLAYLIST_NOT_LOADED:ERROR_LOADING", "broadcast.ERROR:ERROR_EXPANDING"), got);
		}
	}
}
