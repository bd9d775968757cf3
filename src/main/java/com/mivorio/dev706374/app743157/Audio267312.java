/*
 * Ties one playlist screen to the shared AudioService and to this page's playlist manager.
 * onCreate asks the manager to load the saved playlist, and PlaylistManagerReceiver either takes
 * it through takeLoadedPlaylist or, on NOT_LOADED, asks for an expansion. onStart binds the
 * service and registers both receivers, and onStop saves, unbinds and unregisters. The local
 * playlist may become the very instance the service plays, so index and mode changes made here
 * reach playback directly. Sound requests carry permissionRequestCode and pendingTrackIndex
 * through the write-settings page and the storage dialog to setAsSound, and track info goes from
 * DIALOG_LOADING, which starts the lookup, to DIALOG_TRACK_DETAILS.
 */
package com.mivorio.dev706374.app743157;

import android.Manifest;
import android.app.Dialog;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Screen for one fixed playlist, written from Audio266790's template. It lists the tracks, drives
 * AudioService through intents and a binding, and lets a row be shared or set as ringtone,
 * notification or alarm sound. The playlist is loaded, or expanded from the resource arrays,
 * through Audio267312_PlaylistManager and kept in saveStateFileName. Track info runs through the pieces Audio267312DownloadListener,
 * Audio267312TrackInfoCallback, Audio267312FallbackTrackInfo and Audio267312InfoFailureToast.
 */
