/*
 * Tests the audio cache: AudioCacheService, its map and its file transfer and network helpers. A
 * local server answers /track.mp3 as audio/mpeg and /page.mp3 as text/html with the same 40000
 * bytes, and records each request's Accept header. The service's local broadcasts are turned into
 * strings in heard, and each download progress event records the notification's progress as
 * "done/max". Services the app starts are run one at a time by runNext(). tearDown destroys every
 * bound controller and clears the in-memory map for audio_cache.dat, because that map is static
 * and would otherwise carry over to the next test.
 */
package com.mivorio.dev706374.app743157;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix shared by every action and extra name the tests build.
	 */
	private static final String P = "com.mivorio.dev706374.app743157.";
	/**
	 * 40000 zero bytes; this length is why the finished progress reads "40000/40000".
	 */
	private static final byte[] TRACK = new byte[40000];

	private HttpServer server;
	/**
	 * Synchronized because the server's handler threads add to it.
	 */
	private final List<String> accepts = Collections.synchronizedList(new ArrayList<>());
	private final List<String> heard = new ArrayList<>();
	private final List<String> progress = new ArrayList<>();
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
	private BroadcastReceiver receiver;
	private IntentFilter filter;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/track.mp3", "audio/mpeg");
		serve("/page.mp3", "text/html; charset=utf-8");
		server.start();
		filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// An intent filter matches only if it holds every category the intent carries, so
		// broadcasts that carry DEFAULT still get through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the part after the last dot, for example DOWNLOADED.
				String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				if (action.equals("PROGRESS")) {
					// What the download notification shows while the track comes in
					Notification shown = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
					progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
				} else {
					// The subject is FROM_URI, else FILE, else FILENAME. A save, for example, is
					// heard as "SAVED audio_cache.dat".
					String about = intent.getStringExtra(P + "extra.FROM_URI");
					about = (about != null) ? about : intent.getStringExtra(P + "extra.FILE");
					String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
					heard.add(action + " " + ((about != null) ? about : intent.getStringExtra(P + "extra.FILENAME"))
							+ ((message != null) ? ": " + message : ""));
				}
			}
		};
	}

	@After
	public void tearDown() {
		server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<AudioCacheService> each : controllers) {
			each.destroy();
		}
		// Clears the static map so the next test starts with nothing in memory.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	private void serve(String path, String type) {
		server.createContext(path, exchange -> {
			accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
			exchange.getResponseHeaders().add("Content-Type", type);
			exchange.sendResponseHeaders(200, TRACK.length);
			exchange.getResponseBody().write(TRACK);
			exchange.close();
		});
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private NotificationManager notifications() {
		return (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Creates the service and binds it the way the pages do; the test listens after the first one. */
	private AudioCacheService bind() {
		// Only create is run; binding is done by hand below.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// Registering only on the first bind keeps every broadcast from being heard twice.
		if (controllers.isEmpty()) {
			LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		}
		controllers.add(controller);
		// Unwraps the service from its ServiceBinder, as the pages do.
		return (AudioCacheService)((ServiceBinder<?>)controller.get().onBind(new Intent())).get();
	}

	private void send(String action, String uri, Intent extras) {
		Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// Every command is delivered with flags 0 and start id 1.
		controller.withIntent(intent).startCommand(0, 1);
	}

	/** Runs the next service the app started, as Android would, and delivers its broadcasts. */
	private Intent runNext() {
		Intent intent = shadowOf(app).getNextStartedService();
		// Any service that is not one of the first three is run as an AudioCacheUpdater.
		String name = intent.getComponent().getClassName();
		if (name.equals(FileDownloader.class.getName())) {
			Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
		} else if (name.equals(AudioCacheLoader.class.getName())) {
			Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
		} else if (name.equals(AudioCacheSaver.class.getName())) {
			Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
		} else {
			Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return intent;
	}

	/** Waits for a FileDeleteTask's background work and its result on the main thread. */
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 10 ms, idling the main looper each time so results posted back to it
		// are delivered.
		for (int i = 0; i < 500 && !done.getAsBoolean(); ++i) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private AudioCacheService downloaded(String uri) {
		AudioCacheService cache = bind();
		cache.selectCache("audio_cache.dat");
		// Selecting the cache starts a load, which is run here. heard is then cleared so only the
		// download's own events remain.
		runNext();
		heard.clear();
		send("DOWNLOAD", uri, null);
		runNext();
		return cache;
	}

	@Test
	public void downloadKeepsTheTrackThenAnswersAlreadyInCache() throws IOException {
		String uri = url("/track.mp3");
		AudioCacheService cache = downloaded(uri);

		File file = new File(cache.getCachedPath(uri));
		assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		assertEquals("audio/*", accepts.get(0));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(uri).status);
		assertTrue(cache.getItem(uri).downloaded);
		assertEquals(Arrays.asList("DOWNLOADING " + uri, "DOWNLOADED " + uri), heard);
		assertEquals(Arrays.asList("40000/40000"), progress);
		// The progress notification is gone once the download ends.
		assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));

		// Finishing the download queued a save, which writes the cache file.
		assertEquals(AudioCacheSaver.class.getName(), runNext().getComponent().getClassName());
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

		// A second request for a cached track is answered at once, starting no service and showing
		// no notification.
		send("DOWNLOAD", uri, null);
		assertEquals("ALREADY_IN_CACHE " + uri, heard.get(heard.size() - 1));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void aCancelQueuedBehindItsDownloadIsNoDownloadOfItsOwn() {
		String uri = url("/track.mp3");
		AudioCacheService cache = bind();
		cache.selectCache("audio_cache.dat");
		runNext();
		send("DOWNLOAD", uri, null);
		// Asked before the downloader took the download up, so the cancel waits behind it
		cache.cancelDownload(uri);
		runNext();
		heard.clear();
		// The queued CANCEL runs after the download has already finished, so it broadcasts nothing
		// and the item stays downloaded.
		assertEquals(P + "FileDownloader.action.CANCEL", runNext().getAction());
		assertEquals(Collections.emptyList(), heard);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(uri).status);
	}

	@Test
	public void downloadWithAutoplayFiresThePlayIntentOnceTheFileIsThere() {
		String uri = url("/track.mp3");
		AudioCacheService cache = bind();
		// The play intent is handed over as a PendingIntent and fired once the file is in place.
		PendingIntent play = PendingIntent.getService(app, 0,
				new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
		send("DOWNLOAD", uri, new Intent().putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
		runNext();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(P + "audio.action.PLAY", started.getAction());
		assertTrue(new File(cache.getCachedPath(uri)).exists());
	}

	@Test
	public void refusedContentTypeEndsInErrorAndKeepsNoFile() {
		String uri = url("/page.mp3");
		AudioCacheService cache = downloaded(uri);

		// text/html is refused as content for a track; the error message names the type.
		assertTrue(heard.get(heard.size() - 1).startsWith("ERROR " + uri + ": Refused content type text/html"));
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(uri).status);
		assertFalse(cache.getItem(uri).downloaded);
		assertFalse(new File(cache.getCachedPath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndBroadcastsDeleted() throws InterruptedException {
		String uri = url("/track.mp3");
		AudioCacheService cache = downloaded(uri);
		File file = new File(cache.getCachedPath(uri));

		send("DELETE", uri, null);
		// Deletion finishes in the background, so the test waits for the broadcast.
		waitFor(() -> heard.contains("DELETED " + uri));
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(uri));
	}

	@Test
	public void pageCacheIsMergedIntoTheSharedOneThenSavedAndLoadedBack() throws InterruptedException {
		// Port 1 is never contacted; the URL only serves as the item's key.
		String track = "http://127.0.0.1:1/b.mp3";
		String page = "Audio424748_cache.dat";
		// The page's own cache file, as AudioCacheUpdater writes it when one of its downloads ends
		Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED").setClass(app, AudioCacheUpdater.class)
				.putExtra(P + "extra.AUDIO_CACHE_FILENAME", page).putExtra(P + "extra.KEY", track)
				.putExtra(P + "extra.PATH", new File(AudioCacheMap.directory(), "b.mp3").getPath());
		// Writes the page's own cache file holding one downloaded item.
		Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);

		AudioCacheService cache = bind();
		cache.selectCache("audio_cache.dat");
		cache.mergeCache(page);
		// The merge starts two services, both run here, and afterwards the page's file is removed.
		runNext();
		runNext();
		waitFor(() -> !app.getFileStreamPath(page).exists());
		assertTrue(cache.isDownloaded(track));
		assertTrue(cache.getCachedPath(track).endsWith("/audio_cache/b.mp3"));
		// With the page's file gone, a second merge starts nothing.
		cache.mergeCache(page);
		assertNull(shadowOf(app).getNextStartedService());

		send("SAVE_CACHE", null, null);
		runNext();
		assertTrue(heard.contains("SAVED audio_cache.dat"));
		// Removed from controllers so tearDown does not destroy it a second time.
		controllers.remove(controller);
		controller.destroy();
		// Drop whatever the destroyed service started
		while (shadowOf(app).getNextStartedService() != null) {
		}
		// A new process: nothing is held in memory any more
		AudioCacheService.putCacheMap("audio_cache.dat", null);

		AudioCacheService again = bind();
		// Loading from disk refills the shared map that was just cleared.
		send("LOAD_CACHE", null, new Intent().putExtra(P + "extra.FILENAME", "audio_cache.dat"));
		runNext();
		again.selectCache("audio_cache.dat");
		assertTrue(again.isDownloaded(track));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, again.getItem(track).status);
	}

	@Test
	public void mapMergeAndStatusRules() throws IOException, InterruptedException {
		List<String> changes = new ArrayList<>();
		List<String> deleted = new ArrayList<>();
		// The delete listener records the key, the file name and whether the delete succeeded.
		AudioCacheMap mine = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + new File(path).getName() + " " + success));
		mine.statusListener = (uri, status) -> changes.add(uri + " " + status);

		// Only a real change of status is told; an empty uri is no item
		mine.setStatus("a", CacheItem.CacheStatus.QUEUED);
		mine.setStatus("a", CacheItem.CacheStatus.QUEUED);
		mine.setStatus("", CacheItem.CacheStatus.QUEUED);
		assertEquals(Arrays.asList("a QUEUED"), changes);
		assertFalse(mine.contains(""));
		assertEquals(CacheItem.CacheStatus.NONE, mine.getStatus("z"));

		File dir = AudioCacheMap.directory();
		dir.mkdirs();
		for (String name : new String[] {"a1", "b1", "b2"}) {
			new File(dir, name).createNewFile();
		}
		// A name already on disk is not handed out again
		assertFalse(new File(dir, mine.generateFileName("http://h/x.mp3")).exists());
		mine.setFileName("a", "a1");
		mine.setDownloaded("a", true);
		mine.setFileName("b", "b1");
		mine.setDownloaded("b", true);

		AudioCacheMap theirs = new AudioCacheMap(null);
		theirs.setStatus("a", CacheItem.CacheStatus.ERROR);
		theirs.setFileName("b", "b2");
		theirs.setDownloaded("b", true);
		theirs.setStatus("c", CacheItem.CacheStatus.DOWNLOADING);
		mine.merge(theirs);

		// The other map's items are newer, unless only this map's item has its file
		assertEquals(CacheItem.CacheStatus.QUEUED, mine.getStatus("a"));
		// a keeps its own file a1, since the other map has no file for it.
		assertTrue(mine.getPath("a").endsWith("/a1"));
		assertTrue(mine.getPath("b").endsWith("/b2"));
		// c exists only in the other map and is taken over along with its status.
		assertEquals(CacheItem.CacheStatus.DOWNLOADING, mine.getStatus("c"));
		// b's own file lost its item, so it is deleted and reported
		waitFor(() -> !deleted.isEmpty());
		assertEquals(Arrays.asList("b b1 true"), deleted);
		assertFalse(new File(dir, "b1").exists());
		assertTrue(new File(dir, "b2").exists());
	}

	@Test
	public void transferAndNetworkRules() throws IOException {
		File file = new File(app.getFilesDir(), "t.mp3");
		// Told to stop: the transfer ends and leaves no file
		FileTransfer.download(url("/track.mp3"), file, null, null, new FileTransfer.Listener() {
			public int chunkSize() {
				return 1;
			}

			public boolean onProgress(long progressBytes) {
				return true;
			}

			public void setTotalBytes(long totalBytes) {
				assertEquals(TRACK.length, totalBytes);
			}
		});
		assertFalse(file.exists());
		try {
			// A null listener is accepted, and a 404 is thrown as an IOException whose message
			// starts "HTTP 404".
			FileTransfer.download(url("/missing.mp3"), file, null, null, null);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("HTTP 404"));
		}

		ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// On Wi-Fi, downloading is allowed and the cache is usable.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(NetworkUtils.isDownloadAllowed());
		assertTrue(NetworkUtils.isCacheUsable());
		// On mobile data the network counts as available, but downloading is not allowed.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(NetworkUtils.isAvailable());
		assertFalse(NetworkUtils.isDownloadAllowed());

		// No network: a download is not even queued
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AudioCacheService cache = bind();
		// download returns false and neither queues a service nor shows a notification.
		assertFalse(cache.download(url("/track.mp3")));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
	}
}
