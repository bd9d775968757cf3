/*
 * Runs a screen that lists one playlist's audio tracks and drives playback through a bound
 * AudioService: it sends play, pause, stop, previous and next actions, and it mirrors the
 * service's state in a seek bar, time labels and play/pause buttons. The playlist is either built
 * straight from resource arrays, or loaded and expanded by Audio424475_PlaylistManager. That
 * manager reports back through local broadcasts, which replace the playlist field and hand it to
 * the service when the service has no playlist or a matching one. Shuffle and repeat modes live in
 * shared preferences and are pushed to both playlists. Context-menu actions set a track as
 * ringtone, notification or alarm sound, passing first through the write-settings and then the
 * storage permission flow. Other context-menu actions share, cache, control playback or fetch
 * track info into a dialog.
 */
package com.mivorio.dev706374.app743157;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, track-selection and context-menu listener; refreshList passes
 * this instance to PlaylistAdapter for all three roles.
 */
public class Audio424475 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Binding ends here. The playlists are reconciled in one of three ways. A non-empty matching
	 * service playlist replaces ours, so both share one instance and one current index. An empty
	 * or missing service playlist receives ours. A non-matching one leaves both untouched. Any
	 * pending autoplay is consumed after that.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the binder is a ServiceBinder, and anything else throws
			// ClassCastException; audioService can still come out null, which is why the lines
			// below check it.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateUi();
			// A paused player of this playlist blinks the current time.
			if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinkTimer != null)) {
				blinkTimer.start();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
					if (playlist.matches(currentPlaylist)) {
						// From here on the activity and the service share one Playlist instance,
						// so a track change made by the service shows in this list without
						// copying.
						playlist = currentPlaylist;
						audioService.startPosition = 0;
						audioService.setRestart(false);
						// The adapter still holds the old instance, so it is repointed; without
						// this the rows would show a stale current index.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setRestart(false);
				}
				// autoPlayTrack comes from the launch intent or the saved state. It is reset to -1
				// after use, so a later reconnect, for example after onStop and onStart, does not
				// start the track again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy, so the
			// null checks elsewhere do not detect a lost connection.
			serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service; on connect the shared cache file is selected first, then
	 * this screen's own cache file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio424475_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// The holder is dropped together with the binding.
			cacheServiceConnectionItem = null;
		}
	};
	/**
	 * This toggles the current-time view on each tick while paused. stopTimeBlink stops it
	 * and forces the view visible, so it is not left hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Refreshes the seek bar and the current time once a second. It reposts itself only while the
	 * service reports isPlaying, so the loop ends by itself on pause or stop; updateUi starts it
	 * again.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// -1 is treated as "no position". The text then falls back to "0:00", and the
					// bar receives -1, which ProgressBar clamps to its minimum.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * -1 means not resolved yet; onCreate fills it once via ParentResolver, and it is used to name
	 * the app in share texts.
	 */
	int appNameResId = -1;
	/**
	 * Holds a stream URL that isNewHtml compares against; a URL equal to it skips the remote
	 * metadata fetch. It survives recreation through onSaveInstanceState.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the playlist comes from Audio424475_PlaylistManager rather than straight from
	 * resources; it decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private int toolbarColor;
	/**
	 * Overwritten by applyToolbarColors whenever a toolbar theme or swatch color resolves; the
	 * indicators read these two colors.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * A pending ringtone request survives the permission dialogs and the system settings screen
	 * through these two fields; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean shareMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean showShareAction = true;
	private int displayRotation = -1;
	private final Handler handler = new Handler();
	/**
	 * Index of a track to start once both the playlist and the service are ready; -1 means none.
	 */
	private int autoPlayTrack = -1;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True while the track info dialog is open; saved across recreation so onPrepareDialog fills
	 * the dialog again.
	 */
	boolean showingTrackInfo;
	/**
	 * Next visibility the blink runnable applies; it flips on each tick.
	 */
	private boolean blinkVisible = false;
	private boolean audioCacheBound;
	private boolean serviceBound = false;
	/**
	 * True from the moment bindService is called until onStop unbinds, so onStart does not bind
	 * twice while a connection is still pending.
	 */
	private boolean serviceBinding = false;
	/**
	 * Vertical scroll of the track info description, restored after recreation by a posted
	 * scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched; non-null only between the context-menu choice and the
	 * arrival of the result or a cancel.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * A missing TelephonyManager counts as supported. Only PHONE_TYPE_NONE returns false, which
	 * hides the ringtone menu entry and blocks the ringtone type in setRingtone.
	 */
	private boolean isPhoneSupported() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean isPlaylistPlaying() {
		// True when the bound service holds a playlist matching ours, whether it is playing,
		// paused or stopped; every control and broadcast handler uses this as its "our playlist"
		// test.
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	private void setTrackTitle(String title) {
		// The text is stored even when the view is not found yet, so onSaveInstanceState and the
		// placeholder checks still see the latest title.
		this.currentStatusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException; the callers pass only those three constants.
	 */
	private String getRingtoneTypeName(int type) {
		int result;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			result = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(result);
	}

	/**
	 * The request is recorded first, then one of three paths runs. If storage permission is
	 * already granted, it acts at once and clears the pending state. If a rationale is due, a
	 * dialog asks first. Otherwise the system request is made directly. Both request paths finish
	 * in onRequestPermissionsResult, which reads pendingTrackIndex.
	 */
	private void requestRingtonePermission(final int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio424475.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							// Declining or dismissing forgets the request, so a later
							// onActivityResult does not resume it.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						}
					}

				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Permission already held: perform the action now. A code other than the three cases
			// does nothing, but the pending state is still cleared below.
			switch (requestCode) {
			case PERMISSIONS_REQUEST_FOR_RINGTONE_1: {
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case PERMISSIONS_REQUEST_FOR_NOTIFICATION_2: {
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case PERMISSIONS_REQUEST_FOR_ALARM_3: {
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Builds the share text for one item. The metadata present goes in parentheses after the
	 * title, in the order artist, album, year. Example: title "Song", artist "A", album empty,
	 * year "1999" gives "Song (A, 1999)". With an empty title the URI alone is used. The result is
	 * always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					description = title + " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				} else {
					// A title with no artist, album or year is used as is, with no parentheses.
					description = title;
				}
				// The URI is appended only for items that report a shareable URI, separated by one
				// space.
				if (item.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				// Untitled item: the URI stands in for the title; with no URI either, the
				// description stays empty.
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio424475_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Dispatches the control bar buttons by view id. Play, pause and stop go to the service as
	 * intents. Previous and next go to the service only while it holds this playlist; otherwise
	 * only our playlist's cursor moves. Shuffle toggles, and repeat cycles through its three
	 * modes.
	 */
	@Override
	public void onClick(View clickedView) {
		if (clickedView != null) {
			int id = clickedView.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Our playlist is handed over before the play intent, so the service plays
					// this list even if it held another one.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the service is told to start at index 0.
					playIntent.putExtra("com.mivorio.dev706374.app743157.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service holds another playlist or none, the local cursor moves instead
				// and the list is redrawn to show the new current row; nothing starts playing.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The saved preference, not the playlist field, decides the toggle, so the button
				// follows what the menu and indicators show.
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and shows a toast naming
				// the new mode.
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Sets the current index and then acts only if the adapter has an item at that position and
	 * the service is bound. It sends a play intent carrying the index. If not yet bound, it binds
	 * with the same intent, and onServiceConnected then refreshes the UI. Otherwise it refreshes
	 * the UI now.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The index moves even when the play below is skipped, so the list still marks the
			// chosen row.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setRestart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev706374.app743157.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Cleared so setTrackTitle and updateUi look the view up again and treat the title as
			// not yet shown.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateUi();
			}
		}
	}

	/**
	 * Shows exactly one of play and pause; pause appears only when the service is playing and
	 * holds our playlist, so playback of another playlist shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; onStop does not clear this one, unlike the title
	 * view and seek bar.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen is reachable.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A primary color of -1 means none. Otherwise it tints the control bar, and the swatch color
	 * goes to applyToolbarColors, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int swatchColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controlContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (controlContainer != null) {
				controlContainer.setBackgroundColor(toolbarColor);
			}
		}
		this.applyToolbarColors(swatchColor);
	}

	/**
	 * Picks the active color from the swatch, or from the toolbar theme's primary text color when
	 * the swatch is -1. It derives the inactive color from the theme's secondary text color.
	 * Playback controls, title and times get the active color. The shuffle and repeat indicators
	 * start inactive, and updateShuffleIndicator and updateRepeatIndicator switch them to active
	 * when a mode is on.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		// Starts equal to the active color, so the inactive color still has a value when no
		// toolbar theme resolves.
		inactiveColor = activeColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		}

		ImageView ib;
		ib = (ImageView)findViewById(R.id.play);
		if (ib != null) {
			ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ib = (ImageView)findViewById(R.id.pause);
		if (ib != null) {
			ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tb = (TextView)findViewById(R.id.track_title);
		if (tb != null) {
			tb.setTextColor(activeColor);
		}
		tb = (TextView)findViewById(R.id.time_current);
		if (tb != null) {
			tb.setTextColor(activeColor);
		}
		ib = (ImageView)findViewById(R.id.prev);
		if (ib != null) {
			ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ib = (ImageView)findViewById(R.id.next);
		if (ib != null) {
			ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ib = (ImageView)findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ib = (ImageView)findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tb = (TextView)findViewById(R.id.time_total);
		if (tb != null) {
			tb.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
	 * for the ringtone type only, telephony support. Each failure shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the type, and it reports back
	 * by local broadcast.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				// An out-of-range index yields null and the "could not get selected item" toast
				// rather than an exception.
				item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!isPhoneSupported() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev706374.app743157.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev706374.app743157.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev706374.app743157.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * This ends the blinking and shows the current time. It does nothing until timeCurrentView has
	 * been looked up by setCurrentTimeText.
	 */
	private void stopTimeBlink() {
		if ((blinkTimer != null) && (timeCurrentView != null)) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Setup order: inflate the control bar, wire the buttons, create the list, restore saved
	 * state, then obtain the playlist. The playlist is built at once from resources, or asked from
	 * Audio424475_PlaylistManager when the list is expandable. If the manager is already busy, the
	 * activity waits for its broadcast, which the receiver registered in onStart handles.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio424475_activity_title);

		ViewStub metaViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (metaViewStub != null) {
			metaViewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated layout keep its own root id instead of taking the stub's.
			metaViewStub.setInflatedId(View.NO_ID);
			View inflated = metaViewStub.inflate();
			if (inflated == null) {
				metaViewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton ib = (ImageButton)findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton)findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton)findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; the -1 check skips the lookup if it already has a value.
		if (appNameResId == -1) {
			appNameResId = ParentResolver.resolve(this);
		}

		// True when a track info dialog was open or a fetch was in flight before recreation; it
		// later forces a zero age tolerance for the saved playlist.
		boolean haveTrackInfoToShow = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			haveTrackInfoToShow = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			// Restoring autoPlayTrack here keeps a start that had not happened yet when the
			// activity was recreated.
			this.autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
			this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				haveTrackInfoToShow = true;
			}
			this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			this.currentStatusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (currentStatusText != null) {
				// Pushes the restored title into the view right away instead of waiting for the
				// service.
				setTrackTitle(currentStatusText);
			}
			this.progressActive = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			this.refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		// The intent is read only on a fresh start, so rotating the screen does not start the
		// autoplay track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is loading or expanding, nothing is started, so two jobs do not run on
		// the same playlist file.
		boolean isLoading = Audio424475_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio424475_track_types, R.array.Audio424475_track_files);
			if (playlistExpandable) {
				this.refreshNeeded = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved playlist up to one day old is
				// accepted.
				long ageTolerance = 24 * (60 * (60 * 1000));
				if (showingTrackInfo || haveTrackInfoToShow) {
					// With track info pending, the load is asked with a zero maximum age instead.
					ageTolerance = 0;
				}
				loadPlaylist(ageTolerance);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the saved modes and this class name as id. No manager broadcast follows, so
				// refreshList is called directly.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = PLAYLIST_KEY;
				expander = expander.loadTracks(this, R.array.Audio424475_track_files, R.array.Audio424475_track_titles, R.array.Audio424475_track_descriptions, R.array.Audio424475_track_types);
				expander.mode = Playlist.Mode.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.id = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// The manager is busy. On a fresh start the expandability is computed here because no
			// saved state supplies it. The progress indicator shows only for an expansion, since a
			// plain load has none.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio424475_track_types, R.array.Audio424475_track_files);
				this.refreshNeeded = playlistExpandable;
			}
			if (Audio424475_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout, AdSettings.AdConfig.CONTENT);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// Sets the initial colors from the theme before any swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * The share action is pinned to the toolbar or removed. The refresh item is kept only when a
	 * refresh is possible. If showRefreshProgress ran before the menu existed, progressActive is
	 * set and the progress is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu options) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, options);

		if (showShareAction) {
			MenuItem shareMenuItem = options.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			options.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = options.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			options.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, options, false);
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens; an unknown repeat mode falls to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu options) {
		MenuItem mi = options.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				mi = sm.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		mi = options.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int id;
				switch (mode) {
				default:
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				}
				mi = sm.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(options);
	}

	/**
	 * Handles toolbar and overflow items. Share text is chosen in this order. First comes the
	 * service's now-playing text, unless it is the "no track" placeholder, plus a shareable URI,
	 * but only when the service is prepared, whatever playlist it plays. Next comes our current
	 * item through describeItem. Last comes the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.share: {
			AudioService service = audioService;
			String what = "";
			if ((service != null) && service.isPrepared()) {
				String title = service.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					what = getString(R.string.listening_to, title);
				}
				AudioItem item2 = service.getCurrentItem();
				if ((item2 != null) && item2.hasShareableUri()) {
					if (what.length() > 0) {
						what += " ";
					}
					what += item2.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				what = describeItem(playlist.getCurrentItem());
			}
			if (what.length() == 0) {
				what = getString(R.string.listening_to, ParentResolver.getName(this, appNameResId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, what);
			startActivity(shareIntent);
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		}
		case R.id.goto_current_track: {
			if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.shuffle_mode_on: {
			// handled stays false so the superclass also receives the item after the mode is
			// applied.
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.repeat_mode_all: {
			// Without a playlist the repeat items go to the superclass untouched.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		}
		case R.id.refresh: {
			// The scroll position is saved first so refreshList can restore it after the expansion
			// replaces the list.
			savePlaylistPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}
		default:
			handled = false;
			break;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll position and current track each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		this.retainingInstance = false;
	}

	/**
	 * Binds to AudioService unless bound or binding, with the START action and player type 0. Each
	 * of the three local receivers is registered once, and the null checks pair with onStop, which
	 * unregisters them and clears the fields. updateUi then shows what is known before the
	 * connection completes.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev706374.app743157.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev706374.app743157.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev706374.app743157.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev706374.app743157.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev706374.app743157.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev706374.app743157.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev706374.app743157.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev706374.app743157.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev706374.app743157.Audio424475.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev706374.app743157.Audio424475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev706374.app743157.Audio424475.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev706374.app743157.Audio424475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev706374.app743157.Audio424475.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateUi();
	}

	/**
	 * Each entry carries the track position as its item id and the action as its group id;
	 * onContextItemSelected decodes both. Track info needs a non-null item, and the ringtone entry
	 * needs telephony support.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (isPhoneSupported()) {
					menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches context-menu choices by group id; the item id is the track position, and -1 goes
	 * straight to the superclass. Play and analytics are flagged inside the switch and carried out
	 * after it, so every group shares that tail.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = true;
		boolean sendEvent = false;
		boolean play = false;
		int pos = menuItem.getItemId();
		if (pos == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
		case GROUP_TRACK_INFO: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(pos);
				if (item != null) {
					item.type.isLiveStream();
					// The item is parked for onPrepareDialog, which starts the actual fetch when
					// the progress dialog is prepared.
					pendingTrackInfoItem = item;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			break;
		}
		case GROUP_SHARE: {
			Intent intent = null;
			if (shareMenuEnabled) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(pos);
					int errorMessage = -1;
					if (item != null) {
						String title = describeItem(item);
						if (title.length() == 0) {
							// Runs only if describeItem returned an empty string; the app name is
							// used instead.
							title = getString(R.string.listening_to, ParentResolver.getName(this, appNameResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, title);
					} else {
						errorMessage = R.string.error_could_not_get_selected_item;
					}
					if (intent == null) {
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		}
		case GROUP_RINGTONE: {
			if (ringtoneMenuEnabled) {
				// On Android M and later, changing system sounds first needs the write-settings
				// grant; requestRingtonePermission handles the storage permission after it.
				if (canWriteSettings()) {
					requestRingtonePermission(PERMISSIONS_REQUEST_FOR_RINGTONE_1, pos);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_RINGTONE_1, pos);
				}
			}
			break;
		}
		case GROUP_NOTIFICATION: {
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(PERMISSIONS_REQUEST_FOR_NOTIFICATION_2, pos);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_NOTIFICATION_2, pos);
				}
			}
			break;
		}
		case GROUP_ALARM: {
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(PERMISSIONS_REQUEST_FOR_ALARM_3, pos);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_ALARM_3, pos);
				}
			}
			break;
		}
		// Only remote, non-live items. The download gets a PendingIntent that later sends PLAY for
		// this position to AudioService. It carries the playlist id, the manager's action prefix,
		// the title if any and a nested PendingIntent that reloads the playlist file. The download
		// goes through the bound cache service, or through a DOWNLOAD intent when that service is
		// not bound.
		case GROUP_CACHE_AND_PLAY: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(pos);
				if ((item != null) && item.isRemote()) {
					if (!item.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code; PendingIntents are matched
						// by request code, so reusing one could return an earlier intent with
						// other extras.
						int requestCode = RequestCodeGenerator.next();
						Playlist pl = playlist;
						String title = item.title;
						Intent autoPlayIntent = new Intent("com.mivorio.dev706374.app743157.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.mivorio.dev706374.app743157.extra.TRACK_INDEX", pos);
						autoPlayIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
						if (pl != null) {
							autoPlayIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYLIST_ID", pl.id);
						}
						autoPlayIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYLIST_MANAGER_PREFIX", Audio424475_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							autoPlayIntent.putExtra("com.mivorio.dev706374.app743157.extra.TITLE", title);
						}
						Intent loadIntent = Audio424475_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						autoPlayIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent pi = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
						if (pi != null) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, pi);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev706374.app743157.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", item.uri);
								serviceIntent.putExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY_INTENT", pi);
								startService(serviceIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							// Returns at once, so neither playback nor the analytics tail runs.
							return true;
						}
						sendEvent = true;
					}
				}
			}
			break;
		}
		case GROUP_CACHE: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(pos);
				if ((item != null) && item.isRemote()) {
					if (!item.type.isLiveStream()) {
						if (audioCacheService != null) {
							// Bound service: download directly; unbound: the same request goes as
							// an intent with AUTOPLAY false.
							audioCacheService.download(item.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev706374.app743157.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
		}
		case GROUP_STOP_CACHING: {
			// Cancelling needs the bound cache service; with no binding the choice does nothing.
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem item = playlist.getItem(pos);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;
		}
		case GROUP_ERASE_FROM_CACHE: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(pos);
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFromCache(item.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev706374.app743157.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
			}
			break;
		}
		// Restarts a track from zero. When it is the current track of our playlist in the service,
		// it seeks to 0 and clears the stored progress. For any other track only the stored
		// progress is cleared, and only if the cache service is bound. The list is redrawn only if
		// something changed.
		case GROUP_REPLAY: {
			if (audioService != null) {
				if (playlist != null) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.startPosition = 0;
						audioService.setRestart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackId(pos), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackId(pos), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
		}
		case GROUP_STOP_PLAYING: {
			if (audioService != null) {
				// Stop and pause act only on the track the service is playing from our playlist; a
				// choice made on another row is ignored.
				if ((playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.startPosition = 0;
					audioService.setRestart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		}
		case GROUP_PAUSE_PLAYING: {
			if (audioService != null) {
				if ((playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.startPosition = 0;
					audioService.setRestart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		}
		case GROUP_PLAY:
		case GROUP_LISTEN: {
			play = true;
			sendEvent = true;
			break;
		}
		default:
			handled = false;
			break;
		}
		if (play) {
			playTrack(pos);
		}
		if (sendEvent) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		return handled ? true : super.onContextItemSelected(menuItem);
	}

	/**
	 * Before Android M there is no write-settings grant, so this always returns true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Stores the pending request and asks the user to open the system write-settings screen for
	 * this app. The answer returns through onActivityResult with REQUEST_CODE_FOR_WRITE_SETTINGS,
	 * which then continues to the storage permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The "package:" URI opens the settings page of this app's own package.
					intent.setData(Uri.parse("package:com.mivorio.dev706374.app743157"));
					startActivityForResult(intent, REQUEST_CODE_FOR_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default: {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
				}
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing the
	 * dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Back from the write-settings screen. If the grant now holds and a request is pending, it
	 * moves on to the storage permission step; otherwise the request is dropped. The return code
	 * is ignored and only canWriteSettings is checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_FOR_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A grant runs setRingtone with the stored track index for the matching type. The pending
	 * state is cleared afterwards in every case, also for codes handled by the superclass. The
	 * clear must stay after the switch, or the index would already be -1.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_FOR_RINGTONE_1: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case PERMISSIONS_REQUEST_FOR_NOTIFICATION_2: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case PERMISSIONS_REQUEST_FOR_ALARM_3: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * Asks the manager to load the saved playlist file if it is not older than the given age. The
	 * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(long ageTolerance) {
		Intent loadIntent = new Intent("com.mivorio.dev706374.app743157.Audio424475.PlaylistManager.action.LOAD", null, this, Audio424475_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.MAX_AGE_MILLISECS", ageTolerance);
		startService(loadIntent);
	}

	/**
	 * Builds a playlist carrying only key, mode, saved modes and id, and hands it to the manager
	 * through setCurrentPlaylist before the EXPAND intent is sent. The manager fills it from the
	 * four resource arrays, saves it and broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev706374.app743157.Audio424475.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio424475_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = PLAYLIST_KEY;
		expander.mode = Playlist.Mode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = this.getClass().getName();
		Audio424475_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILES_RES_ID", R.array.Audio424475_track_files);
		expandIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio424475_track_titles);
		expandIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio424475_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio424475_track_types);
		expandIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
		// it.
		showRefreshProgress();
	}

	/**
	 * The running metadata fetch; cancelled by the progress dialog's cancel listener and by
	 * onDestroy.
	 */
	MetadataLoader trackInfoTask;
	private String currentStatusText;

	/**
	 * DIALOG_TRACK_INFO fills the inflated view from the trackInfo fields, and each optional
	 * field's heading, line and text are shown or hidden together. DIALOG_TRACK_INFO_PROGRESS
	 * starts the metadata fetch. The method runs on every showDialog, so each showing of the
	 * progress dialog starts a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tv;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						String title = trackInfoTitle;
						// An empty or missing title shows the "no title" string instead of a blank
						// line.
						if ((title == null) || (title.length() <= 0)) {
							title = getString(R.string.track_has_no_title);
						}
						tv.setText(title);
					}
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after layout; a scrollTo before the
								// description is measured would be limited to a view of zero
								// height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		}
		case DIALOG_TRACK_INFO_PROGRESS:
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live stream: the remote metadata is fetched only when the URL differs from
				// lastBadHtml; otherwise the dialog opens at once with empty stream info.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						RemoteMetadataTask.DownloadListener listener = new Audio424475DownloadListener(this, item);
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoCallback listener = new Audio424475TrackInfoCallback(this, item);
					// Asset tracks are read through an AssetFileDescriptor; other tracks go by URI
					// to FileMetadataTask.
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							String folder = (playlist != null) ? playlist.folder : PLAYLIST_KEY;
							// Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null
							// or empty folder gives "a.mp3". With no playlist, PLAYLIST_KEY serves
							// as the folder.
							String path = ((folder == null) || "".equals(folder)) ? fileName : folder + "/" + fileName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio424475FallbackTrackInfo(this, item));
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Nothing to fetch, for example after recreation with no pending item; a failure
				// toast is posted instead.
				if (handler != null) {
					handler.post(new Audio424475InfoFailureToast(this));
				}
			}
			break;
		}
	}

	private boolean isNewHtml(String url) {
		// A null URL is never new, so a live item without a URL skips the fetch.
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the handler. That handler was
	 * created during construction, so the work runs on the main thread. There it swaps the
	 * progress dialog for the info dialog, with title, stream status text and description. Artist,
	 * album and year are cleared, and the scroll starts at the top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String trackTitle = item.title;
					String shoutcast;
					// Empty info is recognised by identity with ShoutcastInfo.empty(), so only
					// that very instance counts as "no stream info".
					if ((info != null) && (info != ShoutcastInfo.empty())) {
						String lineSeparator = System.getProperty("line.separator");
						// Example: track "Radio X" with song "Tune" gives "Radio X", two line
						// separators, then "Tune"; an empty song title leaves just "Radio X".
						trackInfoTitle = (info.getSongTitle().length() > 0) ? (trackTitle + lineSeparator + lineSeparator + info.getSongTitle()) : trackTitle;
						// A non-zero streamStatus counts as online. The listener counts and
						// bitrate follow, one per line, with no separator after the last.
						shoutcast = getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator;
						shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator;
						shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator;
						shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					} else {
						trackInfoTitle = trackTitle;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The fetch is over: a later cancel, save or destroy no longer acts on it.
	 */
	void clearTrackInfo() {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
	}

	/**
	 * New track info is shown from its top.
	 */
	void resetTrackInfoScroll() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * The current time stops blinking while the track info dialog is up.
	 */
	void stopPlaybackAnimation() {
		stopTimeBlink();
	}

	/**
	 * Track info fields are filled by showTrackInfo or by the metadata callbacks, read by
	 * onPrepareDialog and kept across recreation by onSaveInstanceState.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoYear;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoTitle;
	/**
	 * Inflated in onCreateDialog; null until the info dialog has been created once.
	 */
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Whether the refresh menu item is kept; true only for an expandable playlist.
	 */
	private boolean refreshNeeded;
	/**
	 * True when progress was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * shows the progress then.
	 */
	private boolean progressActive;
	private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * The list shown here. It may be the same instance the service holds, see onServiceConnected
	 * and syncWithServicePlaylist.
	 */
	private Playlist playlist;
	private CacheServiceHolder cacheServiceConnectionItem;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Background cache reconciliation, cancelled in onStop.
	 */
	private PlaylistCacheTask cacheUpdateTask;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev706374.app743157.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev706374.app743157.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Replies from Audio424475_PlaylistManager. LOADED and EXPANDED install the manager's playlist
	 * with the saved modes, align it with the service, redraw, and hand it to the service when the
	 * service held none or the old one. LOADED also saves again and restores the blink. NOT_LOADED
	 * falls back to an expansion, and an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev706374.app743157.Audio424475.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Must be computed before the playlist field is replaced below; afterwards the
				// match would be tested against the new list.
				boolean localServiceAssociated = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist p = Audio424475_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Copies the service's current track and player state into the new playlist
					// and gives it to the service when they match.
					syncWithServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (localServiceAssociated) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateUi();
					if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinkTimer != null)) {
						blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev706374.app743157.Audio424475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, for example one older than the allowed age, so the
				// playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev706374.app743157.Audio424475.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean localServiceAssociated = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist p = Audio424475_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (localServiceAssociated) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev706374.app743157.Audio424475.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev706374.app743157.Audio424475.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not contain.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					default:
						// No special handling.
						break;
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					}
				}
			}
		}
	}

	/**
	 * Service broadcasts are ignored unless the service holds our playlist, so playback of another
	 * playlist never changes these controls. STATE_CHANGED redraws the buttons, seek bar, blink
	 * and list. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev706374.app743157.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.STATE");
				intent.getIntExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Stopped:
					// Looked up here because onStop clears the field and a Stopped state can
					// arrive before updateUi runs again.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// The title is blanked on stop, but the "no track" placeholder is left in
					// place.
					if ((currentStatusText != null) && !currentStatusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing: {
					updateUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				}
				// Paused makes the current time blink until a later state, updateUi or onStop
				// stops it.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				}
				// Redrawn after every state change so each row's playing mark follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev706374.app743157.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev706374.app743157.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev706374.app743157.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked while the service is stopped and the title is not
				// the placeholder; an empty or missing text becomes the placeholder.
				if ((text != null) && (text.length() != 0)) {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (currentStatusText != null) && !currentStatusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev706374.app743157.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev706374.app743157.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * This reconciles cache records with the network and disk in the background. Keep is cleared
	 * when the cache directory is unusable or the file is gone. Downloaded items become keep when
	 * the cache is usable and the file is present, otherwise NONE. Queued items start when
	 * downloads are allowed. Playing or streaming marks move to the current item only. The
	 * activity field must be set before execute.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Object, Boolean> {
		Audio424475 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean cacheUsable = NetworkUtils.isCacheUsable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				// Service bound: the cache records are checked, queued downloads start, and the
				// playing marks move to the current item.
				if (activity.audioService != null) {
					boolean isRelevantPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// For another playlist the empty item stands in, so no row counts as current
					// and any PLAYING or STREAMING mark becomes STOPPED.
					AudioItem item = isRelevantPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked on each item, so the cancel(true) in onStop ends the
					// loop promptly.
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item2 = activity.playlist.getItem(i);
						if (item2 != null) {
							String url = item2.uri;
							boolean isCurrent = item2.sameAs(item);
							if (activity.audioCacheService.isInCache(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (!cacheUsable || !activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (cacheUsable && activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								if (downloadAllowed && (status == CacheItem.CacheStatus.QUEUED)) {
									if (item2.isRemote() && !item2.type.isLiveStream()) {
										activity.audioCacheService.download(item2.uri);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
									if (!isRelevantPlaylist || !isCurrent) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// Independent of any cache record: the current item's mark follows the
							// service, STREAMING or PLAYING while it plays and PAUSED while
							// paused.
							if (isRelevantPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isInCache(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (!cacheUsable || !activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (cacheUsable && activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task never redraws, and the list is redrawn only when some record
			// changed.
			if (!isCancelled() && changed.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through setCurrentPlaylist and then sends SAVE
	 * with the file name; the manager answers with PLAYLIST_SAVED or an ERROR status.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev706374.app743157.Audio424475.PlaylistManager.action.SAVE", null, this, Audio424475_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio424475_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. The playlist, the service and then SEQUENTIAL
	 * are used only when no preferences object is returned. A stored name unknown to ShuffleMode
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode order = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			order = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Same pattern as the shuffle mode: REPEAT_MODE defaults to OFF, and the fallbacks apply only
	 * without a preferences object.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * A named file, separate from the per-activity getPreferences file that savePlaylistPosition
	 * and refreshList use for the scroll and track position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev706374.app743157.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to our playlist, updates the indicator and commits the
	 * preference synchronously. It shows a toast only for a non-empty message; the menu items pass
	 * null, so only the button gives feedback.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Our playlist is reshuffled on each switch to SHUFFLE. The service's playlist gets the new
	 * mode too, but it is reshuffled only when there is no local playlist or sameOrder reports a
	 * different order. When both share one order it is not shuffled a second time.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		Playlist currentPlaylist;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !currentPlaylist.sameOrder(playlist)) {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
	 * active color, and ALL_TRACKS the plain icon in the active color. The final setColorFilter
	 * sets the tint in every case.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int color;
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and changes only the tint; the other modes reset the icon
	 * and use the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int color;
		ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			switch (mode) {
			case SEQUENTIAL:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			}
			ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both indicators are set from the saved preferences, not from the playlist or the service.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	/**
	 * One Toast is reused and its text replaced, so quick taps on the mode buttons update a single
	 * message instead of queuing several.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the cache service gives for it.
	 */
	private boolean isCachedFile(String fileName) {
		boolean result = false;
		if ((audioCacheService != null) && (fileName != null) && (fileName.length() > 0)) {
			String cachedFile = audioCacheService.getCachedPath(fileName);
			File file = new File(cachedFile);
			result = file.exists();
		}
		return result;
	}

	// Takes over the service's current position when the service is already playing the same playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkConsistency();
				// When the service already holds our current instance, the index is shared and
				// only the player state below is copied.
				if (!current.isSameInstance(playlist)) {
					if (!current.matches(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service playlist's index is trusted only if it points at the item the
					// service is playing; otherwise that item is looked up in the new playlist by
					// identity and then by URI, giving -1 when absent.
					if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Reached whenever the lists matched, the service held our instance, or the service
			// held no playlist; the early return above skips only the mismatch case.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The seek bar is looked up again each call and nothing happens without it. With our playlist
	 * in the service, the bar, title, times and buttons follow the service, and the position loop
	 * starts while playing. Otherwise all controls are reset.
	 */
	private void updateUi()  {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if ((audioService != null) && isPlaylistPlaying()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The service title is taken over only when no title is shown yet or the
				// placeholder is up, so an error message set by a broadcast stays visible.
				if ((trackTitleView == null) || (currentStatusText == null) || currentStatusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				String positionString;
				if (position != -1) {
					seekBar.setProgress(position);
					positionString = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					positionString = "0:00";
				}
				setCurrentTimeText(positionString);
				int duration = audioService.getDuration();
				// A duration of -1 shows as "0:00".
				setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the once-a-second updater; it reposts itself only while playing.
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A new listener is set on each call. Drags seek the service only while it holds our
			// playlist, but the time label follows the thumb either way; programmatic progress
			// changes are ignored.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if (isPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		// Without playback of this playlist, the controls are reset and the time stops blinking.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopTimeBlink();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Saves the first fully visible row, with -1 for an empty or scrolled list becoming 0. It also
	 * saves the player state name and current track index when a playlist exists; refreshList
	 * reads the row back.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call and repoints it later. It then restores the saved
	 * scroll row. A pending autoplay starts only when the service is stopped, or paused on another
	 * playlist, so a track of this playlist that is playing or paused is not interrupted. Either
	 * way the pending autoplay is consumed.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio424475));
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending fetch item and the track info fields, plus the flags that rebuild the menu
	 * and playlist state in onCreate. The scroll position is read live from the open dialog.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressActive);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, currentStatusText);
	}

	/**
	 * DIALOG_TRACK_INFO inflates trackInfoView and clears showingTrackInfo on OK or cancel. The
	 * progress dialog's cancel stops the fetch and removes the dialog, so the next showDialog
	 * creates and prepares it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
		}
		case DIALOG_TRACK_INFO_PROGRESS: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						// cancel(true) may interrupt the running task; the pending item is cleared
						// too, so a recreation does not restart the fetch.
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			return dialog;
		}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		// A fetch still running is cancelled so its callback does not reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions, such as the -1 RecyclerView uses for a row without a position, are
		// ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache task, stops the blink and unbinds whenever a bind is done or pending. It
	 * unregisters the three receivers and clears their fields so onStart registers them again. The
	 * title view and seek bar are dropped so they are looked up afresh.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio424475_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// Restarted by onServiceConnected while playback is paused.
		blinkTimer.stop();
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Collapses the refresh action view when the menu item exists and clears the deferred request
	 * either way.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * Without a menu item yet, progressActive records the request and onCreateOptionsMenu shows
	 * the progress later.
	 */
	private void showRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		progressActive = pending;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout, AdSettings.AdConfig.CONTENT);
	}

	/**
	 * Coming back from the stopped state, an expandable playlist is synced with the manager's last
	 * status. EXPANDED rebuilds it from resources, SAVED reloads the file with the one-day limit
	 * (86,400,000 ms), and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio424475_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long ageTolerance = 24 * (60 * (60 * 1000));
				loadPlaylist(ageTolerance);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static String getAnalyticsEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Key given to the playlist builders; onPrepareDialog also uses it as the asset folder when no
	 * playlist is present.
	 */
	final static String PLAYLIST_KEY = "Audio424475/playlist_743157_706374_424475";
	final static String PLAYLIST_FILENAME = "Audio424475_playlist.json";
	/**
	 * Dialog ids for showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	final static String KEY_STATUS_TEXT = "StatusText";
	final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	final static String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	final static String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Context menu group ids; onContextItemSelected selects the action by group, while the item id
	 * carries the track position.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_CACHE_AND_PLAY = 11;
	private static final int GROUP_CACHE = 12;
	private static final int GROUP_STOP_CACHING = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_LISTEN = 15;
	private static final int GROUP_PAUSE_PLAYING = 16;
	private static final int GROUP_STOP_PLAYING = 17;
	private static final int GROUP_REPLAY = 18;
	private static final int GROUP_ERASE_FROM_CACHE = 19;
	/**
	 * Request code for the write-settings screen; it must differ from the permission codes below,
	 * which share onActivityResult only through this check.
	 */
	private static final int REQUEST_CODE_FOR_WRITE_SETTINGS = 50;
	/**
	 * Permission request codes that also serve as pendingRequestCode values; -1 means none
	 * pending.
	 */
	private static final int PERMISSIONS_REQUEST_FOR_RINGTONE_1 = 1;
	private static final int PERMISSIONS_REQUEST_FOR_NOTIFICATION_2 = 2;
	private static final int PERMISSIONS_REQUEST_FOR_ALARM_3 = 3;
}