public class Audio267312 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Sent as the MAX_AGE_MILLISECS extra on ordinary loads from onCreate and onRestart. onCreate
    * sends 0 instead while track info is being restored.
    */
   private static final long recentPlaylistRefreshTimeoutMillis = 86400000L;  // 24 hours
   /**
    * Joined with playlistFileName to form the expander key. When there is no playlist,
    * onPrepareDialog also uses that joined key as the asset folder.
    */
   private static final String playlistFolderName = "Audio267312";
   private static final String playlistFileName = "playlist_743157_706374_267312";
   /**
    * The single file name used by the load, expand-and-save and save requests, so all three work
    * on the same stored playlist.
    */
   private static final String saveStateFileName = "Audio267312_playlist.json";
   /**
    * The four arrays are only passed to the manager by id in expandPlaylist; this class never
    * reads them.
    */
   private static final int playListFilesResId = R.array.Audio267312_track_files;
   private static final int playListTitlesResId = R.array.Audio267312_track_titles;
   private static final int playListDescriptionsResId = R.array.Audio267312_track_descriptions;
   private static final int playListTypesResId = R.array.Audio267312_track_types;

   /**
    * -1 until onCreate resolves it.
    */
   int appNameRes = -1;
   /**
    * Default tint for the transport buttons and texts. applyThemeColors replaces it only when a
    * toolbar theme resolves.
    */
   private int accentColor = -536870913;
   /**
    * Default tint for the inactive shuffle and repeat indicators. It is replaced together with
    * accentColor.
    */
   private int secondaryColor = -536870913;
   /**
    * Null until the manager delivers a playlist. After onServiceConnected or takeLoadedPlaylist it
    * may be the very instance the service holds, so its current index, shuffle order and modes are
    * then shared with playback.
    */
   private Playlist playlist;
   /**
    * -1 when no sound request is pending; it is always set and cleared together with
    * permissionRequestCode.
    */
   private int pendingTrackIndex = -1;
   /**
    * Static, so one checker serves every instance of this screen.
    */
   private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

   /* Persistent between configuration changes */
   boolean showingTrackInfo;
   /**
    * Written by showTrackInfo and by the callback pieces, saved in onSaveInstanceState, read back
    * in onCreate, and copied into the dialog by onPrepareDialog.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Scroll offset of the open track info dialog. It is captured at save time and set back to 0
    * for new info.
    */
   int trackInfoScrollY;
   /**
    * Item whose metadata is being looked up. It is non-null from the context menu choice until
    * clearTrackInfo, and it is saved so the lookup restarts after recreation.
    */
   AudioItem pendingItem;

   /**
    * Declared with the raw type, so it can hold the asset, file or remote loader. It is kept so
    * that onDestroy or cancelling the loading dialog can cancel the lookup.
    */
   MetadataLoader infoTask;
   /**
    * Last stream url whose lookup failed. hasNewHtml compares against it, so that url is not
    * requested again, and the value survives recreation through the saved state.
    */
   volatile String lastBadHtml;
   /* End persistent between configuration changes */

   protected RecyclerView trackList;
   /**
    * Also used by savePlaylistState to read, and by refreshTrackList to restore, the scroll
    * position.
    */
   protected LinearLayoutManager listLayoutManager;
   /**
    * 1 is ringtone, 2 notification, 3 alarm and -1 none. The value survives the permission dialog
    * and the settings screen.
    */
   private int permissionRequestCode = -1;

   /**
    * Created lazily by showToast and reused afterwards.
    */
   private Toast toast = null;

   /**
    * Each receiver field is non-null exactly while that receiver is registered: onStart registers
    * only when the field is null, and onStop unregisters and nulls it.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * True from the bind call until onStop unbinds, so onStart does not bind twice.
    */
   private boolean bindRequested = false;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none.
    */
   private int autoPlayTrack = -1;
   private MenuItem refreshItem;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Records a spinner request made before the refresh menu item exists.
    */
   private boolean refreshAnimating;
   /**
    * Last text set on the title view, compared with no_track to tell whether a real title is
    * showing.
    */
   private String statusText;
   /**
    * Looked up lazily. playTrack and onStop drop it, so the next text update finds the view again.
    */
   private TextView titleView;
   /**
    * The visibility the next blink tick applies; it flips on every tick.
    */
   private boolean timeBlinkVisible = false;
   /** Blinks the current time field while paused */
   private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         // Each tick flips the time field between visible and invisible, so stopping can leave it
         // hidden.
         if (currentTimeView != null) {
            currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            timeBlinkVisible = !timeBlinkVisible;
         }
      }
   });
   private TextView currentTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Null until updatePlaybackUi or a Stopped broadcast finds it, and nulled again in onStop. The
    * position broadcast and progressUpdater do nothing while it is null.
    */
   private SeekBar seekBar;
   private TextView totalTimeView;
   /**
    * Created while the activity is constructed on the main thread, so posted runnables run on the
    * UI thread.
    */
   private final Handler handler = new Handler();

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio267312_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // grantResults can be empty when the request is interrupted, and that counts as a denial.
      // The cases mirror the request codes used in ensureStoragePermission.
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               // pendingTrackIndex was stored before the request, so the grant applies to the row
               // the user chose.
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;

         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;

         default:
            // Request codes other than 1 to 3 belong to the superclass, but the pending state
            // below is still cleared.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Pending state is cleared after every result, granted or not.
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /** Defines callbacks for service binding, passed to bindService() */
   private ServiceConnection playerConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // From here on audioService stays non-null until onDestroy, because disconnection does
         // not clear it.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;

         // Runs before the playlist reconciliation below, so the controls first reflect whatever
         // the service is already playing.
         updatePlaybackUi();

         // Reconnecting to a paused session of this playlist resumes the blinking time display.
         if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            timeBlinker.start();
         }

         if (playlist != null) {
            Playlist p = audioService.getPlaylist();

            // The service's playlist replaces the local one when both have the same identity, so
            // activity and service then share one instance and one current index. A service with
            // no playlist, or an empty one, is handed the local playlist instead.
            if (p != null && p.size() != 0) {
               if (playlist.matches(p)) {
                  playlist = p;
                  audioService.startPosition = 0;
                  audioService.setRestart(false);

                  // The adapter is switched to the service's instance too, so the rows show the
                  // service's current index.
                  PlaylistAdapter a = (PlaylistAdapter) trackList.getAdapter();

                  if (a != null) {
                     a.setPlaylist(p);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setRestart(false);
            }

            // A track requested by the launching intent is played once, so a later reconnect does
            // not start playback again.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
            }
         }

         // The icons come from the stored preferences, not from the service, so they match what
         // setShuffleMode and setRepeatMode last saved.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * True only between onServiceConnected and onServiceDisconnected or onStop.
    */
   private boolean serviceBound;
   /**
    * Set on connection and nulled only in onDestroy, so it can be non-null while the activity is
    * unbound.
    */
   private AudioService audioService;

   /**
    * Builds the share text for an item. Example: title "Intro", artist "Band", no album and year
    * "2001" give "Intro (Band, 2001)", and a linked item then gets a space and its uri appended.
    * An item with no title falls back to its uri alone, wrapped in the listening_to string.
    */
   private String describeNowPlaying(AudioItem item) {
      String nowPlaying = "";

      if (item != null) {
         String title = item.title;

         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            // A field counts only when it is non-null and non-empty, so empty tags are skipped
            // like missing ones.
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear) {
               nowPlaying = title + " (";

               if (hasArtist) {
                  nowPlaying += artist;

                  if (hasAlbum) {
                     nowPlaying += ", " + album;
                  }

                  if (hasYear) {
                     nowPlaying += ", " + year;
                  }
               } else if (hasAlbum) {
                  nowPlaying += album;

                  if (hasYear) {
                     nowPlaying += ", " + year;
                  }
               } else if (hasYear) {
                  nowPlaying += year;
               }

               nowPlaying += ")";
            } else {
               nowPlaying = title;
            }

            // Append the item's uri
            if (item.hasShareableUri()) {
               nowPlaying += " " + item.uri;
            }
         } else if (item.uri != null) {
            nowPlaying = item.uri;
         }
      }

      // Even an empty result is wrapped. A null item therefore gives listening_to with an empty
      // argument.
      return getString(R.string.listening_to, nowPlaying);
   }

   /**
    * Sets the track at trackIndex as ringtone, notification or alarm sound once
    * WRITE_EXTERNAL_STORAGE is granted. requestCode 1, 2 and 3 select the sound type. The code and
    * index are stored first because a grant arrives later in onRequestPermissionsResult, and every
    * path that ends the request resets both to -1.
    */
   private void ensureStoragePermission(int requestCode, int trackIndex) {
      permissionRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The explanation dialog comes first. The request is sent only on OK and reads
            // permissionRequestCode, which was stored above.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                           ActivityCompat.requestPermissions(Audio267312.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        } else {
                           permissionRequestCode = -1;
                           pendingTrackIndex = -1;
                        }
                     }
                  });
         } else {
            // The same requestCode comes back in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      } else {
         // The permission is already held, so the sound is set at once. The pending state is
         // cleared right after, because no callback will follow. A code outside 1 to 3 sets
         // nothing.
         switch (requestCode) {
            case 1:
               setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }

         permissionRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Asks the user to open the system page for modifying settings. On OK the answer comes back in
    * onActivityResult with request code 50, where the stored code and track index continue with
    * the storage check.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
      permissionRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  if (which == DialogInterface.BUTTON_POSITIVE) {
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The uri names the package whose settings page opens, so it must equal this
                     // app's package name.
                     intent.setData(Uri.parse("package:com.mivorio.dev706374.app743157"));
                     // 50 must equal the request code checked in onActivityResult.
                     startActivityForResult(intent, 50);
                  } else {
                     permissionRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               }
            });
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the request code used for the write-settings page. The grant is checked directly
      // with canWriteSettings rather than through resultCode.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            // The interrupted sound request is continued only if one is still pending.
            if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
               ensureStoragePermission(permissionRequestCode, pendingTrackIndex);
            }
         } else {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }

      // Every result, including 50, also reaches the superclass.
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Below API 23 this permission comes with the install, so true is returned.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   /**
    * Used to hide and refuse the ringtone option on devices whose phone type is NONE. A null
    * TelephonyManager counts as having telephony.
    */
   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

      // Example: a tablet reporting PHONE_TYPE_NONE gives false, while a phone or a missing
      // service gives true.
      return !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * While the menu is not created yet, refreshAnimating remembers the request for
    * onCreateOptionsMenu.
    */
   private void showRefreshAction() {
      if (refreshItem != null) {
         // Expanding the refresh item's action view is what shows the spinner.
         MenuItemCompat.expandActionView(refreshItem);
         refreshAnimating = false;
      } else {
         refreshAnimating = true;
      }
   }

   /**
    * Always clears the remembered request, even before the menu exists.
    */
   private void hideRefreshAction() {
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }

      refreshAnimating = false;
   }

   /**
    * The view is looked up on first use.
    */
   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      currentTimeView.setText(text);
   }

   /**
    * Uses the same lazy lookup as setCurrentTimeText.
    */
   private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      totalTimeView.setText(text);
   }

   /**
    * True only when the service's playlist has the same identity as the local one. Broadcasts and
    * controls for other playlists are filtered through it.
    */
   private boolean isPlayingThisPlaylist() {
      return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
   }

   @Override
   protected boolean isParentReachable() {
      return sParentChecker.isReachable(this, "material");
   }

   /**
    * statusText is kept even when the view is not looked up yet, so onSaveInstanceState can still
    * save it.
    */
   private void setTrackTitleText(String text) {
      statusText = text;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }

      titleView.setText(text);
   }

   /**
    * Makes which the current index, hands the playlist to the service and starts it through an
    * intent. When the adapter has no item at which, only the index changes. If the service is not
    * bound yet, binding here lets onServiceConnected refresh the UI.
    */
   private void playTrack(int which) {
      if (playlist != null) {
         playlist.setCurrentIndex(which);
      }

      PlaylistAdapter a = (PlaylistAdapter) trackList.getAdapter();
      AudioItem item = (a == null) ? null : a.getItem(which);

      // A tap before the service connects only moves the current index; nothing is started.
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setRestart(false);

         Intent playItemIntent =
               new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         // Only the index travels in the intent, so the service picks the track from the playlist
         // it was handed just above.
         playItemIntent.putExtra("com.mivorio.dev706374.app743157.extra.TRACK_INDEX", which);

         startService(playItemIntent);
         // Dropped so the title view is looked up again on the next text update.
         titleView = null;

         if (!serviceBound) {
            bindRequested = true;
            // The same play intent serves for binding. onServiceConnected then calls
            // updatePlaybackUi.
            bindService(playItemIntent, playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            updatePlaybackUi();
         }
      }
   }

   /**
    * Stores the list position in this activity's private preferences. Nothing is stored before the
    * layout manager exists.
    */
   private void savePlaylistState() {
      if (listLayoutManager != null) {
         // Example: if rows 3 to 9 are on screen and row 3 is cut off, 4 is stored, so the restore
         // can shift by one row.
         int ix = listLayoutManager.findFirstCompletelyVisibleItemPosition();

         // NO_POSITION means no row is fully visible, as with an empty list, so 0 is stored and the
         // restore starts at the top.
         if (ix == RecyclerView.NO_POSITION) {
            ix = 0;
         }

         // commit writes synchronously, so the value is stored before onPause returns.
         getPreferences(MODE_PRIVATE).edit().putInt("listIndex", ix).commit();
      }
   }

   private void refreshTrackList() {
      // The adapter is created only once. Later playlists are swapped into it, and its listeners
      // are kept.
      if (trackList.getAdapter() == null) {
         // This activity is passed as the context, the click listener and the context menu
         // listener.
         trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio267312));
      } else {
         ((PlaylistAdapter) trackList.getAdapter()).setPlaylist(playlist);
      }

      // Restores the scroll position written by savePlaylistState; 0 when none was saved.
      listLayoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));

      // Autoplay never interrupts other playback: it starts only when the service is stopped, or
      // when it is paused on another playlist. While the playlist or the service is still null,
      // the pending request is kept for onServiceConnected.
      if (playlist != null && audioService != null && autoPlayTrack >= 0) {
         if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
            playTrack(autoPlayTrack);
         }

         // Cleared whether or not playback started, so the intent's track is played at most once.
         autoPlayTrack = -1;
      }
   }

   /***********************************************************************************
    * @return preferences holding the shuffle and repeat modes
    */
   private SharedPreferences getPrefs() {
      // Shuffle and repeat live in this named file, while getPreferences holds the list position.
      return getSharedPreferences("com.mivorio.dev706374.app743157.AudioActivity", MODE_PRIVATE);
   }

   /**
    * The saved preference, OFF when none; valueOf throws IllegalArgumentException for a stored
    * name that is not a RepeatMode constant.
    */
   private Playlist.RepeatMode getRepeatMode() {
      return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
   }

   /**
    * Applies mode to the service and the local playlist, updates the icon and persists the mode
    * for getRepeatMode. A null toastText shows no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIcon(mode);

      // commit writes to disk before returning. getRepeatMode, onPrepareOptionsMenu and
      // expandPlaylist read the mode back from here.
      getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();

      if (toastText != null) {
         showToast(toastText);
      }
   }

   /**
    * Same rules as getRepeatMode, with SEQUENTIAL as the stored default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
   }

   /**
    * Applies mode to the local playlist and to the service's playlist, updates the icon and
    * persists the mode so getShuffleMode returns it on the next start. A null toastText shows no
    * toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
      if (playlist != null) {
         playlist.shuffleMode = mode;

         // Switching to SEQUENTIAL only changes the mode field; the order is not restored here.
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = (audioService == null) ? null : audioService.getPlaylist();

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // When the service holds the same instance, playlist.shuffle above has already
            // reordered it and sameOrder is true, so it is not shuffled a second time. Only a
            // service playlist whose order differs is shuffled on its own.
            if (playlist == null || !servicePlaylist.sameOrder(playlist)) { // Playlist mismatch
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIcon(mode);

      getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();

      if (toastText != null) {
         showToast(toastText);
      }
   }

   /**
    * OK and Cancel both reach listener; cancelling the dialog counts as Cancel.
    */
   private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener) {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
               }
            })
            .create()
            .show();
   }

   /**
    * SHUFFLE keeps the current drawable in the accent color; SEQUENTIAL resets to the shuffle icon
    * in the secondary color.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton resultView = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
         // This branch sets no drawable, so the icon already in the view only gets the accent
         // tint.
         resultView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      } else {
         resultView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
         resultView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Exactly one of play and pause is visible, and pause shows only while this playlist plays,
    * whatever the caller passes.
    */
   private void updatePlayPauseButtons(boolean playing) {
      playing = (playing && isPlayingThisPlaylist());

      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
   }

   /**
    * ONE_TRACK shows the repeat-one icon, while ALL_TRACKS and OFF share the repeat icon and
    * differ by color.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView resultView = (ImageView) findViewById(R.id.indicator_repeat);

      resultView.setImageDrawable(getResources().getDrawable(mode == Playlist.RepeatMode.ONE_TRACK
            ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp));
      // Example: ONE_TRACK gives the repeat-one icon in accentColor, and OFF gives the repeat icon
      // in secondaryColor.
      resultView.setColorFilter(mode == Playlist.RepeatMode.OFF ? secondaryColor : accentColor, PorterDuff.Mode.SRC_IN);
   }

   @Override
   public void onClick(View v) {
      int id = v.getId();

      // Plays the playlist's current track, or track 0 when there is no playlist.
      if (id == R.id.play) {
         if (audioService != null) {
            // The local playlist is handed over even when null. The TRACK_INDEX extra then falls
            // back to 0.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent playItemIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playItemIntent.putExtra("com.mivorio.dev706374.app743157.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            // PLAYER_TYPE 0 matches the extra sent with the bind intent in onStart.
            playItemIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
            startService(playItemIntent);
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            // Pause and stop have no playlist check, so they act on whatever the service is
            // playing.
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      } else if (id == R.id.prev || id == R.id.next) {
         // Without the service on this playlist, prev and next only move the local current index
         // and redraw the list; nothing starts playing.
         if (isPlayingThisPlaylist()) {
            String action = (id == R.id.prev) ? audioService.getPreviousAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, audioService.getClass()));
         } else if (playlist != null) {
            if (id == R.id.prev) {
               playlist.previous();
            } else {
               playlist.next(Playlist.AdvanceType.MANUAL);
            }

            // The rows are redrawn so they reflect the moved current index.
            trackList.getAdapter().notifyDataSetChanged();
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.indicator_shuffle) {
         // The stored preference decides the toggle, not the playlist's own shuffleMode field.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
         switch (getRepeatMode()) {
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

   /**
    * Only the three RingtoneManager types used here come in.
    */
   private String getSoundTypeName(int type) {
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

         default:
            return getString(R.string.alarm_sound);
      }
   }

   /**
    * Passes the item at pos to SetRingtoneService as the sound of the given RingtoneManager type.
    * It refuses with a toast when external storage is not mounted, there is no playlist, the index
    * is invalid, the item is a live stream, or a ringtone is requested on a device without
    * telephony.
    */
   private void setAsSound(int pos, int type) {
      // Check storage state
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         // The type name fills the message; for example, TYPE_RINGTONE inserts the ringtone
         // string.
         String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
         Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem item = playlist.getItem(pos);

      if (item == null) {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else if (item.type.isLiveStream()) {
         String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
         Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      } else {
         Intent intent = new Intent(this, SetRingtoneService.class);
         intent.putExtra("com.mivorio.dev706374.app743157.SetRingtoneService.AUDIO_ITEM", item);
         // The folder is sent with the item, since asset items live under it, just as
         // onPrepareDialog joins folder and uri.
         intent.putExtra("com.mivorio.dev706374.app743157.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
         intent.putExtra("com.mivorio.dev706374.app743157.SetRingtoneService.RINGTONE_TYPE", type);
         // The service performs the actual setting; this method only checks the preconditions and
         // passes the item, its folder and the type.
         startService(intent);
      }
   }

   /**
    * One Toast is reused, so rapid changes replace the shown text instead of queueing several
    * toasts.
    */
   private void showToast(String text) {
      if (toast == null) {
         toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      toast.setText(text);
      toast.show();
   }

   /** Called when a short-press released on a playlist track */
   @Override
   public void onTrackSelected(int position) {
      // Negative positions are ignored, because playTrack writes the index into the playlist
      // before it checks anything.
      if (position >= 0) {
         playTrack(position);
      }
   }

   /**
    * Each entry stores the row position as its item id and its action as its group id, and
    * onContextItemSelected reads them back the same way.
    */
   @Override
   public void onCreateTrackMenu(ContextMenu menu, int position) {
      if (playlist == null || !playlist.isValidIndex(position)) {
         return;
      }

      menu.setHeaderTitle(playlist.getItem(position).title);

      // Entries appear in the order of the add calls.
      menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);

      // The ringtone entry is offered only on devices with telephony, the same check setAsSound
      // applies.
      if (hasTelephony()) {
         menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }

      menu.add(GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      menu.add(GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      menu.add(GROUP_SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int position = menuItem.getItemId();
      int group = menuItem.getGroupId();
      // The item is looked up for every group, but only share and track info use it. The sound
      // groups pass just the position on.
      AudioItem item = (playlist == null) ? null : playlist.getItem(position);

      switch (group) {
         case GROUP_RINGTONE:
         case GROUP_NOTIFICATION:
         case GROUP_ALARM:
            // Without the write-settings grant, the user is sent to that page first, and the
            // request code (the group: 1 ringtone, 2 notification, 3 alarm) travels through it to
            // the storage check.
            if (canWriteSettings()) {
               ensureStoragePermission(group, position);
            } else {
               requestWriteSettingsPermission(group, position);
            }

            return true;

         case GROUP_SHARE_TRACK:
            if (item != null) {
               Intent shareIntent = new Intent(Intent.ACTION_SEND);
               shareIntent.setType("text/plain");
               shareIntent.putExtra(Intent.EXTRA_TEXT, describeNowPlaying(item));
               startActivity(shareIntent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

            return true;

         case GROUP_TRACK_INFO:
            if (item != null) {
               pendingItem = item;
               // The loading dialog starts the metadata lookup for pendingItem in
               // onPrepareDialog.
               showDialog(DIALOG_LOADING);
            }

            // Returns true even when the item is missing, so the selection is consumed without any
            // message.
            return true;

         default:
            return super.onContextItemSelected(menuItem);
      }
   }

   /**
    * Asks the playlist manager to load saveStateFileName. The value goes out as the
    * MAX_AGE_MILLISECS extra, for example 86,400,000 for 24 hours or 0. PlaylistManagerReceiver
    * handles the LOADED and NOT_LOADED broadcasts.
    */
   private void loadPlaylist(long maxAgeMillis) {
      // The action belongs to this page's manager, and the result broadcasts come back under the
      // same prefix.
      Intent loadFileIntent = new Intent("com.mivorio.dev706374.app743157.Audio267312.PlaylistManager.action.LOAD", null, this,
            Audio267312_PlaylistManager.class);

      loadFileIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", saveStateFileName);
      loadFileIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

      startService(loadFileIntent);
   }

   /**
    * Places a seed playlist in the manager and asks it to expand the four resource arrays and save
    * the result to saveStateFileName. The refresh spinner stays until PLAYLIST_EXPANDED or
    * ERROR_EXPANDING hides it.
    */
   private void expandPlaylist() {
      Intent expandPlayListIntent = new Intent("com.mivorio.dev706374.app743157.Audio267312.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio267312_PlaylistManager.class);

      // Every field is set on the expander before build, so the seed playlist carries the key,
      // mode, modes and id.
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

      // Example key: "Audio267312/playlist_743157_706374_267312".
      builder.key = playlistFolderName + "/" + playlistFileName;
      builder.mode = Playlist.Mode.AUTOMATIC;
      // The seed takes the stored modes, which takeLoadedPlaylist applies again when the result
      // arrives.
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      // The id is this class's name, the one the service and its notification know the page by.
      builder.id = getClass().getName();

      // The seed goes through a static setter before startService, since the intent carries only
      // ids and the file name.
      Audio267312_PlaylistManager.setLoadedPlaylist(builder.build());

      expandPlayListIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILES_RES_ID", playListFilesResId);
      expandPlayListIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.TITLES_RES_ID", playListTitlesResId);
      expandPlayListIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.DESCRIPTIONS_RES_ID", playListDescriptionsResId);
      expandPlayListIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.TRACK_TYPES_RES_ID", playListTypesResId);
      expandPlayListIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", saveStateFileName);
      expandPlayListIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(expandPlayListIntent);
      showRefreshAction();
   }

   /**
    * Only the file name travels in the intent; the playlist itself is passed through
    * setLoadedPlaylist before the service starts.
    */
   private void savePlaylist() {
      Intent saveFileIntent = new Intent("com.mivorio.dev706374.app743157.Audio267312.PlaylistManager.action.SAVE", null,
            this, Audio267312_PlaylistManager.class);

      saveFileIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", saveStateFileName);
      // The static slot is overwritten with the current playlist, replacing whatever an earlier
      // load or expansion left there.
      Audio267312_PlaylistManager.setLoadedPlaylist(playlist);

      startService(saveFileIntent);
   }

   /**
    * Group ids select the action of a context menu entry, while the item id carries the row
    * position. The ringtone, notification and alarm groups double as permission request codes.
    */
   private static final int GROUP_RINGTONE = 1;
   private static final int GROUP_NOTIFICATION = 2;
   private static final int GROUP_ALARM = 3;
   private static final int GROUP_SHARE_TRACK = 4;
   private static final int GROUP_TRACK_INFO = 6;

   /**
    * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the pieces
    * use them too.
    */
   static final int DIALOG_TRACK_DETAILS = 2;
   static final int DIALOG_LOADING = 3;

   /**
    * Colors the controls from the toolbar theme's text colors; without a toolbar theme they keep
    * the default accent color.
    */
   private void applyThemeColors() {
      int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (resId != 0) {
         Context themed = ThemeUtils.getThemedContext(this, resId);
         accentColor = ThemeUtils.getPrimaryTextColor(themed);
         secondaryColor = ThemeUtils.getSecondaryTextColor(themed, accentColor);
      }

      // The indicators start in secondaryColor. updateShuffleIcon and updateRepeatIcon switch them
      // to the accent when a mode is on.
      for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
         ((ImageView) findViewById(id)).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      for (int id : new int[]{R.id.indicator_shuffle, R.id.indicator_repeat}) {
         ((ImageView) findViewById(id)).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
         ((TextView) findViewById(id)).setTextColor(accentColor);
      }
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      // The same array that Activity000 lists, so the pages of the home screen are the candidate
      // parents.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public void onDelayedAdLoad() {
      // Repeats the onCreate ad load into the same container.
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
   }

   /**
    * A running metadata lookup is cancelled and dropped, so it is not left tied to a destroyed
    * activity.
    */
   @Override
   protected void onDestroy() {
      if (infoTask != null) {
         infoTask.cancel(true);
      }
      clearTrackInfo();
      // audioService is dropped only here; onStop leaves it set.
      audioService = null;

      super.onDestroy();
   }

   /**
    * Called from Audio267312DownloadListener, with the UI work posted to the main handler. infoTask
    * and pendingItem are cleared at once, so cancelling the loading dialog no longer affects the
    * finished lookup.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      clearTrackInfo();

      handler.post(new Runnable() {
         @Override
         public void run() {
            removeDialog(DIALOG_LOADING);

            // empty() is compared by reference and means no stream data, so only the title and
            // description are shown.
            if (info != null && info != ShoutcastInfo.empty()) {
               String lineSeparator = System.getProperty("line.separator");

               // A non-empty stream song title goes below the item title after a blank line.
               trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

               // A non-zero streamStatus counts as online.
               String text = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
               // The current and unique listener counts fill a single line together.
               text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
               text += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
               text += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
               text += getString(R.string.metadata_bitrate, info.bitrate);
               trackInfoShoutcast = text;
            } else {
               trackInfoTitle = item.title;
               trackInfoShoutcast = "";
            }

            // Stream info has no artist, album or year, so those sections are hidden by their
            // empty values.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            resetTrackInfoScroll();

            showingTrackInfo = true;

            // showDialog runs onCreateDialog once per dialog and onPrepareDialog on every show,
            // and onPrepareDialog fills the view from the fields set above.
            showDialog(DIALOG_TRACK_DETAILS);
         }
      });
   }

   /**
    * The lookup is over: a later onSaveInstanceState no longer stores it to start again.
    */
   void clearTrackInfo() {
      infoTask = null;
      pendingItem = null;
   }

   /**
    * New track info is shown from its top.
    */
   void resetTrackInfoScroll() {
      trackInfoScrollY = 0;
   }

   /**
    * The time display stops blinking while the track info dialog is up.
    */
   void stopPlaybackAnimation() {
      stopTimeBlink();
   }

   /**
    * The track info view is created once per dialog instance and filled in onPrepareDialog.
    * Closing it in either way clears showingTrackInfo, so it is not restored later.
    */
   @Override
   protected Dialog onCreateDialog(int id) {

      switch (id) {
         case DIALOG_TRACK_DETAILS:
            // Stored in the field that onPrepareDialog and onSaveInstanceState read, and inflated
            // with no parent because the dialog hosts it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new AlertDialog.Builder(this))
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

         case DIALOG_LOADING:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            // Indeterminate, because no loader reports progress.
            progressDialog.setIndeterminate(true);
            // Cancelling the loading dialog cancels the lookup. When no task is running, the
            // cancel only closes the dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     clearTrackInfo();
                     removeDialog(DIALOG_LOADING);
                  }
               }
            });
            return progressDialog;

         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * Shows one section of the track info view (heading, divider and text) only when its value is
    * non-empty.
    */
   private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
      int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;

      trackInfoView.findViewById(headingId).setVisibility(visibility);
      trackInfoView.findViewById(lineId).setVisibility(visibility);
      TextView tv = (TextView) trackInfoView.findViewById(textId);
      // The text is set even for hidden sections, so a value from an earlier show is always
      // replaced.
      tv.setText(value);
      tv.setVisibility(visibility);
   }

   /**
    * Managed dialogs are prepared again on every show and when restored, so all content is taken
    * from the trackInfo fields, which survive in the saved state.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case DIALOG_TRACK_DETAILS:
            // When the flag is cleared, the view keeps its earlier content.
            if (showingTrackInfo && trackInfoView != null) {
               // Apply persisted metadata
               TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

               showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
               showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
               showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
               showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
               showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

               final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

               // Posted so the scroll runs after the text is laid out; before that the new
               // content height is not known.
               scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                     scrollView.scrollTo(0, trackInfoScrollY);
                  }
               });
            }

            break;

         case DIALOG_LOADING:
            // DIALOG_LOADING is what starts the metadata lookup. When the dialog is restored with
            // pendingItem set, for example after rotation, the lookup is started again here.
            if (pendingItem != null) {
               final AudioItem item = pendingItem;

               if (item.type.isLiveStream()) {
                  // For shoutcast streams, check if item points to a new web page
                  if (hasNewHtml(item.uri)) {
                     RemoteMetadataTask remoteTask = new RemoteMetadataTask(new Audio267312DownloadListener(this, item));
                     // infoTask is kept so that cancelling the dialog or destroying the activity
                     // can cancel the lookup.
                     infoTask = remoteTask;
                     remoteTask.execute(new String[]{item.uri});
                  } else {
                     // A uri equal to lastBadHtml skips the remote request and shows only the
                     // item's own fields.
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               } else {
                  // One callback serves both the asset loader and the file loader.
                  Audio267312TrackInfoCallback listener = new Audio267312TrackInfoCallback(this, item);

                  if (item.isAsset()) {
                     AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                     infoTask = assetTask;

                     try {
                        // Asset paths are relative to the playlist folder when one is set: folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        String path = item.uri;
                        // Without a playlist the folder falls back to the expander key, the folder
                        // and file names joined.
                        String folder = (playlist != null) ? playlist.folder : playlistFolderName + "/" + playlistFileName;

                        if (folder != null && !"".equals(folder)) {
                           path = (folder + "/" + path);
                        }

                        // openFd throws an IOException for a missing or compressed asset, which is
                        // handled below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                     } catch (IOException e) {
                        e.printStackTrace();
                        // Cleared before the fallback is posted, so a state save in between does
                        // not restart the failed lookup.
                        clearTrackInfo();

                        // Posted so the loading dialog is replaced by the item's own fields after
                        // the current show call has finished.
                        handler.post(new Audio267312FallbackTrackInfo(this, item));
                     }
                  } else {
                     FileMetadataTask fileTask = new FileMetadataTask(listener);
                     infoTask = fileTask;
                     // Any other item is read through FileMetadataTask from its uri.
                     fileTask.execute(new String[]{item.uri});
                  }
               }
            } else {
               // With no item to look up, the loading dialog is closed with a toast on the next
               // pass of the main loop.
               handler.post(new Audio267312InfoFailureToast(this));
            }

            break;
      }
   }

   /**
    * A url counts as new unless it is null or equal to lastBadHtml.
    */
   boolean hasNewHtml(String url) {
      // Example: after a failure on url A, hasNewHtml(A) is false and hasNewHtml(B) is true.
      return (url != null && !url.equals(lastBadHtml));
   }

   /**
    * Set in onCreateDialog and null until the track details dialog has been created, which
    * onPrepareDialog and onSaveInstanceState check.
    */
   View trackInfoView;

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      MenuItem shareItem = menu.findItem(R.id.share);
      // Share is forced onto the action bar with its own icon, whatever the menu resource says.
      shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      shareItem.setIcon(R.drawable.ic_share_black_24dp);

      // A spinner request made before the menu existed, recorded in refreshAnimating, is replayed
      // now that refreshItem is known.
      refreshItem = menu.findItem(R.id.refresh);

      if (refreshAnimating) {
         showRefreshAction();
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      // Starts true. Cases that do not handle the item set it false, and the item is then passed
      // to the superclass.
      boolean retVal = true;

      switch (menuItem.getItemId()) {
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
               // Without a playlist the item is passed on to the superclass.
               retVal = false;
            }
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
               retVal = false;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
               retVal = false;
            }
            break;

         case R.id.share: {
            String nowPlaying = "";

            // A prepared service supplies the now-playing text, but never the no_track
            // placeholder. Otherwise the share text comes from the local current item, and the app
            // name is the last fallback.
            if (audioService != null && audioService.isPrepared()) {
               String currentTitle = audioService.getNowPlayingText();

               // Example: a prepared service whose text is no_track adds only the uri, and only
               // when the current item's uri is shareable.
               if (currentTitle != null && currentTitle.length() > 0
                     && !currentTitle.equals(getString(R.string.no_track))) {
                  nowPlaying = getString(R.string.listening_to, currentTitle);
               }

               AudioItem item = audioService.getCurrentItem();

               if (item != null && item.hasShareableUri()) {
                  if (nowPlaying.length() > 0) {
                     nowPlaying = nowPlaying + " ";
                  }

                  nowPlaying = nowPlaying + item.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               nowPlaying = describeNowPlaying(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0) {
               // The app name comes from appNameRes, which onCreate resolved.
               nowPlaying = getString(R.string.listening_to, ParentResolver.getName(this, appNameRes));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

            startActivity(shareIntent);

            break;
         }

         case R.id.refresh:
            // The list position is saved first so that refreshTrackList can scroll back to it once
            // the expanded playlist arrives.
            savePlaylistState();
            expandPlaylist();
            break;

         case R.id.goto_current_track:
            if (playlist != null && playlist.getCurrentIndex() != -1) {
               // Only scrolls; the current index stays unchanged.
               listLayoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

         case R.id.shuffle_mode_off:
            // Unlike the repeat entries, the shuffle entries work even without a playlist.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.stop:
            if (audioService != null) {
               // Sends the same stop intent as the stop button.
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            break;

         default:
            retVal = false;
            break;
      }

      return retVal || super.onOptionsItemSelected(menuItem);
   }

   /**
    * Checks the submenu entries that match the stored modes.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      /* Set shuffle submenu checked mode */
      SubMenu submenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
      int optId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
      submenu.findItem(optId).setChecked(true);

      /* Set repeat submenu checked mode */
      submenu = menu.findItem(R.id.repeat_mode).getSubMenu();

      switch (getRepeatMode()) {
         case ONE_TRACK:
            optId = R.id.repeat_mode_single;
            break;

         case ALL_TRACKS:
            optId = R.id.repeat_mode_all;
            break;

         default:
            // OFF and any other mode check the off entry.
            optId = R.id.repeat_mode_off;
            break;
      }

      submenu.findItem(optId).setChecked(true);

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Runs on every pause, so the scroll position is stored before the screen goes away.
      savePlaylistState();
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Coming back to the screen refreshes the playlist: after an expansion it is expanded again, and
    * after a save it is reloaded with the 24 hour age value.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      AdHelper.refresh();

      // Any other status, such as a load still in progress, starts nothing here.
      PlaylistStatus status = Audio267312_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
         expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
         loadPlaylist(recentPlaylistRefreshTimeoutMillis);
      }
   }

   /**
    * The keys must match those read in onCreate, including the spelling "LastBad7Html".
    */
   @Override
   public void onSaveInstanceState(Bundle state) {
      super.onSaveInstanceState(state);

      if (pendingItem != null) {
         // Stored only while a lookup is pending. onCreate then treats the restore as getting
         // track info.
         state.putParcelable("GettingTrackInfo", pendingItem);
      }

      state.putString("LastBad7Html", lastBadHtml);
      // Saved after autoplay has cleared it to -1, so recreation does not replay the intent's
      // track; onCreate reads this value instead of the intent.
      state.putInt("AutoPlayTrack", autoPlayTrack);
      state.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null) {
         // The scroll offset is read from the live dialog so that onPrepareDialog can scroll back
         // to it after recreation.
         trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
         // Saved only while the dialog shows; otherwise onCreate restores 0.
         state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }

      state.putString("TrackInfoTitle", trackInfoTitle);
      state.putString("TrackInfoAlbum", trackInfoAlbum);
      state.putString("TrackInfoArtist", trackInfoArtist);
      state.putString("TrackInfoYear", trackInfoYear);
      state.putString("TrackInfoShoutcast", trackInfoShoutcast);
      state.putString("TrackInfoDescription", trackInfoDescription);
      // Keeps a pending spinner request, so a rotation during an expansion shows the spinner again
      // once the menu exists.
      state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
      state.putString("StatusText", statusText);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio267312_activity_title);

      // With NO_ID the inflated root keeps the id from its own layout.
      ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
      // The controls layout is set and inflated before any of its views are looked up below.
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      controlsStub.inflate();

      playButton = (ImageButton) findViewById(R.id.play);
      pauseButton = (ImageButton) findViewById(R.id.pause);

      // Stop reaches onClick through the layout's android:onClick.
      for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
         findViewById(id).setOnClickListener(this);
      }

      trackList = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size means the list's own size does not change with the adapter's content.
      trackList.setHasFixedSize(true);

      listLayoutManager = new LinearLayoutManager(this);

      trackList.setLayoutManager(listLayoutManager);

      // appNameRes starts at -1, so a new instance always resolves it here.
      if (appNameRes == -1) {
         appNameRes = ParentResolver.resolve(this);
      }

      boolean gettingTrackInfo = false;

      // A saved pending item means the metadata lookup was still running, which also counts as
      // restoring track info.
      if (savedInstanceState != null) {
         gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = gettingTrackInfo;

         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);

         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

         if (pendingItem != null) {
            gettingTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");

         if (statusText != null) {
            // The restored text shows before the service connects; updatePlaybackUi may replace it
            // later.
            setTrackTitleText(statusText);
         }

         // onCreateOptionsMenu replays this request once the refresh item exists.
         refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      } else {
         // -1 means the launching intent asked for no specific track.
         autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);
      }

      // The playlist comes from the manager: its saved file, or else the resource arrays expanded
      // (their podcast feed makes them expandable). While the manager is already loading or
      // expanding, no second request is started, and the result arrives through
      // PlaylistManagerReceiver. While track info is restored, a saved file of any age is taken.
      if (!Audio267312_PlaylistManager.isLoading(this)) {
         loadPlaylist(gettingTrackInfo ? 0 : recentPlaylistRefreshTimeoutMillis);
      } else if (Audio267312_PlaylistManager.isExpanding(this)) {
         // When the running request is an expansion, the spinner is shown again.
         showRefreshAction();
      }

      // The volume keys adjust music volume on this screen.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);

      // Runs after the controls stub is inflated, since it tints views inside it.
      applyThemeColors();
   }

   /**
    * Every registration here is undone in onStop, which also nulls each field so the next onStart
    * registers again.
    */
   @Override
   protected void onStart() {
      super.onStart();

      // Bind to audio service
      if (!serviceBound && !bindRequested) {
         bindRequested = true;

         // The START intent is used only for binding, and BIND_AUTO_CREATE creates the service if
         // it is not running.
         Intent i = new Intent("com.mivorio.dev706374.app743157.audio.action.START", null, this, AudioService.class);
         i.putExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
         bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev706374.app743157.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev706374.app743157.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev706374.app743157.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev706374.app743157.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }

      if (playlistReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev706374.app743157.Audio267312.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.mivorio.dev706374.app743157.Audio267312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.mivorio.dev706374.app743157.Audio267312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev706374.app743157.Audio267312.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }

      // Runs on every start, before the binding reconnects. After a restart the old audioService
      // is still set, so the controls can show the service's state at once.
      updatePlaybackUi();
   }

   /** Hands the new playlist to the audio service, keeping the service's current track */
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Returns at once when the service or newPlaylist is null. A service playlist with another
      // identity is never overwritten with a new position here.
      if (audioService == null || newPlaylist == null) {
         return;
      }

      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
         Playlist.checkConsistency();

         // When the service holds this activity's current instance, only the playback state is
         // copied. Otherwise a service playlist of another identity leaves newPlaylist alone, and
         // one of the same identity has its current position carried over.
         if (!servicePlaylist.isSameInstance(playlist)) {
            if (!servicePlaylist.matches(newPlaylist)) {
               return;
            }

            int serviceIndex = servicePlaylist.getCurrentIndex();

            // The service's own index is trusted only while it still points at the item being
            // played. Otherwise the playing item is searched for in newPlaylist, first as an item
            // and then by uri. Example: the service index is 4, but the item at 4 is not the
            // playing one, which sits at 2 in newPlaylist, so 2 is used.
            if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
               AudioItem serviceItem = audioService.getCurrentItem();

               if (serviceItem != null) {
                  serviceIndex = newPlaylist.indexOf(serviceItem);

                  if (serviceIndex == -1) {
                     serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                  }
               } else {
                  serviceIndex = -1;
               }
            }

            // An index of -1 or one out of range leaves newPlaylist's own current index unchanged.
            if (newPlaylist.isValidIndex(serviceIndex)) {
               newPlaylist.setCurrentIndex(serviceIndex);
            }
         }

         // Playback state follows the service.
         newPlaylist.playerState = audioService.getState();
      }

      // Every path that reaches here hands the service newPlaylist, even when it held another
      // instance of the same identity.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
   }

   /**
    * Takes the manager's playlist with the stored modes, keeping the service's current track, and
    * lists it. False when the manager holds none.
    */
   private boolean takeLoadedPlaylist() {
      // Computed before playlist is replaced. It is true when the service holds no playlist or one
      // with the same identity as the old local playlist, and it decides below whether the service
      // is handed the new instance.
      boolean serviceFollowsPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
      // Reads the same static slot that expandPlaylist and savePlaylist fill.
      Playlist p = Audio267312_PlaylistManager.getLoadedPlaylist();

      if (p == null) {
         return false;
      }

      playlist = p;

      // The stored modes override whatever the loaded file carried.
      playlist.repeatMode = getRepeatMode();
      playlist.shuffleMode = getShuffleMode();

      // Runs before the list refresh, so the service's current track is copied into the new
      // playlist before the adapter and any autoplay in refreshTrackList see it.
      syncServicePlaylist(playlist);

      refreshTrackList();

      updateShuffleIcon(playlist.shuffleMode);
      updateRepeatIcon(playlist.repeatMode);

      // Example: when the service plays another page's playlist, this flag is false and
      // syncServicePlaylist returned early, so that playlist is left alone.
      if (serviceFollowsPlaylist) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
      }

      return true;
   }

   /**
    * Registered only between onStart and onStop. Results that arrive while the screen is stopped
    * are missed, and onRestart asks again.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();

         if ("com.mivorio.dev706374.app743157.Audio267312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if (takeLoadedPlaylist()) {
               // Saved again, now carrying the current shuffle and repeat modes.
               savePlaylist();

               updatePlaybackUi();

               // A paused session of this playlist restarts the blinking time display.
               if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  timeBlinker.start();
               }
            }
         } else if ("com.mivorio.dev706374.app743157.Audio267312.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Unlike a load, the expansion is not saved again here, because the expand request
            // already asked the manager to save.
            takeLoadedPlaylist();

            // The refresh spinner is hidden even when the manager returned no playlist.
            hideRefreshAction();
         } else if ("com.mivorio.dev706374.app743157.Audio267312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist, so it is rebuilt by expanding the resource arrays.
            expandPlaylist();
         } else if ("com.mivorio.dev706374.app743157.Audio267312.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only a failed expansion needs handling here, to stop the refresh spinner started by
            // expandPlaylist.
            String status = intent.getStringExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.STATUS");

            if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)) {
               hideRefreshAction();
            }
         }
      }
   }

   /**
    * Mirrors AudioService broadcasts into the controls, but only while the service plays this
    * playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!isPlayingThisPlaylist()) { // Ignore events generated by other playlists
            return;
         }

         if ("com.mivorio.dev706374.app743157.broadcast.STATE_CHANGED".equals(action)) {
            // The state arrives as an enum name, and valueOf needs an exact PlaybackState name.
            String state = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.STATE");

            switch (AudioService.PlaybackState.valueOf(state)) {
               case Preparing:
                  // Preparing already shows the pause button and resets the position to the start.
                  setTrackTitleText(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopTimeBlink();

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");

                  break;

               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  stopTimeBlink();

                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  // Only Paused starts the blinking; every other state stops it.
                  timeBlinker.start();

                  break;

               case Stopped:
                  if (seekBar == null) {
                     // Looked up here because onStop may have dropped the seek bar.
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }

                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopTimeBlink();

                  // Stopping clears a track title but leaves the no_track placeholder in place.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     // Clear title
                     setTrackTitleText("");
                  }

                  break;
            }

            // Every state change redraws the rows, so they reflect the new playback state.
            RecyclerView.Adapter a = trackList.getAdapter();

            if (a != null) {
               a.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev706374.app743157.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates are dropped until updatePlaybackUi has found the seek bar.
            if (seekBar != null) {
               // The position uses the same unit as the duration that updatePlaybackUi sets as the
               // bar's max.
               int seekPosition = intent.getIntExtra("com.mivorio.dev706374.app743157.extra.SEEK_POSITION", 0);

               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         } else if ("com.mivorio.dev706374.app743157.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.NOW_PLAYING_TEXT");

            // An empty text shows no_track. With the service stopped, a new text clears the title
            // instead of showing it, unless no_track is already shown.
            if (nowPlaying == null || nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.no_track);
            } else if (audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track))) {
               // Clear title
               nowPlaying = "";
            }

            setTrackTitleText(nowPlaying);
         } else if ("com.mivorio.dev706374.app743157.broadcast.ERROR".equals(action)) {
            String msg = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.ERROR_MESSAGE");

            // An error without a message leaves the title unchanged.
            if (msg != null) {
               setTrackTitleText(msg);
            }
         }
      }
   }

   /**
    * Re-syncs the seek bar, times, title and buttons with the service. The seek bar is looked up
    * on every call because onStop drops it. When the service is not on this playlist, the controls
    * are reset to the disabled no_track state.
    */
   private void updatePlaybackUi() {

      seekBar = (SeekBar) findViewById(R.id.seekbar);

      // Restore playback state
      if (isPlayingThisPlaylist()) {
         seekBar.setEnabled(true);

         if (audioService.isPrepared()) {
            // The range is the track duration, so progress values are in the same unit that
            // getCurrentPosition returns.
            int duration = audioService.getDuration();
            seekBar.setMax(duration);

            // The title is taken from the service only when nothing real is shown yet, so an
            // error message or a cleared title set by broadcasts is kept.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
               setTrackTitleText(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getCurrentPosition();
            // -1 means no position, and the bar and text fall back to 0 and "0:00".
            seekBar.setProgress((seekPosition != -1) ? seekPosition : 0);
            setCurrentTimeText((seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00");

            setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

            if (audioService.isPlaying()) {
               // Starts the once-per-second refresh. progressUpdater reschedules itself only
               // while playing, so a pause ends it.
               seekBar.postDelayed(progressUpdater, 1000);
            }
         } else {
            // Not prepared yet: the bar stays enabled at 0, and the times and title are left as
            // they are.
            seekBar.setProgress(0);
         }
      } else {
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitleText(getString(R.string.no_track));
         stopTimeBlink();
         RecyclerView.Adapter a = trackList.getAdapter();

         if (a != null) {
            a.notifyDataSetChanged();
         }

         // Returning early means no seek listener is attached while another playlist plays.
         return;
      }

      // Set listeners only after updating UI
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

         /** User has changed the progress level */
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Only drags by the user seek, since setProgress calls from the updater arrive with
            // fromUser false. Seeking happens only on this playlist's session, but the time text
            // follows the thumb either way.
            if (fromUser && audioService != null) {
               if (isPlayingThisPlaylist()) {
                  // seekTo receives the bar's progress, in the unit of the duration set as max.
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

      // Runs after the listener is attached; pause shows only while the service plays.
      updatePlayPauseButtons(audioService.isPlaying());
   }

   /**
    * Stops only when the time view was found, and forces the view visible because the last tick
    * may have hidden it.
    */
   private void stopTimeBlink() {
      if (currentTimeView != null) {
         timeBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Polls the position once per second. A position of -1 is passed to setProgress as is, and the
    * progress bar clamps it to 0.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService == null || seekBar == null) {
            return;
         }

         int seekPosition = audioService.getCurrentPosition();

         seekBar.setProgress(seekPosition);
         setCurrentTimeText((seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00");

         if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
         }
      }
   };

   @Override
   protected void onStop() {
      super.onStop();

      // Skip saving while the playlist manager is saving or expanding
      if (!Audio267312_PlaylistManager.isSaving(this)) {
         // Saved on every stop, so onRestart can reload the saved file.
         savePlaylist();
      }

      // Restarted by onServiceConnected while playback is paused.
      timeBlinker.stop();

      if (serviceBound || bindRequested) {
         // Unbind from service
         unbindService(playerConnection);
         serviceBound = false;
         // Cleared together with serviceBound so that onStart binds again.
         bindRequested = false;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Dropped so these views are looked up again after the next start.
      titleView = null;
      seekBar = null;

      // hideRefreshAction also clears refreshAnimating, so a spinner request pending at stop is
      // dropped.
      hideRefreshAction();
   }
}
