/*
 * Runs playback as both a started and a bound service: pages bind through ServiceBinder to query
 * and seek, and start it with action intents that onStartCommand dispatches. A PLAY does one of
 * three things: resume the loaded track, switch to a playlist cached in loadedPlaylists, or send
 * the page's load PendingIntent and wait for the manager's broadcast. playTrack builds a fresh
 * MediaPlayer per track and prepares it asynchronously, and the prepared, completion and error
 * callbacks drive the state from there. Every state change goes through setState, which mirrors it
 * into the playlist and broadcasts it.
 */
package com.mivorio.dev706374.app743157;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the shared Playlist with a MediaPlayer. Pages bind to it for its state and send it the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it answers with local broadcasts and keeps a
 * notification that reopens the playing page while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.mivorio.dev706374.app743157.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	// The playlists the managers last loaded or expanded, by id, for a PLAY that names a playlist
	// this service does not hold.
	private static final Map<String, Playlist> loadedPlaylists = Collections.synchronizedMap(new HashMap<String, Playlist>());

	/**
	 * The track a PLAY waiting for its playlist to load starts at; see setRestart.
	 */
	public int startPosition;
	// True while a PLAY waits for the playlist manager; a page taking over clears it.
	private boolean restart;
	/**
	 * Listens for the manager's answer to a pending load. It is non-null only while a load waits,
	 * and cancelPendingLoad is the only place that unregisters and clears it.
	 */
	private BroadcastReceiver managerReceiver;

	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * Only setState assigns this, so every change is broadcast.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Kept across requests: a PLAY without EXTRA_PLAYER_TYPE reuses the last value.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/** Keeps a playlist a manager has loaded, for a later PLAY of it. */
	public static void onPlaylistLoaded(Playlist p) {
		// Keyed by id, so a later load of the same id replaces the earlier playlist; null is
		// ignored.
		if (p != null) loadedPlaylists.put(p.id, p);
	}

	/** Keeps a playlist a manager has rebuilt, in place of one loaded before. */
	public static void onPlaylistExpanded(Playlist p) {
		onPlaylistLoaded(p);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// PREVIOUS and NEXT do nothing when the playlist refuses to move. Otherwise they
			// restart from the beginning through playTrack, even when the target is the loaded
			// track.
			if (playlist != null && playlist.previous()) playTrack(playlist.getCurrentIndex());
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) playTrack(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The player is released and the pending load's receiver unregistered before the
		// notification goes, so neither player callbacks nor a manager's answer reach this
		// instance afterwards.
		releasePlayer();
		cancelPendingLoad();
		stopForeground(true);
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The track being played stays loaded; the next PLAY, NEXT or PREVIOUS uses this playlist. */
	public void setPlaylist(Playlist p) {
		playlist = p;
	}

	/** false drops a PLAY still waiting for its playlist to load. */
	public void setRestart(boolean restart) {
		this.restart = restart;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		if (currentItem == null) return "";
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether the track comes over the network. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	/** In ms, or -1 without a prepared track. */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** In ms, or -1 without a prepared track. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		// Ignored while Preparing or Stopped. The broadcast carries the requested ms, not the
		// position the player lands on.
		if (!isPrepared()) return;
		player.seekTo(ms);
		Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, ms);
		broadcaster.sendBroadcast(intent);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// With no playlist the mode is dropped, and getRepeatMode reports OFF.
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private void play(Intent intent) {
		// The extra is an ordinal into PlayerType, defaulting to the current type.
		playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType.ordinal())];
		// The default index comes from the playlist held before any switch below. E.g. if the old
		// playlist is at track 3 and a PLAY names another id without an index, track 3 of the new
		// playlist plays.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A PLAY naming the held playlist, or naming none, keeps it. Another id is looked up in
		// loadedPlaylists, and if absent it is loaded through its manager.
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			Playlist loaded = loadedPlaylists.get(id);
			if (loaded == null) {
				loadAndPlay(intent, id, index);
				return;
			}
			playlist = loaded;
		}
		if (playlist == null) {
			fail(getString(R.string.audio_error_no_track));
			return;
		}
		AudioItem item = playlist.getItem(index);
		// PLAY of the loaded track resumes it rather than starting it again.
		if (item != null && item.sameAs(currentItem) && state != PlaybackState.Stopped) {
			// The index is still stored; a Playing track is left untouched, and a Preparing one
			// keeps preparing.
			playlist.setCurrentIndex(index);
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		playTrack(index);
	}

	/** Starts the playlist's track at index from the beginning; an index off the list stops. */
	private void playTrack(int index) {
		// playlist must be non-null here. A null item, such as for an index past the end, stops
		// the service instead of playing.
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		// The previous player is released before the new one is built, so at most one MediaPlayer
		// exists at a time.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// PARTIAL_WAKE_LOCK keeps the CPU running during playback with the screen off; it needs
		// the WAKE_LOCK permission.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Sent before the data source is set, so pages hear of the new track even if opening it
		// fails next.
		broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
		try {
			if (item.isAsset()) {
				// Asset entries are names relative to the playlist's folder under assets, e.g.
				// folder tours and uri intro.mp3 open tours/intro.mp3. openFd works only on assets
				// stored uncompressed.
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// setDataSource takes its own duplicate of the descriptor, so ours is closed once
				// the source is set.
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException | IllegalArgumentException e) {
			// A bad source stops the service through fail, and the state never reaches Preparing.
			fail(getString(R.string.audio_error_playing, getNowPlayingText()));
			return;
		}
		// Asynchronous so that network sources do not block the main thread; onPrepared starts
		// playback, or onError reports the failure.
		player.prepareAsync();
		setState(PlaybackState.Preparing);
		Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcaster.sendBroadcast(text);
		// Each new track rebuilds the notification with its title and calls startForeground again.
		showNotification();
	}

	private void pause() {
		// Only a Playing track pauses. A PAUSE during Preparing is ignored, and onPrepared will
		// still start that track.
		if (state != PlaybackState.Playing) return;
		player.pause();
		setState(PlaybackState.Paused);
	}

	private void stop() {
		releasePlayer();
		// The playlist stays set. stopSelf ends the service only once no page is still bound.
		currentItem = null;
		stopForeground(true);
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** The end of a track: the playlist's repeat and shuffle decide what comes next. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// a page may have taken the playlist away while the track played
		if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.audio_error_playing, getNowPlayingText()));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion, which would advance the playlist.
		return true;
	}

	/** Stops and tells the pages why. */
	private void fail(String message) {
		// stop runs first, so pages get the STATE_CHANGED to Stopped before the ERROR with its
		// message.
		stop();
		Intent intent = broadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Asks the page's playlist manager to load the playlist a PLAY names, and plays its track
	 * once the manager reports it loaded, unless a page has taken over by then.
	 */
	private void loadAndPlay(Intent intent, final String id, int index) {
		String extraTitle = intent.getStringExtra(EXTRA_TITLE);
		final String title = extraTitle != null ? extraTitle : id;
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		// Only one load waits at a time: a newer PLAY drops the older one's receiver, even when
		// this one then fails for a missing extra.
		cancelPendingLoad();
		if (loadIntent == null || managerPrefix == null) {
			fail(getString(R.string.audio_error_playlist_not_loaded, title));
			return;
		}
		// Stored in a field rather than captured, so a page that changes startPosition while the
		// load waits changes where playback starts.
		startPosition = index;
		restart = true;
		// The manager's actions are its prefix plus a fixed suffix, e.g. prefix p. gives
		// p.broadcast.PLAYLIST_LOADED. Any one of the three ends the wait.
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		managerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent result) {
				// The receiver is removed on the first answer, so later broadcasts from the same
				// manager are ignored.
				cancelPendingLoad();
				// If a page called setRestart(false) meanwhile, the answer ends the wait without
				// playing or failing.
				if (!restart) return;
				restart = false;
				// Success needs both the LOADED action and the playlist having reached
				// loadedPlaylists through onPlaylistLoaded. A LOADED broadcast without the
				// playlist still fails.
				Playlist loaded = result.getAction().endsWith("broadcast.PLAYLIST_LOADED") ? loadedPlaylists.get(id) : null;
				if (loaded == null) {
					fail(getString(R.string.audio_error_playlist_not_loaded, title));
					return;
				}
				playlist = loaded;
				playTrack(startPosition);
			}
		};
		broadcaster.registerReceiver(managerReceiver, filter);
		try {
			// The receiver is registered before sending, so no answer can arrive before it exists.
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			cancelPendingLoad();
			fail(getString(R.string.audio_error_playlist_not_loaded, title));
		}
	}

	private void cancelPendingLoad() {
		if (managerReceiver == null) return;
		broadcaster.unregisterReceiver(managerReceiver);
		managerReceiver = null;
	}

	private void releasePlayer() {
		if (player == null) return;
		player.release();
		player = null;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// Also written into the Playlist object, which pages hold as well.
		if (playlist != null) playlist.playerState = newState;
		Intent intent = broadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		// Sent as an ordinal, matching how play reads EXTRA_PLAYER_TYPE.
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
		broadcaster.sendBroadcast(intent);
	}

	private static Intent broadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** Reopens the page whose playlist is playing; the playlist's id is that page's class. */
	private void showNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Channels are required from Android O. Creating one with an existing id keeps that
			// channel, so repeating this for each track adds nothing.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// The id is used as the fully qualified class name of an activity in this package.
		Intent page = new Intent().setClassName(this, playlist.id);
		page.putExtra("fromNotification", true);
		page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// FLAG_IMMUTABLE exists from API 23 and is required for PendingIntents from API 31.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentText(playlist.name)
				.setContentIntent(PendingIntent.getActivity(this, 0, page, flags))
				.setOngoing(true)
				.build();
		// startForeground with the same id replaces the notification shown for the previous track.
		startForeground(NOTIFICATION_ID, notification);
	}
}
