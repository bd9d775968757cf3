/*
 * Shows a list of audio tracks from resource arrays, plays them through a bound AudioService, and
 * offers per-track actions such as setting a ringtone, sharing, downloading to a cache and showing
 * track details. onCreate either builds the playlist directly from the resource arrays or asks
 * Audio266790_PlaylistManager to load or expand it; the manager's result arrives as a local
 * broadcast handled by PlaylistManagerReceiver. onStart binds the player service and registers
 * three local receivers, and onStop unbinds and unregisters them, so broadcast-driven updates only
 * happen between those two calls. Playback state comes back through AudioServiceReceiver and the
 * progressUpdater loop, which drive the seek bar, time fields, title and play/pause buttons.
 * Shuffle and repeat modes live in a named SharedPreferences file and are copied into the playlist
 * and the service whenever they change.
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
 * The activity listens to its own transport buttons and to the playlist adapter's row taps and
 * context menus, so control taps go to onClick, row taps to onTrackSelected, and long presses to
 * onCreateTrackMenu and then onContextItemSelected.
 */
public class Audio266790 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Maximum age handed to the playlist manager when loading the saved playlist; onCreate passes 0
    * instead while track info is being restored, and onRestart uses this value when the last
    * manager step was a save.
    */
   private static final long recentPlaylistRefreshTimeoutMillis = 86400000L;  // 24 hours
   /**
    * Joined as folder + "/" + file, this forms the playlist key in both build paths and the asset
    * folder used for metadata lookups when no playlist exists yet.
    */
   private static final String playlistFolderName = "Audio266790";
   private static final String playlistFileName = "playlist_743157_706374_266790";
   /**
    * Name of the file the playlist manager loads, saves and writes after expanding;
    * download-and-play also puts a load intent for it into the PLAY intent.
    */
   private static final String saveStateFileName = "Audio266790_playlist.json";
   /**
    * The four resource arrays describe the tracks; they are passed to the manager when expanding
    * and to loadTracks when the playlist is built directly, and the types and files arrays also
    * decide Playlist.isExpandable.
    */
   private static final int playListFilesResId = R.array.Audio266790_track_files;
   private static final int playListTitlesResId = R.array.Audio266790_track_titles;
   private static final int playListDescriptionsResId = R.array.Audio266790_track_descriptions;
   private static final int playListTypesResId = R.array.Audio266790_track_types;

   /**
    * -1 means not resolved yet; onCreate fills it from ParentResolver.resolve, and it supplies the
    * app name for share text that would otherwise be empty.
    */
   int appNameRes = -1;
   private static boolean defaultsEnabled = true;
   /**
    * Tint colors for the controls; applyThemeColors replaces accentColor when a text color is
    * given or the toolbar theme resolves, and always sets secondaryColor from it, so the icon
    * updates after that use the theme colors.
    */
   private int accentColor = -536870913;
   private int secondaryColor = -536870913;
   private Playlist playlist;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Track waiting on a permission grant, paired with permissionRequestCode (1 ringtone, 2
    * notification, 3 alarm); both go back to -1 when the request ends, is refused or is cancelled.
    */
   private int pendingTrackIndex = -1;
   /**
    * Static, so every instance shares one checker; isParentReachable asks it about "material".
    */
   private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

   /* Persistent between configuration changes */
   boolean showingTrackInfo;
   /**
    * The trackInfo fields hold the text shown in the track details dialog; onSaveInstanceState
    * writes them to the bundle and onCreate reads them back, so onPrepareDialog can refill the
    * dialog after the activity is recreated.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   /**
    * Item whose info lookup is in progress; saved as a parcelable so that after recreation
    * onCreate treats a lookup as still under way.
    */
   AudioItem pendingItem;

   /**
    * Running metadata task; onDestroy and a cancel of the loading dialog cancel it and clear it.
    */
   MetadataLoader infoTask;
   /**
    * hasNewHtml compares a stream url with this value; when they are equal the remote lookup is
    * skipped and empty info is shown. Being volatile, a write made on another thread is seen by
    * the main thread that reads it.
    */
   volatile String lastBadHtml;
   /* End persistent between configuration changes */

   private int toolbarColor;

   /** Set while the activity is being retained for a configuration change */
   private boolean retainingForConfigChange;

   protected RecyclerView trackList;
   protected LinearLayoutManager listLayoutManager;
   /**
    * True when the playlist comes from the playlist manager rather than straight from resources;
    * it decides loading in onCreate, reloading in onRestart and saving in onStop.
    */
   private boolean playlistExpandable;
   /**
    * Request to start track 0 once both the playlist and the service exist; consumed by
    * onServiceConnected or refreshTrackList, and reset to false in onCreate.
    */
   private boolean pendingAutoPlay;
   private int permissionRequestCode = -1;

   /**
    * Reused by showToast, so a new message replaces the text of the current toast instead of
    * queuing another one.
    */
   private Toast toast = null;

   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Set whenever bindService is called; it keeps onStart from binding twice before the connection
    * arrives and makes onStop unbind even if onServiceConnected never ran.
    */
   private boolean bindRequested = false;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is played once
    * the service connects or the list refreshes, then reset to -1.
    */
   private int autoPlayTrack = -1;
   /**
    * Refresh menu item, null while the menu is not built or refresh is hidden; showRefreshAction
    * records refreshAnimating in that case so onCreateOptionsMenu can expand the item later.
    */
   private MenuItem refreshItem;
   private LocalBroadcastManager localBroadcastManager;
   private boolean refreshAnimating;
   private int rotation = -1;
   private boolean cacheBound = false;
   private CacheServiceHolder pendingConnection;
   /**
    * Flags that gate the ringtone, notification, alarm and share entries of the track context menu
    * and the share action in the options menu.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean sharePlaylistEnabled = true;
   private boolean shareActionEnabled = true;
   /**
    * Whether the refresh item stays in the options menu; onCreate sets it only for expandable
    * playlists and it survives recreation through the saved state.
    */
   private boolean needRefresh;
   /**
    * Last text put in the title view; it is saved across recreation and compared with the no_track
    * string to decide whether a title may be overwritten or cleared.
    */
   private String statusText;
   private TextView titleView;
   private boolean timeBlinkVisible = false;
   /** Blinks the current time field while paused */
   private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            timeBlinkVisible = !timeBlinkVisible;
         }
      }
   });
   private TextView currentTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private SeekBar seekBar;
   private TextView totalTimeView;
   /**
    * Created with the activity on the main thread, so runnables posted from metadata callbacks run
    * on the main thread, where dialogs may be changed.
    */
   private final Handler handler = new Handler();

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   private static String getEventAction() {
      // Gives "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio266790_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Codes 1, 2 and 3 are the ones chosen in onContextItemSelected for ringtone, notification
      // and alarm; a grant runs setAsSound with the stored pendingTrackIndex, and a denial only
      // clears the pending state below.
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Cleared for every request code, including those passed to the superclass, so a stale
      // pending track can't be applied by a later grant.
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {

      }
   }

   /** Defines callbacks for service binding, passed to bindService() */
   private ServiceConnection playerConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The binder hands out the service through serviceReference; the checks that follow allow
         // for audioService being null.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;

         // The UI is refreshed first so the seek bar, times and title show the service's state
         // before the playlist is reconciled below.
         updatePlaybackUi();

         if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
               if (timeBlinker != null) {
                  timeBlinker.start();
               }
            }
         }

         // If the service already holds a non-empty playlist matching this one, the activity takes
         // the service's instance so both share one object and its current index; for example,
         // with track 3 playing, the list then marks track 3. An empty or absent service playlist
         // is replaced by ours, and a non-matching one is left alone.
         if (playlist != null && audioService != null) {
            Playlist p = audioService.getPlaylist();

            if (p != null && p.size() != 0) {
               if (playlist.matches(p)) {
                  playlist = p;
                  audioService.startPosition = 0;
                  audioService.setRestart(false);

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

            // A specific autoPlayTrack wins over pendingAutoPlay; both are consumed here so a
            // later reconnect doesn't start playback again.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
               playTrack(0);
               pendingAutoPlay = false;
            }
         }

         // Icons follow the modes stored in preferences, not the service's own modes.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; the audioService reference stays until onDestroy.
         serviceBound = false;
      }
   };

   private boolean serviceBound;
   private AudioService audioService;
   private AudioCacheService cacheService;

   /** Defines callbacks for service binding, passed to bindService() */
   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;

         // Selects one cache file and merges this activity's own cache file into it.
         cacheService.selectCache("audio_cache.dat");
         cacheService.mergeCache("Audio266790_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         pendingConnection = null;
      }
   };

   private PlaylistCacheTask cacheTask;

   /**
    * Builds "title (artist, album, year)", leaving out empty parts and their commas, adds the
    * item's uri when it is shareable, and falls back to the bare uri when there is no title. For
    * example title "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)", and a
    * title alone gives "Song". The text is wrapped in the listening_to string.
    */
   private String describeNowPlaying(AudioItem item) {
      String nowPlaying = "";

      if (item != null) {
         String title = item.title;

         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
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
               if (nowPlaying.length() > 0) {
                  nowPlaying += " ";
               }

               nowPlaying += item.uri;
            }
         } else {
            String uri = item.uri;

            if (uri != null && uri.length() > 0) {
               nowPlaying = item.uri;
            }
         }
      }

      return getString(R.string.listening_to, nowPlaying);
   }

   /**
    * Stores the code and track first because the dialog callbacks and onRequestPermissionsResult
    * read them from the fields. Without storage permission it either explains first (OK requests
    * it, anything else clears the state) or requests it directly; with permission it runs
    * setAsSound at once and clears the state.
    */
   private void ensureStoragePermission(int requestCode, int trackIndex) {
       permissionRequestCode = requestCode;
       pendingTrackIndex = trackIndex;

       if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
           // Should we show an explanation?
           if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
               showConfirmDialog(getString(R.string.file_save_permission_request),
                     new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           switch (which) {
                              case DialogInterface.BUTTON_POSITIVE:
                                 // Reads the field rather than the method argument; at this point
                                 // both hold the same code.
                                 ActivityCompat.requestPermissions(Audio266790.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);

                                 break;

                              case DialogInterface.BUTTON_NEGATIVE:
                                 permissionRequestCode = -1;
                                 pendingTrackIndex = -1;

                                 break;

                              default:
                                 permissionRequestCode = -1;
                                 pendingTrackIndex = -1;

                                 break;
                           }
                        }
                     },
                     new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                           permissionRequestCode = -1;
                           pendingTrackIndex = -1;
                        }
                     });

            } else {
                // The result arrives in onRequestPermissionsResult with this code, which maps it
                // back to the sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
             }
      } else {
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

              default:
                  break;
          }

          permissionRequestCode = -1;
          pendingTrackIndex = -1;
      }
  }

    /**
     * OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult then continues with the storage check, while any other button or a cancel
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev706374.app743157"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Code 50 is the write-settings screen opened above; on grant the pending request moves on
      // to the storage permission, so setting a sound needs write settings first and storage
      // second, and on refusal the request is dropped.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
               ensureStoragePermission(permissionRequestCode, pendingTrackIndex);
            }
         } else {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   private boolean canWriteSettings() {
      // Below API 23 the write-settings permission is granted at install, so no runtime check is
      // needed there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

      // Only a manager that reports PHONE_TYPE_NONE gives false; a missing manager counts as
      // telephony. A Wi-Fi-only tablet reporting PHONE_TYPE_NONE loses the ringtone menu entry and
      // gets a toast instead of a ringtone.
      if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
         return false;
      } else {
         return true;
      }
   }

   private void showRefreshAction() {
      // Before the menu exists the request is only remembered, and onCreateOptionsMenu expands the
      // item once it has been created.
      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
         refreshAnimating = false;
      } else {
         refreshAnimating = true;
      }
   }

   private void hideRefreshAction() {
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }

      refreshAnimating = false;
   }

   private void setCurrentTimeText(String text) {
      // The view is looked up lazily and cached; onStop and playTrack drop cached views so the
      // next call looks them up again.
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   private boolean isPlayingThisPlaylist() {
      // Used throughout to ignore service events and controls that belong to another playlist the
      // service may be playing.
      return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
   }

   @Override
   protected boolean isParentReachable() {
      return sParentChecker.isReachable(this, "material");
   }

   private void setTrackTitleText(String text) {
      // The text is recorded even when the view can't be found, so saved state and later
      // comparisons with no_track still see it.
      statusText = text;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }

      if (titleView != null) {
         titleView.setText(text);
      }
   }

   /**
    * Moves the playlist's current index even when nothing can be started. With an adapter item and
    * a bound service, it hands the playlist over, resets the start position and sends a PLAY
    * intent carrying the track index; the title view is dropped so it is looked up afresh, and if
    * the connection hasn't arrived yet the same intent is used to bind.
    */
   private void playTrack(int which) {
      if (playlist != null) {
         playlist.setCurrentIndex(which);
      }

      PlaylistAdapter a = (PlaylistAdapter) trackList.getAdapter();
      AudioItem item = (a == null) ? null : a.getItem(which);

      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setRestart(false);

         Intent playItemIntent =
               new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         playItemIntent.putExtra("com.mivorio.dev706374.app743157.extra.TRACK_INDEX", which);

         startService(playItemIntent);
         titleView = null;

         if (!serviceBound) {
            bindRequested = true;
            bindService(playItemIntent, playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            updatePlaybackUi();
         }
      }
   }

   /**
    * Stores the first fully visible row, the player state name and the current track in the
    * activity's private preferences; commit writes synchronously so the values exist before the
    * activity can be killed.
    */
   private void savePlaylistState() {
      if (listLayoutManager != null) {
         int ix = listLayoutManager.findFirstCompletelyVisibleItemPosition();

         // NO_POSITION means no row is fully visible, as with an empty list, so 0 is stored and the
         // restore starts at the top.
         if (ix == RecyclerView.NO_POSITION) {
            ix = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);

         if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
               editor.putInt("listIndex", ix);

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
    * Creates the adapter on first use and afterwards just swaps its playlist, then scrolls back to
    * the saved row. Autoplay runs only when the service is stopped, or paused on another playlist,
    * so a playlist already playing or paused here is not restarted; autoPlayTrack is consumed
    * whether or not it played.
    */
   private void refreshTrackList() {
      if (trackList == null) {
         return;
      }

      if (trackList.getAdapter() == null) {
         trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266790));
      } else {
         PlaylistAdapter a = (PlaylistAdapter) trackList.getAdapter();

         if (a != null) {
            a.setPlaylist(playlist);
         }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (listLayoutManager != null) {
            listLayoutManager.scrollToPosition(listIndex);
         }
      }

      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean playlistIsActive = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
               playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
         } else if (pendingAutoPlay) {
            boolean playlistIsActive = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
               playTrack(0);
            }
         } else {
            // Neither autoplay request is set, so there is nothing to clear.
            return;
         }

         pendingAutoPlay = false;
      }
   }

   /***********************************************************************************
    * @return preferences holding the shuffle and repeat modes
    */
   private SharedPreferences getPrefs() {
      // Every read and write of the shuffle and repeat modes goes through this named file, so they
      // persist across activity instances.
      return getSharedPreferences("com.mivorio.dev706374.app743157.AudioActivity", MODE_PRIVATE);
   }

   /**
    * A missing key gives OFF, so the mode is null only when no preferences object is returned, and
    * then it falls back to the playlist, then the service, then OFF. A stored name that isn't a
    * RepeatMode constant makes valueOf throw IllegalArgumentException.
    */
   private Playlist.RepeatMode getRepeatMode() {

      SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode mode = null;

      if (prefs != null) {
         mode = Playlist.RepeatMode.valueOf(
               prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      /* Default to playlist instance, or service */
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
    * Applies the mode to the service and the playlist, updates the icon, stores it, then shows the
    * toast; the options menu passes null for no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIcon(mode);

      SharedPreferences prefs = getPrefs();

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   private Playlist.ShuffleMode getShuffleMode() {

      SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode mode = null;

      if (prefs != null) {
         // The shuffle mode is stored under the key "PLAYLIST_MODE".
         mode = Playlist.ShuffleMode.valueOf(
               prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      /* Default to main instance, or service */
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Sets the mode on the activity's playlist and the service's playlist, reshuffling for SHUFFLE;
    * for SEQUENTIAL no reorder call is made here, only the mode field changes. The icon and stored
    * preference follow, then the optional toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
      if (playlist != null) {
         playlist.shuffleMode = mode;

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

      SharedPreferences prefs = getPrefs();

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or a tap
     * outside the dialog reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

   /**
    * SHUFFLE keeps the current drawable and tints it with the accent color; any other mode resets
    * the shuffle drawable and tints it with the secondary color.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton resultView = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (resultView != null) {
         int iconColor;

         switch (mode) {
            case SEQUENTIAL:
               resultView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               iconColor = secondaryColor;
               break;
            case SHUFFLE:
               iconColor = accentColor;
               break;
            default:
               resultView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               iconColor = secondaryColor;
               break;
         }

         resultView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
   }

   private void updatePlayPauseButtons(boolean playing) {
      // Pause shows only while the service plays this playlist; exactly one of the two buttons is
      // visible afterwards.
      playing = (playing && isPlayingThisPlaylist());

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null) {
         if (playing) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF use the plain one and differ only
    * in tint. The primary-color filter set for ALL_TRACKS is replaced by the accent filter applied
    * at the end.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView resultView = (ImageView) findViewById(R.id.indicator_repeat);

      if (resultView != null) {
         int iconColor;

         switch (mode) {
            case OFF:
               resultView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iconColor = secondaryColor;
               break;

            case ONE_TRACK:
               resultView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               iconColor = accentColor;
               break;

            case ALL_TRACKS:
               resultView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               resultView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               iconColor = accentColor;
               break;

            default:
               resultView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iconColor = secondaryColor;
               break;
         }

         resultView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Play resumes the playlist's current track, or track 0 with no playlist, through the service,
    * while pause and stop only send intents; the buttons then change when the service's
    * STATE_CHANGED broadcast arrives. Prev and next move the service when this playlist plays,
    * otherwise only the local index and the list's highlight.
    */
   @Override
   public void onClick(View v) {
      if (v == null) {
         return;
      }

      int id = v.getId();

      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent playItemIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playItemIntent.putExtra("com.mivorio.dev706374.app743157.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            playItemIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
            startService(playItemIntent);

            // Analytics event details (not reported)
            getEventAction();
            getActivityTitleForAnalytics();
         }

         return;
      } else if (id == R.id.pause) {
         if (audioService != null) {
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
         }

         return;
      } else if (id == R.id.stop) {
         if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
         }

         return;
      } else if (id == R.id.prev) {
         if (isPlayingThisPlaylist()) {
            Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(previousIntent);
         } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = trackList.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }

         return;
      } else if (id == R.id.next) {
         if (isPlayingThisPlaylist()) {
            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(nextIntent);
         } else if (playlist != null) {
            playlist.next(Playlist.AdvanceType.MANUAL);
            RecyclerView.Adapter adapter = trackList.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }

         return;
      } else if (id == R.id.indicator_shuffle) {
         Playlist.ShuffleMode currentMode = getShuffleMode();

         if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }

         return;
      } else if (id == R.id.indicator_repeat) {
         // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step with its
         // own toast.
         Playlist.RepeatMode currentMode = getRepeatMode();

         switch (currentMode) {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;

            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;

            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;

            default:
               break;
         }

         return;
      }
   }

   /**
    * Throws for any type other than the three RingtoneManager constants; the callers only pass
    * those three.
    */
   private String getSoundTypeName(int type) {
      int resId;

      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return getString(resId);
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
    * item isn't a live stream and, for ringtones, that the device has telephony; each failure
    * gives its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and
    * the type.
    */
   private void setAsSound(int pos, int type) {
      // Check storage state
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         AudioItem item = null;

         if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
               item = playlist.getItem(pos);
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
         }

         if (item != null) {
            if (item.type.isLiveStream()) {
               String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
               Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
               return;
            }

            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev706374.app743157.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev706374.app743157.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev706374.app743157.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
         } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      } else {
         String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
         Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
         return;
      }
   }

   private void showToast(String text) {
      // Null or empty text shows nothing.
      if (text == null || text.length() <= 0) {
         return;
      }

      if (toast == null) {
         toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
         toast.setText(text);
         toast.show();
      }
   }

   /** Called when a short-press released on a playlist track */
   @Override
   public void onTrackSelected(int position) {
      // Negative positions, such as a row with no adapter position, are ignored.
      if (position < 0) {
         return;
      }

      playTrack(position);

      // Analytics event details (not reported)
      getEventAction();
      getActivityTitleForAnalytics();
   }

   /**
    * Each entry's item id is the track position, so onContextItemSelected can recover the track;
    * the group id names the action. Track info is offered only when an item exists, and the
    * ringtone entry also needs telephony.
    */
   @Override
   public void onCreateTrackMenu(ContextMenu menu, int position) {
      if (playlist == null || !playlist.isValidIndex(position)) {
         return;
      }

      AudioItem item = playlist.getItem(position);

      if (item != null) {
         menu.setHeaderTitle(item.title);

         menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && hasTelephony()) {
         menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled) {
         menu.add(GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled) {
         menu.add(GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }

      if (sharePlaylistEnabled) {
         menu.add(GROUP_SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      // The item id carries the track position set in onCreateTrackMenu; -1 means there is no
      // track behind the entry.
      int position = menuItem.getItemId();

      if (position == -1) { // No selection available
         return super.onContextItemSelected(menuItem);
      }

      switch (menuItem.getGroupId()) {
         case GROUP_RINGTONE:
            // A disabled feature breaks out of the switch and still returns true, so the click is
            // consumed without action.
            if (!ringtoneMenuEnabled) {
               break;
            }

            // Ringtones, notifications and alarms all need the write-settings permission first;
            // ensureStoragePermission then handles storage before setAsSound runs.
            if (canWriteSettings()) {
               ensureStoragePermission(1, position);
            } else {
               requestWriteSettingsPermission(1, position);
            }

            return true;

         case GROUP_NOTIFICATION:
            if (!notificationMenuEnabled) {
               break;
            }

            if (canWriteSettings()) {
               ensureStoragePermission(2, position);
            } else {
               requestWriteSettingsPermission(2, position);
            }

            return true;

         case GROUP_ALARM:
            if (!alarmMenuEnabled) {
               break;
            }

            if (canWriteSettings()) {
               ensureStoragePermission(3, position);
            } else {
               requestWriteSettingsPermission(3, position);
            }

            return true;

         // Share text comes from describeNowPlaying for the chosen track, with the app name as a
         // fallback when that text is empty.
         case GROUP_SHARE_TRACK:
            if (!sharePlaylistEnabled) {
               break;
            }

            Intent shareIntent = null;

            if (playlist != null) {
               AudioItem item = playlist.getItem(position);

               if (item != null) {
                  String nowPlaying = describeNowPlaying(item);

                  if (nowPlaying.length() == 0) {
                     String appName = ParentResolver.getName(this, appNameRes);

                     nowPlaying = getString(R.string.listening_to, appName);
                  }

                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null) {
               startActivity(shareIntent);

               return true;
            }

            break;

         case GROUP_TRACK_INFO:
            if (playlist != null) {
               AudioItem item = playlist.getItem(position);

               if (item != null) {
                  item.type.isLiveStream();
                  // The loading dialog starts the lookup: onPrepareDialog reads pendingItem and
                  // picks the task.
                  pendingItem = item;
                  showDialog(DIALOG_LOADING);
               }
            }

            break;

         // For a remote file that isn't a live stream, a PLAY intent for this track is wrapped in
         // a PendingIntent that the cache service fires after the download. The intent carries the
         // playlist id, the manager's action prefix, the title and a PendingIntent that reloads
         // the saved playlist file. Separate request codes from RequestCodeGenerator keep the two
         // PendingIntents from matching and replacing each other.
         case GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
               AudioItem item = playlist.getItem(position);

               if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                  int requestCode = RequestCodeGenerator.next();
                  Playlist currentPlaylist = playlist;
                  String title = item.title;

                  Intent playIntent = new Intent("com.mivorio.dev706374.app743157.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev706374.app743157.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);

                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  playIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYLIST_MANAGER_PREFIX", Audio266790_PlaylistManager.getActionPrefix());

                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.mivorio.dev706374.app743157.extra.TITLE", title);
                  }

                  Intent loadIntent = Audio266790_PlaylistManager.createLoadIntent(this, saveStateFileName);
                  playIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                  PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                  if (autoplayIntent == null) {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }

                  if (cacheService != null) {
                     cacheService.download(item.uri, false, true, autoplayIntent);
                  } else {
                     Intent intent = new Intent("com.mivorio.dev706374.app743157.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", item.uri);
                     intent.putExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY", true);
                     intent.putExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY_INTENT", autoplayIntent);

                     startService(intent);
                  }

                  // Analytics event details (not reported)
                  getEventAction();
                  getActivityTitleForAnalytics();

                  return true;
               }
            }
            break;

         case GROUP_DOWNLOAD:
            if (playlist != null) {
               AudioItem item = playlist.getItem(position);

               // Only remote files that aren't live streams are downloaded; the intent path sets
               // autoplay off.
               if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.download(item.uri);
                     return true;
                  }

                  Intent intent = new Intent("com.mivorio.dev706374.app743157.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                  intent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", item.uri);
                  intent.putExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY", false);

                  startService(intent);

                  return true;
               }
            }
            break;

         case GROUP_STOP_DOWNLOAD:
            // Stopping a download needs a bound cache service; there is no intent fallback.
            if (playlist != null && cacheService != null) {
               AudioItem item = playlist.getItem(position);

               if (item != null) {
                  cacheService.cancelDownload(item.uri);
                  return true;
               }
            }
            break;

         case GROUP_PLAY_TRACK:
         case GROUP_PLAY_STREAM:
            playTrack(position);

            // Analytics event details (not reported)
            getEventAction();
            getActivityTitleForAnalytics();

            return true;

         case GROUP_PAUSE_TRACK:
            // Pause and stop act only on the current track of this playlist while the service
            // holds it; any other row falls through with no effect.
            if (audioService != null
                  && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

               audioService.startPosition = 0;
               audioService.setRestart(false);

               Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(serviceIntent);

               return true;
            }

            break;

         case GROUP_STOP_TRACK:
            if (audioService != null
                  && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

               audioService.startPosition = 0;
               audioService.setRestart(false);

               Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(serviceIntent);

               return true;
            }

            break;

         // For the current track of the active playlist the service seeks to 0 and the stored
         // cache progress is reset; for other tracks only the cache progress is reset, which needs
         // a bound cache service. The list is redrawn so the reset progress shows.
         case GROUP_RESET_POSITION:
            if (audioService != null && playlist != null) {
               boolean reset = false;

               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.startPosition = 0;
                  audioService.setRestart(false);
                  audioService.seekTo(0);

                  if (cacheService != null) {
                     cacheService.setProgress(playlist.getTrackId(position), 0);
                  }

                  reset = true;
               } else if (cacheService != null) {
                  cacheService.setProgress(playlist.getTrackId(position), 0);
                  reset = true;
               }

               if (reset) {
                  RecyclerView.Adapter adapter = trackList.getAdapter();

                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }

            break;

         // Deletes the track's cached file, directly through a bound cache service or else by a
         // DELETE intent.
         case GROUP_DELETE_FILE:
            if (playlist != null) {
               AudioItem item = playlist.getItem(position);

               if (item != null) {
                  if (cacheService != null) {
                     cacheService.deleteFromCache(item.uri);
                     return true;
                  }

                  Intent intent = new Intent("com.mivorio.dev706374.app743157.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                  intent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", item.uri);

                  startService(intent);

                  return true;
               }
            }
            break;

         default:
            return super.onContextItemSelected(menuItem);
      }

      return true;
   }

   /**
    * The manager loads the saved file if it is no older than maxAgeMillis and answers with
    * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the receiver calls expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent loadFileIntent = new Intent("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.action.LOAD", null, this,
            Audio266790_PlaylistManager.class);

      loadFileIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", saveStateFileName);
      loadFileIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

      startService(loadFileIntent);
   }

   private void expandPlaylist() {
      Intent expandPlayListIntent = new Intent("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio266790_PlaylistManager.class);

      // The template carries key, modes and id, the class name, and is handed to the manager
      // through a static setter before the intent starts, so the manager finds it when the intent
      // is handled.
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

      builder.key = playlistFolderName + "/" + playlistFileName;
      builder.mode = Playlist.Mode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();

      Audio266790_PlaylistManager.setPlaylist(builder.build());

      expandPlayListIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILES_RES_ID", playListFilesResId);
      expandPlayListIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.TITLES_RES_ID", playListTitlesResId);
      expandPlayListIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.DESCRIPTIONS_RES_ID", playListDescriptionsResId);
      expandPlayListIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.TRACK_TYPES_RES_ID", playListTypesResId);
      expandPlayListIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", saveStateFileName);
      // The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED handler
      // doesn't call savePlaylist.
      expandPlayListIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(expandPlayListIntent);
      // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
      showRefreshAction();
   }

   private void savePlaylist() {
      Intent saveFileIntent = new Intent("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.action.SAVE", null,
            this, Audio266790_PlaylistManager.class);

      saveFileIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", saveStateFileName);
      // The playlist reaches the manager by the same static handoff, set before the service
      // starts.
      Audio266790_PlaylistManager.setPlaylist(playlist);

      startService(saveFileIntent);
   }

   /**
    * Group ids pick the context-menu action; the item id of each entry is the track position, not
    * one of these values.
    */
   private static final int GROUP_RINGTONE = 1;
   private static final int GROUP_NOTIFICATION = 2;
   private static final int GROUP_ALARM = 3;
   private static final int GROUP_SHARE_TRACK = 4;
   private static final int GROUP_TRACK_INFO = 6;
   private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
   private static final int GROUP_DOWNLOAD = 12;
   private static final int GROUP_STOP_DOWNLOAD = 13;
   private static final int GROUP_PLAY_TRACK = 14;
   private static final int GROUP_PLAY_STREAM = 15;
   private static final int GROUP_PAUSE_TRACK = 16;
   private static final int GROUP_STOP_TRACK = 17;
   private static final int GROUP_RESET_POSITION = 18;
   private static final int GROUP_DELETE_FILE = 19;

   /**
    * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
    */
   static final int DIALOG_TRACK_DETAILS = 2;
   static final int DIALOG_LOADING = 3;

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor) {
      // -1 means no swatch color, so the controls keep their background; the text color is applied
      // in either case.
      if (swatchColor != -1) {
         toolbarColor = swatchColor;

         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }

      applyThemeColors(textColor);
   }

   /**
    * A text color of -1 takes the primary text color of the toolbar theme. Secondary comes from
    * the theme's secondary text color relative to the accent. Play, pause, prev, next, title and
    * both times get the accent; shuffle and repeat get the secondary color until their update
    * methods tint them by mode.
    */
   private void applyThemeColors(int textColor) {
      if (textColor == -1) {
         int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

         if (resId != 0) {
            textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
            accentColor = textColor;
         }
      } else {
         accentColor = textColor;
      }

      secondaryColor = accentColor;

      // Secondary color derived from the toolbar theme
      int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (resId != 0) {
         secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), accentColor);
      }

      ImageView imageView = (ImageView) findViewById(R.id.play);

      if (imageView != null) {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.pause);

      if (imageView != null) {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);

      if (textView != null) {
         textView.setTextColor(accentColor);
      }

      textView = (TextView) findViewById(R.id.time_current);

      if (textView != null) {
         textView.setTextColor(accentColor);
      }

      imageView = (ImageView) findViewById(R.id.prev);

      if (imageView != null) {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.next);

      if (imageView != null) {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_shuffle);

      if (imageView != null) {
         imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_repeat);

      if (imageView != null) {
         imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.time_total);

      if (textView != null) {
         textView.setTextColor(accentColor);
      }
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
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
   }

   /**
    * Cancels any info lookup and drops the service reference; unbinding and receiver removal
    * already happen in onStop.
    */
   @Override
   protected void onDestroy() {
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }

      pendingItem = null;

      audioService = null;

      super.onDestroy();
   }

   /**
    * Can be called from a task callback, so fields are cleared at once while the dialog changes
    * are posted to the main thread. With stream info the title becomes item title, a blank line,
    * then the song title, for example "Radio", blank line, "Tune"; the info lines show online
    * state, listeners, peak, maximum and bitrate. Artist, album and year are blanked.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

      infoTask = null;
      pendingItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_LOADING);

               // The empty info is recognised by reference, so only the exact empty() object takes
               // the else branch.
               if (info != null && info != ShoutcastInfo.empty()) {
                  String lineSeparator = System.getProperty("line.separator");

                  trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

                  String text = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                  text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                  text += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                  text += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                  text += getString(R.string.metadata_bitrate, info.bitrate);
                  trackInfoShoutcast = text;
               } else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }

               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // New info always opens scrolled to the top.
               trackInfoScrollY = 0;

               showingTrackInfo = true;

               showDialog(DIALOG_TRACK_DETAILS);

               hasNewHtml(item.uri);
            }
         });
      }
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
    * The details dialog inflates a fresh view into trackInfoView, which onPrepareDialog fills;
    * both buttons clear showingTrackInfo. Cancelling the loading dialog cancels a running lookup
    * and removes the dialog so the next show builds it again.
    */
   @Override
   protected Dialog onCreateDialog(int id) {

      switch (id) {
         case DIALOG_TRACK_DETAILS:
            LayoutInflater li = LayoutInflater.from(this);
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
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
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_LOADING);
                  }
               }
            });
            return progressDialog;

         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case DIALOG_TRACK_DETAILS:
            // Each optional section (artist, album, year, stream info, description) is shown with
            // its heading and divider only when its text is non-empty; the title falls back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {

               // Apply persisted metadata
               TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

               if (textView != null) {
                  textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
               }

               View v;

               v = trackInfoView.findViewById(R.id.artist_heading);

               View vline = trackInfoView.findViewById(R.id.artist_line);

               TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (v != null) {
                     v.setVisibility(View.VISIBLE);
                  }

                  if (vline != null) {
                     vline.setVisibility(View.VISIBLE);
                  }

                  if (tv != null) {
                     tv.setText(trackInfoArtist);
                     tv.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (v != null) {
                     v.setVisibility(View.GONE);
                  }

                  if (vline != null) {
                     vline.setVisibility(View.GONE);
                  }

                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               v = trackInfoView.findViewById(R.id.album_heading);
               vline = trackInfoView.findViewById(R.id.album_line);
               tv = (TextView) trackInfoView.findViewById(R.id.album_text);

               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (v != null) {
                     v.setVisibility(View.VISIBLE);
                  }

                  if (vline != null) {
                     vline.setVisibility(View.VISIBLE);
                  }

                  if (tv != null) {
                     tv.setText(trackInfoAlbum);
                     tv.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (v != null) {
                     v.setVisibility(View.GONE);
                  }

                  if (vline != null) {
                     vline.setVisibility(View.GONE);
                  }

                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               v = trackInfoView.findViewById(R.id.year_heading);
               vline = trackInfoView.findViewById(R.id.year_line);
               tv = (TextView) trackInfoView.findViewById(R.id.year_text);

               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (v != null) {
                     v.setVisibility(View.VISIBLE);
                  }

                  if (vline != null) {
                     vline.setVisibility(View.VISIBLE);
                  }

                  if (tv != null) {
                     tv.setText(trackInfoYear);
                     tv.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (v != null) {
                     v.setVisibility(View.GONE);
                  }

                  if (vline != null) {
                     vline.setVisibility(View.GONE);
                  }

                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               v = trackInfoView.findViewById(R.id.shoutcast_heading);
               vline = trackInfoView.findViewById(R.id.shoutcast_line);
               tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (v != null) {
                     v.setVisibility(View.VISIBLE);
                  }

                  if (vline != null) {
                     vline.setVisibility(View.VISIBLE);
                  }

                  if (tv != null) {
                     tv.setText(trackInfoShoutcast);
                     tv.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (v != null) {
                     v.setVisibility(View.GONE);
                  }

                  if (vline != null) {
                     vline.setVisibility(View.GONE);
                  }

                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               v = trackInfoView.findViewById(R.id.description_heading);
               vline = trackInfoView.findViewById(R.id.description_line);
               tv = (TextView) trackInfoView.findViewById(R.id.description_text);

               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (v != null) {
                     v.setVisibility(View.VISIBLE);
                  }

                  if (vline != null) {
                     vline.setVisibility(View.VISIBLE);
                  }

                  if (tv != null) {
                     tv.setText(trackInfoDescription);
                     tv.setVisibility(View.VISIBLE);

                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                     if (scrollView != null) {
                        // Posted so the scroll runs after layout, when the description has height;
                        // trackInfoScrollY restores the position saved before recreation.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (v != null) {
                     v.setVisibility(View.GONE);
                  }

                  if (vline != null) {
                     vline.setVisibility(View.GONE);
                  }

                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }
            }

            break;

         case DIALOG_LOADING:
            // Preparing the loading dialog starts the lookup. Live streams fetch remote info
            // unless the url equals lastBadHtml, in which case empty info is shown; other items
            // read metadata from an asset or a file.
            if (pendingItem != null) {
               final AudioItem item = pendingItem;

               if (item.type.isLiveStream()) {
                  // For shoutcast streams, check if item points to a new web page
                  if (hasNewHtml(item.uri)) {
                     pendingItem = item;

                     RemoteMetadataTask remoteTask = new RemoteMetadataTask(new Audio266790DownloadListener(this, item));
                     infoTask = remoteTask;
                     remoteTask.execute(new String[]{item.uri});
                  } else {
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               } else {
                  pendingItem = item;

                  Audio266790TrackInfoCallback listener = new Audio266790TrackInfoCallback(this, item);

                  if (item.isAsset()) {
                     AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                     infoTask = assetTask;

                     // Asset paths sit under the playlist folder, or under the folder/file key
                     // when there is no playlist; openFd throws IOException when the asset is
                     // missing or can't be opened as a descriptor.
                     try {
                        String path = item.uri;
                        String folder = (playlist != null) ? playlist.folder : playlistFolderName + "/" + playlistFileName;

                        if (folder != null && !"".equals(folder)) {
                           path = (folder + "/" + path);
                        }

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                     } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        // Posted so the loading dialog is replaced by the item's own fields after the
                        // current show call has finished.
                        if (handler != null) {
                           handler.post(new Audio266790FallbackTrackInfo(this, item));
                        }
                     }
                  } else {
                     // Non-asset items pass their uri to the file metadata task.
                     FileMetadataTask fileTask = new FileMetadataTask(listener);
                     infoTask = fileTask;
                     fileTask.execute(new String[]{item.uri});
                  }
               }
            } else {
               // With no item to look up, the loading dialog is closed with a toast on the next
               // pass of the main loop.
               if (handler != null) {
                  handler.post(new Audio266790InfoFailureToast(this));
               }
            }

            break;
      }
   }

   boolean hasNewHtml(String url) {
      // A null url gives false, so it counts as nothing new.
      return (url != null && !url.equals(lastBadHtml));
   }

   View trackInfoView;

   /**
    * Share is forced into the toolbar when enabled. Refresh stays only when needRefresh is set,
    * and an expand requested before the menu existed is applied now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareActionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);

         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

       if (needRefresh) {
          refreshItem = menu.findItem(R.id.refresh);

          if (refreshAnimating) {
             showRefreshAction();
          }
       } else {
          refreshItem = null;
          menu.removeItem(R.id.refresh);
       }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Repeat entries return false with no playlist, leaving the item to the superclass; the shuffle
    * entries set the mode and still pass the item on to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean retVal = true;

      switch (menuItem.getItemId()) {
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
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

            // With a prepared service the share text comes from the service's now-playing text,
            // ignoring the no_track placeholder, plus a shareable uri; otherwise it comes from the
            // playlist's current item, and in the end from the app name.
            if (audioService != null && audioService.isPrepared()) {
               String currentTitle = audioService.getNowPlayingText();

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
            } else {
               if (playlist != null && playlist.getCurrentIndex() != -1) {
                  nowPlaying = describeNowPlaying(playlist.getCurrentItem());
               }
            }

            if (nowPlaying.length() == 0) {
               String appName = ParentResolver.getName(this, appNameRes);

               nowPlaying = getString(R.string.listening_to, appName);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

            startActivity(shareIntent);

            break;
         }

         case R.id.refresh:
            // The scroll position is saved first so the rebuilt list can return to it after
            // expanding.
            savePlaylistState();
            expandPlaylist();

            // Analytics event details (not reported)
            getEventAction();
            getActivityTitleForAnalytics();
            break;

         case R.id.goto_current_track:
            if (playlist != null && playlist.getCurrentIndex() != -1) {
               // Scrolls so the playlist's current track is in view.
               listLayoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            retVal = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            retVal = false;
            break;

         case R.id.stop:
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }

            break;

         default:
            retVal = false;
            break;
      }

      if (!retVal) {
         retVal = (super.onOptionsItemSelected(menuItem));
      }

      return retVal;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      /* Set shuffle submenu checked mode */
      MenuItem item = menu.findItem(R.id.shuffle_mode);

      if (item != null) {
         SubMenu submenu = item.getSubMenu();

         if (submenu != null) {
            Playlist.ShuffleMode mode = getShuffleMode();
            int optId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            item = submenu.findItem(optId);

            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      /* Set repeat submenu checked mode */
      item = menu.findItem(R.id.repeat_mode);

      if (item != null) {
         SubMenu submenu = item.getSubMenu();

         if (submenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int optId = R.id.repeat_mode_off;

            switch (mode) {
               case ONE_TRACK:
                  optId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  optId = R.id.repeat_mode_all;
                  break;

               default:
                  break;
            }

            item = submenu.findItem(optId);

            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Saves the scroll position and current track each time the activity leaves the foreground.
      savePlaylistState();
      retainingForConfigChange = false;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // For expandable playlists the manager's last finished step is redone: EXPANDED expands
      // again and SAVED reloads with the 24-hour limit; any other status does nothing.
      if (playlistExpandable) {
         AdHelper.refresh();

         PlaylistStatus status = Audio266790_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(recentPlaylistRefreshTimeoutMillis);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks the instance as being kept for a configuration change; onPause clears the flag.
      retainingForConfigChange = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle state) {
      // The scroll position is read live from the dialog only while it is showing; otherwise the
      // last stored value isn't written.
      super.onSaveInstanceState(state);

      if (pendingItem != null) {
         state.putParcelable("GettingTrackInfo", pendingItem);
      }

      state.putString("LastBad7Html", lastBadHtml);
      state.putInt("AutoPlayTrack", autoPlayTrack);
      state.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null) {
         View v = trackInfoView.findViewById(R.id.scrollview);

         if (v != null) {
            trackInfoScrollY = v.getScrollY();
            state.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      state.putString("TrackInfoTitle", trackInfoTitle);
      state.putString("TrackInfoAlbum", trackInfoAlbum);
      state.putString("TrackInfoArtist", trackInfoArtist);
      state.putString("TrackInfoYear", trackInfoYear);
      state.putString("TrackInfoShoutcast", trackInfoShoutcast);
      state.putString("TrackInfoDescription", trackInfoDescription);
      state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
      state.putBoolean("NeedRefreshAction", needRefresh);
      state.putBoolean("PlaylistIsExpandable", playlistExpandable);
      state.putString("StatusText", statusText);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio266790_activity_title);

      // The stub is replaced by the controls layout; NO_ID as the inflated id lets the inflated
      // view keep its own id, and if inflation gives no view the stub is hidden.
      ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         controlsStub.setInflatedId(View.NO_ID);

         View controlsView = controlsStub.inflate();

         if (controlsView == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton button;

      button = (ImageButton) findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }

      // findViewById result is used without a null check, so the layout must contain the recycler
      // view.
      trackList = (RecyclerView) findViewById(R.id.recycler);
      trackList.setHasFixedSize(true);

      listLayoutManager = new LinearLayoutManager(this);

      trackList.setLayoutManager(listLayoutManager);

      if (appNameRes == -1) {
         appNameRes = ParentResolver.resolve(this);
      }

      // True when the details dialog was showing or a lookup was under way before recreation; it
      // decides below whether the saved-playlist age limit applies.
      boolean gettingTrackInfo = false;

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
            setTrackTitleText(statusText);
         }

         refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent i = getIntent();

      // The launch extra is read only on first creation; after recreation the saved AutoPlayTrack
      // is used instead.
      if (i != null && savedInstanceState == null) {
         autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
         i.getBooleanExtra("fromNotification", false);
      }

      pendingAutoPlay = false;

      // When the manager is already loading or expanding, no new request is sent; the result comes
      // through the receiver registered in onStart.
      if (!Audio266790_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, playListTypesResId, playListFilesResId);

         if (playlistExpandable) {
            needRefresh = true;

            // No refresh delay on first run or while restoring track info
            boolean playlistLoaded = !(showingTrackInfo || gettingTrackInfo);

            // On a first run nothing is restored, so the saved playlist may be up to 86400000 ms
            // old; a restore passes 0.
            loadPlaylist(playlistLoaded ? recentPlaylistRefreshTimeoutMillis : 0);
         } else {
            // A non-expandable playlist is built synchronously from the resource arrays and shown
            // at once; autoplay still waits for the service connection.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

            builder.key = playlistFolderName + "/" + playlistFileName;

            Playlist.PlaylistExpander resourceBuilder = builder.loadTracks(this, playListFilesResId, playListTitlesResId,
                  playListDescriptionsResId, playListTypesResId);

            resourceBuilder.mode = Playlist.Mode.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.id = getClass().getName();

            playlist = resourceBuilder.build();

            refreshTrackList();
         }
      } else {
         if (savedInstanceState == null) { // Playlist was already loading on first run
            playlistExpandable = Playlist.isExpandable(this, playListTypesResId, playListFilesResId);
            needRefresh = playlistExpandable;
         }

         // A running expand shows the refresh animation, remembered in refreshAnimating until the
         // menu exists.
         if (Audio266790_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);

      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display d = wm.getDefaultDisplay();

      if (d != null) {
         // Only set when a default display is returned, otherwise it stays -1.
         rotation = d.getRotation();
      }

      // -1 asks applyThemeColors to take its colors from the toolbar theme.
      applyThemeColors(-1);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onStart() {
      super.onStart();

      // Read from preferences each time the activity becomes visible.
      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to audio service
      if (!serviceBound && !bindRequested) {
         bindRequested = true;

         Intent i = new Intent("com.mivorio.dev706374.app743157.audio.action.START", null, this, AudioService.class);
         i.putExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
         bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only when its field is null, and onStop unregisters it and
      // clears the field, so at most one of each is registered.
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

      if (ringtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev706374.app743157.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev706374.app743157.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
         }
      }

      // Clears or refreshes the controls now, since the service may not be connected yet.
      updatePlaybackUi();
   }

   private boolean cachedFileExists(String fileName) {
      // True only with a bound cache service, a non-empty name, and a file existing at the cache
      // path.
      return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachedPath(fileName)).exists();
   }

   /**
    * Reconciles cache entries with files on disk and with the player's state in the background,
    * reading the owner's fields, so owner must be set before execute. With a service it also marks
    * the current track playing, streaming or paused, stops stale marks and queues waiting
    * downloads; without one it only fixes downloaded flags. It returns whether anything changed.
    */
   final class PlaylistCacheTask extends AsyncTask {
      Audio266790 owner;

      @Override
      protected Object doInBackground(Object[] params) {
         Playlist currentPlaylist = owner.playlist;
         boolean cacheChanged = false;

         if (currentPlaylist != null && owner.cacheService != null) {
            boolean canPlayFromCache = NetworkUtils.isCacheUsable();
            boolean autoQueue = NetworkUtils.isDownloadAllowed();

            if (owner.audioService != null) {
               // When another playlist is active an empty item stands in for the current one, so
               // no row counts as current.
               boolean playlistIsActive = owner.playlist.matches(owner.audioService.getPlaylist());
               AudioItem currentItem = playlistIsActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
               int itemCount = owner.playlist.size();

               for (int i = 0; i < itemCount && !isCancelled(); i++) {
                  AudioItem item = owner.playlist.getItem(i);

                  if (item == null) {
                     continue;
                  }

                  String id = item.uri;
                  boolean isCurrentItem = item.sameAs(currentItem);

                  if (owner.cacheService.isInCache(id)) {
                     CacheItem data = owner.cacheService.getItem(id);

                     if (data.downloaded) {
                        // Permanent item whose file is missing becomes a normal cache item
                        if (!(canPlayFromCache && owner.cachedFileExists(data.fileName))) {
                           owner.cacheService.setDownloaded(id, false);
                           cacheChanged = true;
                        }
                     } else if (data.status == CacheItem.CacheStatus.DOWNLOADED) {
                        if (canPlayFromCache && owner.cachedFileExists(data.fileName)) {
                           owner.cacheService.setDownloaded(id, true);
                        } else {
                           owner.cacheService.setStatus(id, CacheItem.CacheStatus.NONE);
                        }

                        cacheChanged = true;
                     }

                     CacheItem.CacheStatus status = data.status;

                     // Queued remote files that aren't live streams are handed to the downloader
                     // when downloads are allowed.
                     if (autoQueue && status == CacheItem.CacheStatus.QUEUED) {
                        if (item.isRemote() && !item.type.isLiveStream()) {
                           owner.cacheService.download(item.uri);
                        }
                     } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                           && (!playlistIsActive || !isCurrentItem)) {
                        owner.cacheService.setStatus(id, CacheItem.CacheStatus.STOPPED);
                        cacheChanged = true;
                     }
                  }

                  // The current track's status follows the service; when it is neither playing nor
                  // paused the entry is left unchanged.
                  if (playlistIsActive && isCurrentItem) {
                     CacheItem.CacheStatus status;

                     if (owner.audioService.isPlaying()) {
                        if (owner.audioService.isStreaming()) {
                           status = CacheItem.CacheStatus.STREAMING;
                        } else {
                           status = CacheItem.CacheStatus.PLAYING;
                        }
                     } else if (owner.audioService.isPaused()) {
                        status = CacheItem.CacheStatus.PAUSED;
                     } else {
                        continue;
                     }

                     owner.cacheService.setStatus(id, status);
                     cacheChanged = true;
                  }
               }
            } else {
               int itemCount = owner.playlist.size();

               for (int i = 0; i < itemCount && !isCancelled(); i++) {
                  AudioItem item = owner.playlist.getItem(i);

                  if (item == null) {
                     continue;
                  }

                  String id = item.uri;

                  if (owner.cacheService.isInCache(id)) {
                     CacheItem data = owner.cacheService.getItem(id);

                     if (data.downloaded) {
                        if (canPlayFromCache && owner.cachedFileExists(data.fileName)) {
                           continue;
                        }

                        owner.cacheService.setDownloaded(id, false);
                     } else {
                        if (data.status != CacheItem.CacheStatus.DOWNLOADED) {
                           continue;
                        }

                        if (canPlayFromCache && owner.cachedFileExists(data.fileName)) {
                           owner.cacheService.setDownloaded(id, true);
                        } else {
                           owner.cacheService.setStatus(id, CacheItem.CacheStatus.NONE);
                        }
                     }

                     cacheChanged = true;
                  }
               }
            }
         } else if (owner.playlist != null) {
            AudioCacheService service = owner.cacheService;
         }

         return new Boolean(cacheChanged);
      }

      @Override
      protected void onPostExecute(Object o) {
         boolean result = ((Boolean) o).booleanValue();

         if (!isCancelled() && result) {
            if (owner.trackList != null) {
               RecyclerView.Adapter a = owner.trackList.getAdapter();

               if (a != null) {
                  a.notifyDataSetChanged();
               }
            }
         }
      }


      @Override
      protected void onCancelled() {

      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivorio.dev706374.app743157.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.mivorio.dev706374.app743157.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /** Hands the new playlist to the audio service, keeping the service's current track */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService == null || newPlaylist == null) {
         return;
      }

      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
         Playlist.checkConsistency();

         // Compares against the playlist field, which callers have already set to newPlaylist. A
         // different service playlist that doesn't match is left alone, since the service is
         // playing something else.
         if (!servicePlaylist.isSameInstance(playlist)) {
            if (!servicePlaylist.matches(newPlaylist)) {
               return;
            }

            // The service's current track is carried into the new playlist: by index if the item
            // there is the same one, otherwise by the item, then by its uri. If index 5 no longer
            // holds the playing item but index 2 does, the new playlist's index becomes 2.
            int serviceIndex = servicePlaylist.getCurrentIndex();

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

            if (newPlaylist.isValidIndex(serviceIndex)) {
               newPlaylist.setCurrentIndex(serviceIndex);
            }
         }

         // The player state is copied so the reloaded list shows the service's state, then the
         // service takes the new playlist from the start position.
         newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();

         if ("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Taken before the playlist is replaced, so it says whether the service was following
            // the old playlist.
            boolean serviceFollowsPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist p = Audio266790_PlaylistManager.getPlaylist();

            if (p != null) {
               playlist = p;

               // The stored modes override whatever the loaded playlist carried.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshTrackList();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // The loaded playlist is written back through the manager.
               savePlaylist();

               // A service that was following the old playlist gets the new one, so later
               // STATE_CHANGED events still match.
               if (serviceFollowsPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               updatePlaybackUi();

               if (audioService != null) {
                  if (isPlayingThisPlaylist()) {
                     if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                           timeBlinker.start();
                        }
                     }
                  }
               }
            }
         } else if ("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist was usable, so it is built again from the resource arrays.
            expandPlaylist();
         } else if ("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean serviceFollowsPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist p = Audio266790_PlaylistManager.getPlaylist();

            if (p != null) {
               playlist = p;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshTrackList();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (serviceFollowsPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            // The refresh animation stops even when the manager returned no playlist.
            hideRefreshAction();
         } else if ("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.STATUS");

            if (status == null) {
               return;
            }

            // The status string must name a PlaylistStatus constant, or valueOf throws; only
            // ERROR_EXPANDING changes the UI, by stopping the refresh animation.
            PlaylistStatus ps = PlaylistStatus.valueOf(status);

            switch (ps) {
               case ERROR_SAVING:
                  break;

               case ERROR_LOADING:
                  break;

               case ERROR_EXPANDING:
                  hideRefreshAction();

                  break;

               default:
                  break;
            }
         }
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Every event, including errors, is ignored unless the service is playing this playlist.
         if (!isPlayingThisPlaylist()) { // Ignore events generated by other playlists
            return;
         }

         if ("com.mivorio.dev706374.app743157.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.STATE");
            intent.getIntExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
            // The state extra must name a PlaybackState constant; valueOf throws on any other
            // string.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

            switch (playbackState) {
               // Preparing shows the new title, switches to pause, stops the blink and resets the
               // seek bar and time to 0:00.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitleText(audioService.getNowPlayingText());
                  }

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

               // Paused shows play and blinks the time until playback resumes or stops.
               case Paused:
                  updatePlayPauseButtons(false);

                  if (timeBlinker != null) {
                     timeBlinker.start();
                  }

                  break;

               // Stopped resets the seek bar and time, shows play and clears a real title; a title
               // already showing no_track is kept.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopTimeBlink();

                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     // Clear title
                     setTrackTitleText("");
                  }

                  break;

               default:
                  break;
            }

            // Rows show play state, so the list is redrawn after any state change.
            RecyclerView.Adapter a = trackList.getAdapter();

            if (a != null) {
               a.notifyDataSetChanged();
            }

            return;
         } else if ("com.mivorio.dev706374.app743157.broadcast.POSITION_CHANGED".equals(action)) {
            // Positions only apply once updatePlaybackUi has found the seek bar.
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra("com.mivorio.dev706374.app743157.extra.SEEK_POSITION", 0);

               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         } else if ("com.mivorio.dev706374.app743157.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.NOW_PLAYING_TEXT");

            // Empty text shows no_track; while stopped, new text clears a real title instead of
            // replacing it.
            if (nowPlaying == null || nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.no_track);
            } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track))) {
               // Clear title
               nowPlaying = "";
            }

            setTrackTitleText(nowPlaying);
         } else if ("com.mivorio.dev706374.app743157.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.mivorio.dev706374.app743157.broadcast.ERROR".equals(action)) {
            // The service's error message is shown in the title slot.
            String msg = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.ERROR_MESSAGE");

            if (msg != null) {
               setTrackTitleText(msg);
            }
         }
      }
   }

   /**
    * Looks up the seek bar again on each call. For this playlist it enables the bar and, once the
    * service is prepared, sets duration, position, times and, if no real title is shown, the
    * title, and starts the progress loop while playing. Otherwise all controls reset, the list is
    * redrawn and no seek listener is attached.
    */
   private void updatePlaybackUi() {

      seekBar = (SeekBar) findViewById(R.id.seekbar);

      // Restore playback state
      if (seekBar != null) {
         if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
               seekBar.setMax(audioService.getDuration());

               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitleText(audioService.getNowPlayingText());
               }

               int seekPosition = audioService.getCurrentPosition();
               seekBar.setProgress((seekPosition != -1) ? seekPosition : 0);
               setCurrentTimeText((seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00");

               int duration = audioService.getDuration();
               setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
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

            return;
         }

         // Set listeners only after updating UI
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            /** User has changed the progress level */
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

               // Only user drags seek, and only on this playlist; the time field follows the drag
               // in either case.
               if (fromUser && audioService != null) {
                  if (isPlayingThisPlaylist()) {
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

         // Buttons are updated here even when the service isn't prepared yet, so they match its
         // play state.
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   private void stopTimeBlink() {
      // Does nothing until currentTimeView has been looked up.
      if (timeBlinker != null && currentTimeView != null) {
         timeBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * While the service plays, this updates the bar and time once a second and posts itself again;
    * it stops rescheduling when playback stops, and returns at once after onStop has cleared the
    * seek bar.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService == null || seekBar == null) {
            return;
         }

         int seekPosition = audioService.getCurrentPosition();

         // -1 means no position; the time then shows 0:00.
         if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
         } else {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
         }

         if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
         }
      }
   };

   @Override
   protected void onStop() {
      super.onStop();

      // Skip saving while the playlist manager is saving or expanding
      if (playlistExpandable) {
         // Saving is skipped while the manager is saving or expanding, since its own save follows
         // that work.
         if (!Audio266790_PlaylistManager.isSavingOrExpanding(Audio266790.this)) {
            savePlaylist();
         }
      }

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Restarted by onServiceConnected while playback is paused.
      timeBlinker.stop();

      // Unbinds whenever a bind was requested, even if the connection never arrived, and resets
      // both flags so onStart binds again.
      if (serviceBound || bindRequested) {
         // Unbind from service
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cached views are dropped so they are looked up again after the next onStart; the seek bar
      // being null also ends the progress loop.
      titleView = null;
      seekBar = null;

      hideRefreshAction();
   }
}
