/*
 * Drives AudioService under Robolectric by calling onStartCommand directly and then advancing the
 * paused main looper's clock, so that preparation, playback progress and track ends all happen in
 * simulated time. A local broadcast receiver registered in setUp turns every broadcast from the
 * service into a short string, and take() returns and clears that list, so each assertion sees
 * only the events since the previous take. Every track is registered with ShadowMediaPlayer with a
 * length of LENGTH and a fixed preparation delay, which keeps the timing predictable. The tests
 * cover transport commands, repeat and shuffle modes, error broadcasts, and playlists that the
 * service loads on demand through a page's playlist manager.
 */
package com.mivorio.dev706374.app743157;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Every action, extra and broadcast name the service uses starts with this prefix, so the
	 * receiver can strip it off again.
	 */
	private static final String P = "com.mivorio.dev706374.app743157.";
	/**
	 * Duration in milliseconds of every track; MediaInfo(LENGTH, 100) also sets a 100 ms
	 * preparation delay, so idle(100) finishes preparing and idle(100 + LENGTH) covers preparing
	 * and playing a whole track.
	 */
	private static final int LENGTH = 1000;

	/**
	 * Filled in arrival order by the receiver and emptied by take().
	 */
	private final List<String> events = new ArrayList<String>();
	private AudioService service;
	/**
	 * Raised before each onStartCommand so every command gets a new start id, as the framework
	 * would give.
	 */
	private int startId;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(P + "broadcast." + b);
		// An intent matches only if all of its categories are in the filter, so listing
		// CATEGORY_DEFAULT lets broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A STATE extra replaces the action name, so a STATE_CHANGED to Playing is
				// recorded as "Playing", while the text or error message is appended after a
				// colon, as in "ERROR:Cannot play Track 1".
				String action = intent.getAction().substring((P + "broadcast.").length());
				if (intent.hasExtra(P + "extra.STATE")) action = intent.getStringExtra(P + "extra.STATE");
				if (intent.hasExtra(P + "extra.NOW_PLAYING_TEXT")) action += ":" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
				if (intent.hasExtra(P + "extra.ERROR_MESSAGE")) action += ":" + intent.getStringExtra(P + "extra.ERROR_MESSAGE");
				events.add(action);
			}
		}, filter);
		// Only created; every command reaches it through send() or a direct onStartCommand.
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	/** A playlist of a local file, a remote file and a live stream, then n - 3 more remote files. */
	private Playlist playlist(int n) {
		return playlist(P + "Audio266788", n);
	}

	/**
	 * Index 0 is a local path, index 2 a URL ending in /live typed as a stream, and the rest
	 * remote .mp3 URLs; for n = 3 that gives /sdcard/one.mp3, .../1.mp3 and .../2/live. Each
	 * source must be registered with ShadowMediaPlayer or it could not be prepared, and the
	 * descriptions are left null.
	 */
	private Playlist playlist(String id, int n) {
		String[] files = new String[n], titles = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = i == 0 ? "/sdcard/one.mp3" : "http://127.0.0.1:9/" + i + (i == 2 ? "/live" : ".mp3");
			titles[i] = "Track " + i;
			types[i] = i == 0 ? "file" : i == 2 ? "stream" : "remote";
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
		}
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(id, "Test");
		return e.expand(files, titles, new String[n], types).build();
	}

	private void send(String action, int index) {
		Intent intent = new Intent(P + "audio.action." + action);
		// A negative index leaves out TRACK_INDEX, as NEXT, PAUSE and STOP do.
		if (index >= 0) intent.putExtra(P + "extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, ++startId);
		// Runs what the command has already posted to the main looper, such as the local
		// broadcasts, before the caller asserts.
		idle(0);
	}

	private void idle(int ms) {
		// Moves the looper's clock forward by ms and runs every task that comes due, which is how
		// preparation delays and scheduled errors fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The events since the last call. */
	private String take() {
		String s = String.join(",", events);
		events.clear();
		return s;
	}

	@Test
	public void playsPausesResumesStopsAndSkipsThroughTracksOfDifferentTypes() {
		Playlist p = playlist(3);
		service.setPlaylist(p);
		// Track 1 is remote: PLAY first broadcasts TRACK_CHANGED, Preparing and the now playing
		// text, and Playing comes only once idle(100) covers the preparation delay.
		send("PLAY", 1);
		assertEquals("TRACK_CHANGED,Preparing,NOW_PLAYING_TEXT_CHANGED:Track 1", take());
		assertEquals("Track 1", service.getNowPlayingText());
		idle(100);
		assertEquals("Playing", take());
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals(AudioService.PlaybackState.Playing, p.playerState);
		// The foreground notification opens the page named by the playlist id and marks the intent
		// as coming from the notification.
		Intent page = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(P + "Audio266788", page.getComponent().getClassName());
		assertTrue(page.getBooleanExtra("fromNotification", false));

		// After 300 ms of play, PAUSE followed by PLAY of the same index has to resume at the
		// paused position rather than start again.
		idle(300);
		send("PAUSE", -1);
		assertEquals("Paused", take());
		int position = service.getCurrentPosition();
		send("PLAY", 1);
		assertEquals("Playing", take());
		assertEquals(position, service.getCurrentPosition());

		// NEXT moves 1 to 2, and two PREVIOUS commands move back to 0, the local file, which is
		// why isStreaming is false once it has prepared.
		send("NEXT", -1);
		assertEquals(2, p.getCurrentIndex());
		send("PREVIOUS", -1);
		send("PREVIOUS", -1);
		idle(100);
		assertEquals(0, p.getCurrentIndex());
		assertTrue(service.isPlaying() && !service.isStreaming());
		assertEquals("Track 0", service.getNowPlayingText());
		// Drops the events of the skips, which are not checked.
		take();

		// STOP has to leave the service unprepared, with position -1 and out of the foreground.
		send("STOP", -1);
		assertEquals("Stopped", take());
		assertFalse(service.isPrepared());
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void endOfTrackFollowsRepeatMode() {
		Playlist p = playlist(3);
		service.setPlaylist(p);
		send("PLAY", 1);
		// With the repeat mode the service starts with, the end of track 1 moves on to track 2,
		// and the end of the last track stops the service.
		idle(100 + LENGTH);
		assertEquals(2, p.getCurrentIndex());
		idle(100 + LENGTH);
		assertTrue(service.isStopped());

		// ONE_TRACK restarts track 2 when it ends; the extra 100 ms covers the new preparation,
		// whose Playing broadcast is the only event.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 2);
		idle(100 + LENGTH);
		assertEquals(2, p.getCurrentIndex());
		take();
		idle(100);
		assertEquals("Playing", take());

		// The mode is switched while track 2 plays; LENGTH later the last track ends and
		// ALL_TRACKS wraps around to index 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		idle(LENGTH);
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void shuffledPlaylistPlaysInItsOwnOrder() {
		Playlist p = playlist(10);
		// Shuffling with 0 as the current track before the service gets the playlist means nine
		// NEXT commands must visit 1 to 9 once each, never 0, and not in plain order.
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(0);
		p.shuffle();
		service.setPlaylist(p);
		send("PLAY", 0);
		List<Integer> played = new ArrayList<Integer>();
		for (int i = 0; i < 9; i++) {
			send("NEXT", -1);
			played.add(p.getCurrentIndex());
		}
		assertEquals(9, new HashSet<Integer>(played).size());
		assertFalse(played.contains(0));
		List<Integer> sequential = new ArrayList<Integer>();
		for (int i = 1; i < 10; i++) sequential.add(i);
		assertNotEquals(sequential, played);
	}

	@Test
	public void unplayableTrackEndsInErrorBroadcast() {
		Playlist p = playlist(3);
		// Preparing track 1 throws, so PLAY goes from TRACK_CHANGED straight to Stopped and an
		// error naming the title, with no Preparing or now playing text.
		ShadowMediaPlayer.addException(DataSource.toDataSource(p.getItem(1).uri), new IOException("Prepare failed"));
		service.setPlaylist(p);
		send("PLAY", 1);
		assertEquals("TRACK_CHANGED,Stopped,ERROR:Cannot play Track 1", take());

		// an error while playing ends the same way
		ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(p.getItem(0).uri)).scheduleErrorAtOffset(200, 1, -1004);
		send("PLAY", 0);
		idle(100 + 300);
		// Only the end is checked, because this PLAY first also broadcasts the track change,
		// Preparing and the text.
		assertTrue(take().endsWith("Playing,Stopped,ERROR:Cannot play Track 0"));
		assertTrue(service.isStopped());
	}

	/** PLAY of a playlist the service does not hold, carried out by its page's manager. */
	private void playSaved(String id, String file, boolean pageTakesOver) {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(P + "audio.action.PLAY");
		intent.putExtra(P + "extra.TRACK_INDEX", 1);
		intent.putExtra(P + "extra.PLAYLIST_ID", id);
		intent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio266788_PlaylistManager.getActionPrefix());
		intent.putExtra(P + "extra.TITLE", "Track 1");
		Intent load = Audio266788_PlaylistManager.createLoadIntent(context, file);
		// PendingIntents whose request code and intent action, data and component are equal are
		// shared instead of created anew, so each one asks RequestCodeGenerator for its request
		// code.
		intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(intent, 0, ++startId);
		// Called between the PLAY and the load result, so the service has to drop the waiting PLAY
		// once the playlist arrives.
		if (pageTakesOver) service.setRestart(false);
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(Audio266788_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
		idle(0);
	}

	@Test
	public void playOfAPlaylistItDoesNotHoldLoadsItThroughItsManager() throws Exception {
		// fresh ids, as the service keeps what the managers loaded
		String id = P + "Audio266788." + System.nanoTime();
		// Two files whose playlists differ only in id, each built with three tracks.
		new Playlist.PlaylistLoader(playlist(id, 3)).save(RuntimeEnvironment.getApplication(), "a.json");
		new Playlist.PlaylistLoader(playlist(id + "b", 3)).save(RuntimeEnvironment.getApplication(), "b.json");
		// The loaded playlist replaces the service's and starts at TRACK_INDEX 1 with the usual
		// start events.
		playSaved(id, "a.json", false);
		assertEquals(id, service.getPlaylist().id);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("TRACK_CHANGED,Preparing,NOW_PLAYING_TEXT_CHANGED:Track 1", take());

		// a page taking over drops the waiting PLAY
		playSaved(id + "b", "b.json", true);
		assertEquals(id, service.getPlaylist().id);
		assertEquals("", take());

		// The manager cannot load the file, so the service stops and reports an error that names
		// the track from the TITLE extra.
		playSaved(id + "c", "missing.json", false);
		assertEquals("Stopped,ERROR:Cannot load the playlist of Track 1", take());
	}
}
