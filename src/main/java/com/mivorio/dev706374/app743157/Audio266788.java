/*
 * Runs a playlist screen whose list rows, transport buttons, seek bar and shuffle and repeat
 * indicators drive a bound AudioService through start intents and direct calls. Broadcasts from
 * that service, from Audio266788_PlaylistManager and from SetRingtoneService come back through
 * inner receivers. The shared playlist field is either built from resource arrays in onCreate or
 * replaced by the manager's loaded or expanded copy, and it is handed to the service when playback
 * starts. onCreate must run before onStart, because it creates the LocalBroadcastManager that
 * onStart registers with; onStop undoes the binding and the registrations.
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
import android.content.res.Resources;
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
import android.widget.AdapterView;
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
 * The activity is itself the row click listener and the row context-menu listener of
 * PlaylistAdapter, so refreshList passes this for those callbacks and for the control-button click
 * listener.
 */
public class Audio266788 extends MivorioActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * -1 means unset; onCreate replaces it with ParentResolver.resolve before the share text
    * uses it.
    */
   int appNameResId = -1;

   /**
    * Ids for the managed dialogs. Showing DOWNLOAD_HTML_DIALOG_ID runs onPrepareDialog, which
    * starts the metadata fetch. showTrackInfo later removes that progress dialog and shows
    * TRACK_INFO_DIALOG_ID with the fetched text.
    */
   final static int TRACK_INFO_DIALOG_ID = 2;
   final static int DOWNLOAD_HTML_DIALOG_ID = 3;

   private static boolean enabled = true;

   /**
    * Cancelled and cleared in onStop. Its onPostExecute skips the list refresh once it has been
    * cancelled.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every control path
    * tests it for null, because clicks, menu picks and broadcasts can arrive before the binding
    * has completed.
    */
   private AudioService audioService;
   /**
    * serviceStarting is raised when bindService is called, and serviceBound once the connection
    * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so a
    * bind still in flight is undone as well.
    */
   private boolean serviceBound = false;
   private boolean serviceStarting = false;
   /**
    * True when the resource arrays describe a playlist that Audio266788_PlaylistManager must
    * expand. The playlist is then loaded from or saved to the JSON file instead of being built in
    * place, and onRestart and onStop act on it.
    */
   private boolean playlistIsExpandable;
   /**
    * Asks for track 0 to start once both the service and the playlist are ready. It is consumed by
    * onServiceConnected or refreshList, and onCreate resets it to false.
    */
   private boolean autoPlayPending;

   /**
    * Context menu id (1, 2 or 3) and row position of a ringtone, notification or alarm request
    * that is waiting on a permission dialog or on the write-settings screen. -1 in both means
    * nothing is pending, and onActivityResult continues only when both are set.
    */
   private int pendingRequestCode = -1;
   private int pendingPosition = -1;

   // true if this is a configuration change
   private boolean activityRetained;

   /**
    * Assigned in onCreate before other methods read it; its adapter is created lazily by
    * refreshList, so getAdapter() can return null until the first playlist is shown.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * The menu's refresh item, held only while needRefreshAction is true; it stays null until
    * onCreateOptionsMenu runs, which is why showRefreshItem may have to defer the spin.
    */
   private MenuItem refreshItem;
   private boolean refreshSpinning;      // true if spinning before options has been created

   // Should the refresh item be shown?
   private boolean needRefreshAction;

   /**
    * True while the track info dialog is meant to be up. Its OK button and cancel clear it,
    * onSaveInstanceState saves it, and onPrepareDialog fills the views only while it is set.
    */
   boolean showingTrackInfo;

   /**
    * The playlist this screen shows. It can be a different object from the service's playlist:
    * matches() decides whether both are the same list, and onServiceConnected adopts the service's
    * instance when they match, so both share one current index.
    */
   private Playlist playlist;

   /**
    * Refreshed from PodcastPreferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * One Toast reused by showToast, so each new message replaces the text of the last one.
    */
   private Toast toast = null;

   /**
    * Tints for the controls, both recomputed by applyThemeColors. normalColor goes on buttons and
    * text; activeColor goes on an indicator whose mode is off, that is shuffle sequential or
    * repeat off.
    */
   private int normalColor = 0xdfffffff;
   private int activeColor = 0xdfffffff;

   /**
    * Created and registered in onStart, unregistered and nulled in onStop. The null checks in
    * onStart keep a receiver from being registered twice.
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;

   /**
    * Menu switches: each one gates both adding its context menu entry and acting on it in
    * onContextItemSelected. showShareAction instead decides whether the toolbar share item stays
    * in the options menu.
    */
   private boolean showRingtoneMenu = true;
   private boolean showNotificationMenu = true;
   private boolean showAlarmMenu = true;
   private boolean showShareMenu = true;
   private boolean showShareAction = true;

   // View for track info
   private View trackInfoView;

   // Blinking text
   private boolean blinkVisible = false;
   /**
    * The task fetching metadata for the track info dialog. onDestroy and cancelling the progress
    * dialog cancel it; showTrackInfo and clearTrackInfo drop it once the fetch ends.
    */
   MetadataLoader metadataLoader;

   /**
    * Created with the activity on the main thread, so runnables posted to it run on the UI thread;
    * fetch results and failures use it to reach the dialogs.
    */
   private final Handler handler = new Handler();

   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   /**
    * Last text given to setTrackTitle, kept even while the title view has not been found. It is
    * saved and restored so the title survives recreation, and compared with the no_track string to
    * tell a real title from the placeholder.
    */
   private String statusText;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private SeekBar seekBar;

   /**
    * Context menu group ids; the item id carries the row position. Ids 1 to 3 double as permission
    * request codes, so onRequestPermissionsResult can tell which sound type to set.
    */
   private final static int CONTEXT_MENU_SET_RINGTONE = 1;
   private final static int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
   private final static int CONTEXT_MENU_SET_ALARM_SOUND = 3;
   private final static int CONTEXT_MENU_SHARE = 4;
   private final static int CONTEXT_MENU_TRACK_INFO = 6;
   private final static int CONTEXT_MENU_CACHE_AUTOPLAY = 11;
   private final static int CONTEXT_MENU_DOWNLOAD = 12;
   private final static int CONTEXT_MENU_REMOVE_FROM_CACHE = 13;
   private final static int CONTEXT_MENU_PLAY_FROM_CACHE = 14;
   private final static int CONTEXT_MENU_PLAY = 15;
   private final static int CONTEXT_MENU_PAUSE = 16;
   private final static int CONTEXT_MENU_STOP = 17;
   private final static int CONTEXT_MENU_RESTART = 18;
   private final static int CONTEXT_MENU_DELETE = 19;

   /**
    * Text shown by the track info dialog. showTrackInfo writes these fields, and they are saved
    * and restored so onPrepareDialog can refill a recreated dialog; trackInfoScrollY brings back
    * the scroll position of the description.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;

   /**
    * The item whose info is being fetched. It is set before showDialog(DOWNLOAD_HTML_DIALOG_ID),
    * read by onPrepareDialog to start the fetch, and parcelled in onSaveInstanceState so a
    * recreated activity starts the fetch again.
    */
   AudioItem gettingTrackInfo;

   /**
    * Last toolbar swatch colour other than 0xffffffff, also painted onto the control bar
    * background.
    */
   private int toolbarColor;

   /**
    * Display rotation read in onCreate; -1 until then.
    */
   private int rotation = -1;

   /**
    * Index to start playing once the service and the playlist are ready, taken from the launching
    * intent's AutoPlayTrack extra or from saved state; -1 means none. It is consumed in
    * onServiceConnected or refreshList.
    */
   private int autoPlayTrack = -1;

   /**
    * Uri compared in hasChangedSinceLastBad: a live stream whose uri equals it skips the remote
    * fetch and shows empty station data. Saved and restored with the instance state.
    */
   volatile String lastBadHtml;

   /**
    * Static, so all instances share one checker; isParentReachable uses it.
    */
   private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

   /*
    * When the service connection is made, refresh the UI.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      // Runs on the main thread once bindService connects. Any autoplay requested before the
      // binding existed is carried out here, after the playlists have been reconciled.
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // The binder carries a reference to the service; the null checks below allow for get()
         // returning null.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;

         // Repaints seek bar, times, title and buttons from the service state that has just become
         // known.
         refreshPlaybackUi();

         // If the service is paused then start the ticker
         if (audioService != null && isPlayingThisPlaylist())
         {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
               if (ticker != null) ticker.start();
            }
         }

         // Reconciles this screen's playlist with the service's. A missing or empty service
         // playlist is replaced by this one from its start. A matching one replaces this screen's
         // copy and the adapter's. A different non-empty one is left alone until the user plays
         // something here.
         if (playlist != null && audioService != null)
         {
            // Did the user do this from a different playlist?
            Playlist previousPlaylist = audioService.getPlaylist();
            if (previousPlaylist == null || previousPlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setRestart(false);
            }
            else
            {
               if (playlist.matches(previousPlaylist))
               {
                  // Same playlist
                  playlist = previousPlaylist;
                  audioService.startPosition = 0;
                  audioService.setRestart(false);

                  PlaylistAdapter p = (PlaylistAdapter) recyclerView.getAdapter();
                  if (p != null) p.setPlaylist(previousPlaylist);
               }
            }

            // Did the user click on a playlist item before the service was bound?
            if (autoPlayTrack >= 0)
            {
               // An explicit track wins over the generic pending flag. Both are cleared so a later
               // reconnect does not start playback again.
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         // Modes come from preferences first, so the indicators show what the user last chose
         // rather than what the service holds.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the flag drops; the reference in audioService is left as it was.
         serviceBound = false;
      }
   };

   private AudioCacheService audioCacheService;
   private CacheServiceHolder cacheServiceHolder;
   private boolean cacheBound;
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // The service is told which cache file to use before this screen's own cache file is
         // merged into it.
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.mergeCache("Audio266788_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the flag and the holder are reset here.
         cacheBound = false;
         cacheServiceHolder = null;
      }
   };

   // Toggles the current time text while playback is paused
   private BlinkTimer ticker = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            // blinkVisible holds the state for the next tick, so the time view alternates between
            // shown and hidden on successive ticks.
            if (blinkVisible)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Copies the service position into the seek bar and the current time, then posts itself again
    * after 1000 ms while the service is playing, so the updates stop by themselves when playback
    * stops. refreshPlaybackUi starts it.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getCurrentPosition();
               String timeText;
               // -1 means the service has no position; the time text then falls back to 0:00.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  timeText = TimeFormatter.format(position);
               }
               else
               {
                  seekBar.setProgress(position);
                  timeText = "0:00";
               }
               setCurrentTimeText(timeText);

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Row click from PlaylistAdapter. Negative positions, meaning no row, are ignored before
    * playTrack is reached.
    */
   @Override
   public void onTrackSelected(int pos)
   {
      if (pos < 0) return;
      playTrack(pos);

      playbackEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the row's context menu. Each entry uses the action as group id and the row position as
    * item id, and onContextItemSelected reads both back. Nothing is added for an index the
    * playlist rejects, and an item that cannot be fetched gets a generic header and no track info
    * entry.
    */
   @Override
   public void onCreateTrackMenu(ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Only add if enabled and the device is a phone
         if (showRingtoneMenu && isCellularPhone())
         {
            menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (showNotificationMenu)
         {
            menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (showAlarmMenu)
         {
            menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (showShareMenu)
         {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * True only when the service is known and its playlist matches this screen's. The controls, the
    * receivers and the seek bar use it to leave alone a service that is busy with another
    * playlist.
    */
   private boolean isPlayingThisPlaylist()
   {
      if (audioService == null || playlist == null)
      {
         return false;
      }

      Playlist currentPlaylist = audioService.getPlaylist();
      return playlist.matches(currentPlaylist);
   }

   /**
    * Dispatches the control bar buttons by view id. Play, pause and stop go through startService
    * intents built from the service's own action strings. Prev and next drive the service only
    * when it plays this playlist; otherwise they just move this playlist's current index and
    * redraw the rows.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // The service gets this playlist first, so the TRACK_INDEX extra refers to it: the
               // playlist's current index, or 0 without a playlist.
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               i.putExtra("com.mivorio.dev706374.app743157.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               i.putExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
               startService(i);

               playbackEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.prev)
         {
            // When the service plays another playlist, previous only moves the highlighted row
            // here and starts nothing.
            if (isPlayingThisPlaylist())
            {
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter p = recyclerView.getAdapter();
               if (p != null)
               {
                  p.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingThisPlaylist())
            {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.next(Playlist.AdvanceType.MANUAL);
               RecyclerView.Adapter p = recyclerView.getAdapter();
               if (p != null)
               {
                  p.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Two-state toggle between SEQUENTIAL and SHUFFLE, saved and announced by
            // setShuffleMode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap, with a
            // toast naming the new mode.
            switch (getRepeatMode())
            {
               case OFF:
               {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               }

               case ONE_TRACK:
               {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               }

               case ALL_TRACKS:
               {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               }

               default:
               {
                  break;
               }
            }
         }
      }
   }

   /**
    * Reads the action from the group id and the row position from the item id that
    * onCreateTrackMenu set. A position equal to AdapterView.INVALID_POSITION goes to the
    * superclass, as does an unknown group. Handled actions return true even when a null check made
    * them do nothing.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      Intent i;
      int position = item.getItemId();

      if (position == AdapterView.INVALID_POSITION) return super.onContextItemSelected(item);

      int groupId = item.getGroupId();
      // Track info is handled before the switch: the item is stored in gettingTrackInfo and the
      // progress dialog is shown, and that dialog's onPrepareDialog starts the fetch.
      if (groupId == CONTEXT_MENU_TRACK_INFO)
      {
         if (playlist != null)
         {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
               audioItem.type.isLiveStream();

               gettingTrackInfo = audioItem;
               showDialog(DOWNLOAD_HTML_DIALOG_ID);
            }
         }
         return true;
      }

      switch (groupId)
      {
         // Sound actions first need write-settings access, which counts as granted below API 23,
         // and then storage permission. Either step may wait on a dialog and finish later through
         // onActivityResult or onRequestPermissionsResult.
         case CONTEXT_MENU_SET_RINGTONE:
         {
            if (showRingtoneMenu)
            {
               if (canWriteSettings())
               {
                  checkStoragePermissionThenSet(CONTEXT_MENU_SET_RINGTONE, position);
               }
               else
               {
                  requestWriteSettingsThenSet(CONTEXT_MENU_SET_RINGTONE, position);
               }
            }
            break;
         }

         case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
         {
            if (showNotificationMenu)
            {
               if (canWriteSettings())
               {
                  checkStoragePermissionThenSet(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
               }
               else
               {
                  requestWriteSettingsThenSet(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
               }
            }
            break;
         }

         case CONTEXT_MENU_SET_ALARM_SOUND:
         {
            if (showAlarmMenu)
            {
               if (canWriteSettings())
               {
                  checkStoragePermissionThenSet(CONTEXT_MENU_SET_ALARM_SOUND, position);
               }
               else
               {
                  requestWriteSettingsThenSet(CONTEXT_MENU_SET_ALARM_SOUND, position);
               }
            }
            break;
         }

         // Builds a plain-text ACTION_SEND intent from the item's now-playing text. A missing
         // playlist or item shows a toast and sends nothing.
         case CONTEXT_MENU_SHARE:
         {
            if (showShareMenu)
            {
               String textToShare;
               Intent shareIntent = null;
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null)
                  {
                     textToShare = buildNowPlayingText(audioItem);
                     if (textToShare.length() == 0)
                     {
                        // Falls back to naming the app when no item text could be built.
                        textToShare = getString(R.string.listening_to, ParentResolver.getName(this, appNameResId));
                     }

                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null)
               {
                  startActivity(shareIntent);
               }
            }
            break;
         }

         // Downloads a remote, non-live item and plays it when done. A PLAY intent for
         // AudioService carries the position, playlist id, manager prefix, optional title and a
         // pending playlist-load intent; it is wrapped in a PendingIntent and given to the cache
         // service, directly when bound or through a DOWNLOAD intent otherwise.
         case CONTEXT_MENU_CACHE_AUTOPLAY:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
               {
                  // A fresh request code per PendingIntent keeps the system from treating it as
                  // the same PendingIntent as an earlier one with equal intent data, which would
                  // return that earlier one instead.
                  int requestCode = RequestCodeGenerator.next();

                  // Create the intent to invoke when the download is finished.
                  Playlist currentPlaylist = playlist;
                  String audioTitle = audioItem.title;
                  Intent playerIntent = new Intent("com.mivorio.dev706374.app743157.audio.action.PLAY", null, this, AudioService.class);
                  playerIntent.putExtra("com.mivorio.dev706374.app743157.extra.TRACK_INDEX", position);
                  playerIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null)
                  {
                     playerIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playerIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYLIST_MANAGER_PREFIX", Audio266788_PlaylistManager.getActionPrefix());
                  if (audioTitle != null && !audioTitle.isEmpty())
                  {
                     playerIntent.putExtra("com.mivorio.dev706374.app743157.extra.TITLE", audioTitle);
                  }

                  // The load intent for the saved playlist file travels as a PendingIntent extra
                  // inside the PLAY intent, under its own request code.
                  Intent intentLoadPlaylist = Audio266788_PlaylistManager.createLoadIntent(this, "Audio266788_playlist.json");
                  playerIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodeGenerator.next(), intentLoadPlaylist, 0));

                  PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
                  if (autoplayIntent != null)
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                     }
                     else
                     {
                        i = new Intent("com.mivorio.dev706374.app743157.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", audioItem.uri);
                        i.putExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY", true);
                        i.putExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(i);
                     }

                     playbackEventName();
                     getActivityTitleForAnalytics();
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }

         // Same route as the autoplay download, but the AUTOPLAY extra is false and no intent is
         // attached to run afterwards.
         case CONTEXT_MENU_DOWNLOAD:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.download(audioItem.uri);
                  }
                  else
                  {
                     i = new Intent("com.mivorio.dev706374.app743157.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     i.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", audioItem.uri);
                     i.putExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY", false);
                     startService(i);
                  }
               }
            }
            break;
         }

         // Acts only while the cache service is bound; there is no intent fallback for this
         // action.
         case CONTEXT_MENU_REMOVE_FROM_CACHE:
         {
            if (playlist != null && audioCacheService != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         }

         // Both play entries start the row's track the same way as a row click.
         case CONTEXT_MENU_PLAY_FROM_CACHE:
         case CONTEXT_MENU_PLAY:
         {
            playTrack(position);

            playbackEventName();
            getActivityTitleForAnalytics();
            break;
         }

         // Pause acts only when the row is the current track of the playlist the service is
         // playing; other rows are ignored.
         case CONTEXT_MENU_PAUSE:
         {
            if (audioService != null && playlist != null)
            {
               boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
               if (isPlayingThisTrack)
               {
                  audioService.startPosition = 0;
                  audioService.setRestart(false);
                  i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(i);
               }
            }
            break;
         }

         case CONTEXT_MENU_STOP:
         {
            // Stop follows the same rule as pause: only the current track of the playlist the
            // service is playing.
            if (audioService != null && playlist != null)
            {
               boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
               if (isPlayingThisTrack)
               {
                  audioService.startPosition = 0;
                  audioService.setRestart(false);
                  i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(i);
               }
            }
            break;
         }

         // Rewinds the row. If it is the playing track, the service seeks to 0. When the cache
         // service is bound, its stored progress for the track is zeroed in either case, and the
         // rows are redrawn only if one of these happened.
         case CONTEXT_MENU_RESTART:
         {
            if (audioService != null && playlist != null)
            {
               boolean refresh = false;
               boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
               if (isPlayingThisTrack)
               {
                  audioService.startPosition = 0;
                  audioService.setRestart(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                  {
                     audioCacheService.setProgress(playlist.getTrackId(position), 0);
                  }
                  refresh = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setProgress(playlist.getTrackId(position), 0);
                  refresh = true;
               }

               if (refresh)
               {
                  RecyclerView.Adapter p = recyclerView.getAdapter();
                  if (p != null)
                  {
                     p.notifyDataSetChanged();
                  }
               }
            }
            break;
         }

         // Deletes the cached copy, directly when bound and through a DELETE intent to the cache
         // service otherwise.
         case CONTEXT_MENU_DELETE:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteFromCache(audioItem.uri);
                  }
                  else
                  {
                     i = new Intent("com.mivorio.dev706374.app743157.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     i.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", audioItem.uri);
                     startService(i);
                  }
               }
            }
            break;
         }

         default:
         {
            return super.onContextItemSelected(item);
         }
      }
      return true;
   }

   /**
    * False for a null uri or one equal to lastBadHtml, true otherwise. Example: with lastBadHtml
    * equal to a stream's uri, that stream gets false and onPrepareDialog skips its remote fetch.
    */
   private boolean hasChangedSinceLastBad(String url)
   {
      if (url == null || url.equals(lastBadHtml)) return false;

      return true;
   }

   /**
    * Ends a fetch and shows its result. Fetch state is cleared at once; the rest is posted to the
    * main thread, where the progress dialog is removed, the info fields are filled and the info
    * dialog shown. For a stream with station data, the title gains the current song after a blank
    * line and the station figures become the shoutcast text, while artist, album and year are
    * blanked so their rows hide.
    */
   void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
   {
      metadataLoader = null;
      gettingTrackInfo = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(DOWNLOAD_HTML_DIALOG_ID);

               String shoutcastInfoData = "";
               // ShoutcastInfo.empty() is compared by identity, so only that exact instance counts
               // as no station data.
               if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
               {
                  String nl = System.getProperty("line.separator");

                  if (shoutcastInfo.getSongTitle().length() > 0)
                  {
                     trackInfoTitle = audioItem.title + nl + nl + shoutcastInfo.getSongTitle();
                  }
                  else
                  {
                     trackInfoTitle = audioItem.title;
                  }

                  // Station text has one line per figure: online or offline status, current and
                  // unique listeners, peak listeners, maximum listeners and bitrate.
                  shoutcastInfoData =
                        getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                              getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + nl +
                              getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + nl +
                              getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + nl +
                              getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
               }
               else
               {
                  trackInfoTitle = audioItem.title;
               }

               trackInfoShoutcast = shoutcastInfoData;

               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";

               trackInfoDescription = audioItem.description;

               trackInfoScrollY = 0;
               showingTrackInfo = true;
               Audio266788.this.showDialog(TRACK_INFO_DIALOG_ID);

               hasChangedSinceLastBad(audioItem.uri);
            }
         });
      }
   }

   /**
    * The fetch is over: a later onSaveInstanceState no longer stores it to start again.
    */
   void clearTrackInfo()
   {
      metadataLoader = null;
      gettingTrackInfo = null;
   }

   /**
    * New track info is shown from its top.
    */
   void resetTrackInfoScroll()
   {
      trackInfoScrollY = 0;
   }

   /**
    * The time display stops blinking while the track info dialog is up.
    */
   void stopPlaybackAnimation()
   {
      stopTicker();
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Acts only for an expandable playlist. On return from the background the manager's status
    * decides: EXPANDED expands again, and SAVED reloads the saved file, accepted only if it is no
    * older than 86400000 ms, which is 24 hours.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistIsExpandable)
      {
         // See if the playlist still needs expanding
         AdHelper.refresh();
         PlaylistStatus playlistStatus = Audio266788_PlaylistManager.getStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Saves scroll and track state each time the screen leaves the foreground, and clears the flag
    * that onRetainCustomNonConfigurationInstance sets during a configuration change.
    */
   @Override
   protected void onPause()
   {
      super.onPause();
      savePlaylistState();
      activityRetained = false;
   }

   /**
    * The framework calls this when the activity is being recreated for a configuration change,
    * which is how activityRetained tells that case apart from a plain pause.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      activityRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Cancels a metadata fetch that is still running, with interruption, and drops the fetch item
    * and the service reference before the superclass tears down.
    */
   @Override
   protected void onDestroy()
   {
      if (metadataLoader != null)
      {
         metadataLoader.cancel(true);
         metadataLoader = null;
      }
      gettingTrackInfo = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Saves fetch, dialog, refresh and title state under keys that onCreate reads back by the same
    * names, so renaming a key on one side only loses that value. While the info dialog is up, the
    * description scroll offset is read from its scroll view.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (gettingTrackInfo != null)
      {
         outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
      }

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putInt("AutoPlayTrack", autoPlayTrack);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
      outState.putString("StatusText", statusText);
   }

   // Created for a raw resource
   private void expandPlaylist()
   {
      // Publishes a playlist built from the expander's settings through the manager's current
      // playlist, then asks the manager service to expand the four resource arrays and save the
      // result to the JSON file. The outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast,
      // and the refresh item spins meanwhile.
      Intent intent = new Intent("com.mivorio.dev706374.app743157.Audio266788.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266788_PlaylistManager.class);
      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

      playlistExpander.key = "Audio266788/playlist_743157_706374_266788";

      playlistExpander.mode = Playlist.Mode.AUTOMATIC;
      playlistExpander.shuffleMode = getShuffleMode();
      playlistExpander.repeatMode = getRepeatMode();

      playlistExpander.id = getClass().getName();

      Playlist expandedPlaylist = playlistExpander.build();
      Audio266788_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

      intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266788_track_files);
      intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266788_track_titles);
      intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266788_track_descriptions);
      intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266788_track_types);
      intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", "Audio266788_playlist.json");
      intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      showRefreshItem();
   }

   /**
    * Asks the manager to load the saved JSON playlist, accepting it only up to the given age in
    * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver
    * answers the latter by starting an expansion.
    */
   private void loadPlaylist(long expirationTimeInMillisecs)
   {
      Intent intent = new Intent("com.mivorio.dev706374.app743157.Audio266788.PlaylistManager.action.LOAD", null, this, Audio266788_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", "Audio266788_playlist.json");
      intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTimeInMillisecs);

      startService(intent);
   }

   /**
    * The playlist is published through the manager's static current playlist before the SAVE
    * intent starts, so the save uses this screen's copy.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev706374.app743157.Audio266788.PlaylistManager.action.SAVE", null, this, Audio266788_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", "Audio266788_playlist.json");

      Audio266788_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   /*
    * Hands a newly loaded playlist to the service, keeping the service's current track if the
    * playlist is the same one the service is playing.
    */
   private void syncServicePlaylist(Playlist p)
   {
      // Acts only with a service and a playlist. Example: the service plays index 5 of the old
      // instance, p matches, and that item sits at index 7 in p, so p's current index becomes 7. A
      // non-matching old playlist returns early and leaves the service alone; when the service
      // already holds this screen's instance, the index search is skipped.
      if (audioService != null && p != null)
      {
         Playlist oldPlaylist = audioService.getPlaylist();
         if (oldPlaylist != null)
         {
            Playlist.checkConsistency();

            if (!oldPlaylist.isSameInstance(playlist))
            {
               if (!oldPlaylist.matches(p))
               {
                  return;
               }

               // It's the same playlist.  Find the track the service is playing in the new
               // playlist, by item first and then by uri, and synchronize the track index.
               int index = oldPlaylist.getCurrentIndex();
               // The old index is trusted only if its item equals the service's current item.
               // Otherwise the current item is looked up in p, first as an item and then by uri;
               // -1, not found, leaves p's index unchanged.
               if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null)
                  {
                     index = p.indexOf(item);
                     if (index == -1)
                     {
                        index = p.indexOfUri(item.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }

               if (p.isValidIndex(index))
               {
                  p.setCurrentIndex(index);
               }
            }

            // p takes over the service's playback state, so its rows can show playing or paused
            // correctly.
            p.playerState = audioService.getState();
         }

         audioService.setPlaylist(p);
         audioService.startPosition = 0;
      }
   }

   /**
    * Handles the manager's broadcasts. A loaded or expanded playlist replaces this screen's
    * playlist and is synced to the service, a failed load starts an expansion, and an expansion
    * error stops the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev706374.app743157.Audio266788.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Determine whether the service still has a reference to this playlist
            boolean updatePlaylist = false;
            // Computed before the playlist field is replaced, so it compares the service's
            // playlist with the old copy shown here.
            if (audioService != null)
            {
               updatePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
            }

            // The modes are read from preferences before the new playlist is assigned and then
            // written onto it, so the user's saved choices override whatever the loaded file
            // carried.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist p = Audio266788_PlaylistManager.getCurrentPlaylist();
            if (p != null)
            {
               playlist = p;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshList();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // The loaded playlist, now carrying the current modes, is written back to the JSON
               // file.
               savePlaylist();

               if (updatePlaylist)
               {
                  // The service still has a reference to this playlist, so update the playlist.
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               // After a load, the controls are repainted and the pause blink restarted if the
               // service is paused on this playlist, as in onServiceConnected.
               refreshPlaybackUi();
               if (audioService != null && isPlayingThisPlaylist())
               {
                  if (audioService.getState() == AudioService.PlaybackState.Paused)
                  {
                     if (ticker != null) ticker.start();
                  }
               }
            }
         }
         else if ("com.mivorio.dev706374.app743157.Audio266788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandPlaylist();
         }
         else if ("com.mivorio.dev706374.app743157.Audio266788.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean updatePlaylist = false;

            if (audioService != null)
            {
               // See if the audio service still has a reference to the playlist.
               updatePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist p = Audio266788_PlaylistManager.getCurrentPlaylist();
            if (p != null)
            {
               playlist = p;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshList();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (updatePlaylist)
               {
                  // The service still has a reference to this playlist, so update the playlist.
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            // Expansion has finished, so the spinner started by expandPlaylist stops.
            hideRefreshItem();
         }
         else if ("com.mivorio.dev706374.app743157.Audio266788.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Nothing to do once the playlist is saved
         }
         else if ("com.mivorio.dev706374.app743157.Audio266788.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String s = intent.getStringExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.STATUS");
            if (s != null)
            {
               // valueOf throws IllegalArgumentException for a status string that names no
               // PlaylistStatus constant. Only ERROR_EXPANDING changes anything, by stopping the
               // spinner.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s);
               switch (playlistStatus)
               {
                  case ERROR_LOADING:
                  {
                     break;
                  }

                  case ERROR_EXPANDING:
                  {
                     hideRefreshItem();
                     break;
                  }

                  case ERROR_SAVING:
                  {
                     break;
                  }

                  default:
                  {
                     break;
                  }
               }
            }
         }
      }
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdHelper.loadAd(Audio266788.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
   }

   /**
    * Also forces the time visible, since the blink may have stopped on its hidden phase. Does
    * nothing while the time view has not been looked up yet.
    */
   private void stopTicker()
   {
      if (ticker != null && currentTimeView != null)
      {
         ticker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Writes to the activity's own preferences: listIndex, which refreshList scrolls back to, plus
    * the player state and current track when a playlist exists. commit() writes synchronously.
    */
   private void savePlaylistState()
   {
      // Save the first visible item position and the track index
      if (layoutManager != null)
      {
         // When no row is fully visible, position 0 is stored instead.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) index = 0;
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", index);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Creates the adapter on the first call and otherwise swaps in the current playlist, then
    * scrolls to the row saved by savePlaylistState and handles a pending autoplay. Without a view,
    * nothing happens; without a service or a playlist, the autoplay requests stay pending for
    * onServiceConnected.
    */
   private void refreshList()
   {
      if (recyclerView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266788));
      }
      else
      {
         PlaylistAdapter p = (PlaylistAdapter) recyclerView.getAdapter();
         if (p != null)
         {
            p.setPlaylist(playlist);
         }
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(index);
         }
      }

      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // && binds tighter than ||: playback starts if the service is stopped, or is paused on
            // another playlist. A service playing, or paused on this list, is not interrupted.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
            {
               playTrack(autoPlayTrack);
            }
            // The explicit track request is dropped even when it was not played, so it cannot fire
            // later.
            autoPlayTrack = -1;
         }
         else
         {
            if (!autoPlayPending)
            {
               return;
            }
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
            {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * Sets the playlist's current index even when playback cannot start. Playback starts only when
    * the adapter has an item at that index and the service is known: the service gets this
    * playlist and a PLAY intent with TRACK_INDEX, and while not bound the same intent is used to
    * bind.
    */
   private void playTrack(int index)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null && adapter.getItem(index) != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setRestart(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev706374.app743157.extra.TRACK_INDEX", index);
         startService(intent);

         // With trackTitleView null, refreshPlaybackUi takes the title from the service's
         // now-playing text for the new track.
         trackTitleView = null;
         if (!serviceBound)
         {
            serviceStarting = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         refreshPlaybackUi();
      }
   }

   private static String playbackEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Shows exactly one of play and pause: pause only when playing and the service plays this
    * playlist. Button views are looked up lazily and cached.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean showPause = isPlaying && isPlayingThisPlaylist();

      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (showPause)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (showPause)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Looks the view up on first use and caches it; a layout without it is skipped.
    */
   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(text);
      }
   }

   /**
    * Also used by the progress updater and the seek listener, so the lookup is cached after the
    * first call.
    */
   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   /**
    * statusText is updated even when no view exists, so a title set before the layout is ready is
    * still saved and restored.
    */
   private void setTrackTitle(String text)
   {
      statusText = text;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(text);
      }
   }

   /**
    * Applies the mode to this playlist and to the service's. When shuffling, this playlist is
    * shuffled, and the service's is shuffled too unless its order already equals this one's, as
    * when both are the same instance just shuffled above. The mode is saved under PLAYLIST_MODE
    * and an optional toast is shown.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
      }
      Playlist p = null;
      if (audioService != null) p = audioService.getPlaylist();
      if (p != null)
      {
         p.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            if (playlist != null)
            {
               if (!p.sameOrder(playlist)) p.shuffle();
            }
            else
            {
               p.shuffle();
            }
         }
      }

      updateShuffleIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) showToast(toastText);
   }

   /**
    * Settings.System.canWrite exists from API 23 (M); below that, writing settings needs no
    * runtime grant, so true is returned.
    */
   private boolean canWriteSettings()
   {
      boolean canWriteSettings = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         canWriteSettings = Settings.System.canWrite(this);
      }
      return canWriteSettings;
   }

   private void showRefreshItem()
   {
      // If there is an item, spin it here, otherwise spin it in
      // onCreateOptionsMenu once the menu has been created.
      if (refreshItem != null)
      {
         MenuItemCompat.expandActionView(refreshItem);
         refreshSpinning = false;
      }
      else
      {
         refreshSpinning = true;
      }
   }

   /**
    * Also clears refreshSpinning, so a menu created later does not start spinning.
    */
   private void hideRefreshItem()
   {
      if (refreshItem != null)
      {
         MenuItemCompat.collapseActionView(refreshItem);
      }
      refreshSpinning = false;
   }

   /**
    * Ignores null or empty text.
    */
   private void showToast(String text)
   {
      if (text != null && text.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * Both buttons share clickListener, which tells them apart by its which argument; dismissing
    * with back or an outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * 0xffffffff (opaque white) means no swatch: normalColor then becomes the contrast colour of
    * the toolbar theme's primary colour, and keeps its old value if the theme attribute is
    * missing. activeColor is derived from the toolbar colour and normalColor. Controls, title and
    * times get normalColor; the shuffle and repeat indicators get activeColor until their update
    * methods tint them again.
    */
   private void applyThemeColors(int swatchColor)
   {
      if (swatchColor == 0xffffffff)
      {
         int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (theme != 0)
         {
            int toolbarColor = ThemeUtils.getPrimaryColor(this, theme);
            swatchColor = ThemeUtils.getContrastColor(toolbarColor);
            normalColor = swatchColor;
         }
      }
      else
      {
         normalColor = swatchColor;
      }

      // Set default color based on theme
      activeColor = normalColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
         int toolbarColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
         activeColor = ThemeUtils.getSecondaryColor(toolbarColor, normalColor);
      }

      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null)
      {
         imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null)
      {
         imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null)
      {
         textView.setTextColor(normalColor);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null)
      {
         textView.setTextColor(normalColor);
      }

      imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null)
      {
         imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null)
      {
         imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null)
      {
         textView.setTextColor(normalColor);
      }
   }

   /**
    * A named file, unlike getPreferences used for list state, which is tied to this activity
    * class.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.mivorio.dev706374.app743157.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Preferences are consulted first with OFF as default. Enum.valueOf returns a constant or
    * throws, so the fallbacks to the playlist, the service and OFF are reached only when prefs is
    * null; a stored name that is no RepeatMode constant throws IllegalArgumentException.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      SharedPreferences prefs = getPrefs();

      Playlist.RepeatMode repeatMode = null;
      if (prefs != null)
      {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if (repeatMode == null)
      {
         if (playlist != null)
         {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            repeatMode = audioService.getRepeatMode();
         }
         else
         {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Same lookup as getRepeatMode, with SEQUENTIAL as default and PLAYLIST_MODE as key.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      SharedPreferences prefs = getPrefs();

      Playlist.ShuffleMode shuffleMode = null;
      if (prefs != null)
      {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            shuffleMode = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * SEQUENTIAL, and any other value, tints with activeColor and resets the drawable; SHUFFLE
    * tints with normalColor and keeps the current drawable.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      // Shuffle is active; just the color of this button is set to highlight color
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         final Resources res = getResources();
         final int resId = R.drawable.ic_shuffle_black_24dp;

         switch (shuffleMode)
         {
            case SEQUENTIAL:
            default:
            {
               shuffleButton.setImageDrawable(res.getDrawable(resId));
               shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            }

            case SHUFFLE:
            {
               shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * ONE_TRACK swaps in the repeat-one icon, and both other modes the plain icon. OFF tints with
    * activeColor and the two repeating modes with normalColor, the same scheme as the shuffle
    * indicator.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         final Resources res = getResources();
         final int repeatResId = R.drawable.ic_repeat_black_24dp;
         final int repeatOnceResId = R.drawable.ic_repeat_one_black_24dp;

         switch (repeatMode)
         {
            case ALL_TRACKS:
            {
               repeatButton.setImageDrawable(res.getDrawable(repeatResId));
               repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;
            }

            case ONE_TRACK:
            {
               repeatButton.setImageDrawable(res.getDrawable(repeatOnceResId));
               repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;
            }

            case OFF:
            default:
            {
               repeatButton.setImageDrawable(res.getDrawable(repeatResId));
               repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Pushes the mode to the service and this playlist, repaints the indicator and saves it under
    * REPEAT_MODE, so getRepeatMode reads it back next time.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) showToast(toastText);
   }

   /**
    * Stores the pending action, then asks the user. OK opens the system write-settings screen for
    * this package with request code 50, and onActivityResult then continues with the storage
    * check; cancel, back or dismissal clears the pending action.
    */
   private void requestWriteSettingsThenSet(int contextMenuId, int position)
   {
      pendingRequestCode = contextMenuId;
      pendingPosition = position;

      // Request write settings permission.
      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev706374.app743157"));
                        startActivityForResult(intent, 50);
                        break;
                     }

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                     {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                     }
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingPosition = -1;
               }
            });
   }

   /**
    * Second step of setting a sound. With WRITE_EXTERNAL_STORAGE already granted, the sound is set
    * at once and the pending action cleared. Otherwise permission is requested with the context
    * menu id as request code, after an explaining dialog when the system says a rationale should
    * be shown.
    */
   private void checkStoragePermissionThenSet(int contextMenuId, int position)
   {
      pendingRequestCode = contextMenuId;
      pendingPosition = position;

      String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED)
      {
         boolean rationaleNeeded = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
         if (rationaleNeeded)
         {
            // Request storage permission.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        switch (which)
                        {
                           case DialogInterface.BUTTON_POSITIVE:
                           {
                              ActivityCompat.requestPermissions(
                                    Audio266788.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                              break;
                           }

                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                           {
                              pendingRequestCode = -1;
                              pendingPosition = -1;
                              break;
                           }
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                     }
                  });
         }
         else
         {
            // First permission request; no rationale needed.
            ActivityCompat.requestPermissions(this, new String[]{permission}, contextMenuId);
         }
      }
      else
      {
         switch (contextMenuId)
         {
            case CONTEXT_MENU_SET_RINGTONE:
            {
               setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
               break;
            }

            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
            {
               setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }

            case CONTEXT_MENU_SET_ALARM_SOUND:
            {
               setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
               break;
            }
         }
         pendingRequestCode = -1;
         pendingPosition = -1;
      }
   }

   /**
    * Turns a RingtoneManager type into its display name for toasts; any other type throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type)
   {
      int resId;
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
         {
            resId = R.string.ringtone;
            break;
         }

         case RingtoneManager.TYPE_NOTIFICATION:
         {
            resId = R.string.notification_sound;
            break;
         }

         case RingtoneManager.TYPE_ALARM:
         {
            resId = R.string.alarm_sound;
            break;
         }

         default:
         {
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      }

      return getString(resId);
   }

   /**
    * True when no TelephonyManager is available, and when the phone type is anything other than
    * PHONE_TYPE_NONE.
    */
   private boolean isCellularPhone()
   {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
    * for the ringtone type a phone device; each failure shows its own toast. On success the item,
    * the playlist folder and the type go to SetRingtoneService.
    */
   private void setRingtoneOfType(int position, int type)
   {
      boolean externalStorage = false;
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         externalStorage = true;
      }

      if (externalStorage)
      {
         if (playlist != null)
         {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position))
            {
               audioItem = playlist.getItem(position);
            }

            if (audioItem != null)
            {
               if (!audioItem.type.isLiveStream())
               {
                  if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE)
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev706374.app743157.SetRingtoneService.AUDIO_ITEM", audioItem);
                     intent.putExtra("com.mivorio.dev706374.app743157.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.mivorio.dev706374.app743157.SetRingtoneService.RINGTONE_TYPE", type);

                     startService(intent);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. The grant
    * is checked directly instead of trusting resultCode; on grant the pending action continues,
    * otherwise it is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case 50:
         {
            if (canWriteSettings())
            {
               if (pendingRequestCode != -1 && pendingPosition != -1)
               {
                  checkStoragePermissionThenSet(pendingRequestCode, pendingPosition);
               }
            }
            else
            {
               pendingRequestCode = -1;
               pendingPosition = -1;
            }
            break;
         }

         default:
         {
            break;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Sets the sound only when the first result is granted; an empty grantResults counts as denied.
    * Pending state is cleared for every request code, including codes passed on to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(
         int requestCode,
         String[] permissions,
         int[] grantResults)
   {
      // The request codes are the context menu ids
      switch (requestCode)
      {
         case CONTEXT_MENU_SET_RINGTONE:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneOfType(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneOfType(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case CONTEXT_MENU_SET_ALARM_SOUND:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneOfType(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }
      pendingRequestCode = -1;
      pendingPosition = -1;
   }

   /**
    * Returns the listening_to string wrapped around the item's text. Example: title Song, artist
    * A, no album, year 1999 gives Song (A, 1999), followed by a space and the uri when the item
    * has a shareable uri. Without a title, the uri alone is used.
    */
   private String buildNowPlayingText(AudioItem audioItem)
   {
      String nowPlayingText = "";
      if (audioItem != null)
      {
         if (audioItem.title != null && audioItem.title.length() > 0)
         {
            String audioInfo = audioItem.title;

            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear)
            {
               audioInfo += " (";
               if (hasArtist)
               {
                  audioInfo += artist;
                  if (hasAlbum)
                  {
                     audioInfo += ", " + album;
                  }
                  if (hasYear)
                  {
                     audioInfo += ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  audioInfo += album;
                  if (hasYear)
                  {
                     audioInfo += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  audioInfo += year;
               }

               audioInfo = audioInfo + ")";
            }

            if (audioItem.hasShareableUri())
            {
               if (audioInfo.length() > 0)
               {
                  audioInfo = audioInfo + " ";
               }

               audioInfo += audioItem.uri;
            }

            nowPlayingText = audioInfo;
         }
         else if (audioItem.uri != null && audioItem.uri.length() > 0)
         {
            nowPlayingText = audioItem.uri;
         }
      }

      return getString(R.string.listening_to, nowPlayingText);
   }

   /**
    * Inflates the options menu, then keeps or removes the share and refresh items according to
    * showShareAction and needRefreshAction.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareAction)
      {
         final int SHARE_ACTION = MenuItem.SHOW_AS_ACTION_ALWAYS;
         MenuItem shareAction = menu.findItem(R.id.share);

         if (shareAction != null)
         {
            shareAction.setShowAsAction(SHARE_ACTION);
         }

         if (shareAction != null)
         {
            shareAction.setShowAsAction(SHARE_ACTION);
            shareAction.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // With the refresh item kept, a spin requested before the menu existed, recorded in
      // refreshSpinning, starts now.
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshSpinning)
         {
            showRefreshItem();
         }
      }
      else
      {
         refreshItem = null;

         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
    * opens, so choices made with the indicator buttons show here too.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Check the right menu checkbox
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItem != null)
      {
         SubMenu subMenu = shuffleMenuItem.getSubMenu();
         if (subMenu != null)
         {
            boolean shuffleOff = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            MenuItem item = subMenu.findItem(shuffleOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null) item.setChecked(true);
         }
      }

      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatMenuItem != null)
      {
         SubMenu subMenu = repeatMenuItem.getSubMenu();
         if (subMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int id;
            switch (repeatMode)
            {
               case OFF:
               default:
               {
                  id = R.id.repeat_mode_off;
                  break;
               }
               case ONE_TRACK:
               {
                  id = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS:
               {
                  id = R.id.repeat_mode_all;
                  break;
               }
            }
            MenuItem item = subMenu.findItem(id);
            if (item != null) item.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Items handled here return true. Other items, and repeat choices made without a playlist, fall
    * to the superclass; shuffle choices also reach the superclass after being applied, since they
    * leave res false.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean res = false;
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
         {
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               layoutManager.scrollToPosition(playlist.getCurrentIndex());
            }
            else
            {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            res = true;
            break;
         }

         // The scroll position is saved first, so refreshList can restore it once the expanded
         // playlist arrives.
         case R.id.refresh:
         {
            // Save the playlist pos and expand the list
            savePlaylistState();
            expandPlaylist();

            playbackEventName();
            getActivityTitleForAnalytics();
            res = true;
            break;
         }

         case R.id.share:
         {
            String textToShare = "";
            // The service's now-playing text is preferred, excluding the no_track placeholder.
            // Next comes this playlist's current item, and finally the app name.
            if (audioService != null && audioService.isPrepared())
            {
               String title = audioService.getNowPlayingText();
               AudioItem currentItem;
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               {
                  textToShare = getString(R.string.listening_to, title);
               }
               currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.hasShareableUri())
               {
                  if (textToShare.length() > 0) textToShare += " ";
                  textToShare += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               AudioItem audioItem = playlist.getCurrentItem();
               textToShare = buildNowPlayingText(audioItem);
            }

            if (textToShare.length() == 0)
            {
               textToShare = getString(R.string.listening_to, ParentResolver.getName(this, appNameResId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
            startActivity(shareIntent);
            res = true;
            break;
         }

         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               res = true;
            }
            break;
         }

         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               res = true;
            }
            break;
         }

         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               res = true;
            }
            break;
         }

         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }

         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }

         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(i);
            }
            res = true;
            break;
         }

         default:
         {
            break;
         }
      }

      if (!res)
      {
         if (super.onOptionsItemSelected(item))
         {
            return true;
         }
         else
         {
            return false;
         }
      }

      return true;
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio266788_activity_title);
   }

   /**
    * Binds with a START intent only when neither bound nor binding, and registers the three
    * receivers with the local broadcast manager from onCreate. The service receiver listens for
    * state, now-playing text, position, track and error broadcasts.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceStarting)
      {
         serviceStarting = true;
         Intent playerIntent = new Intent("com.mivorio.dev706374.app743157.audio.action.START", null, this, AudioService.class);
         playerIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
         bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev706374.app743157.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev706374.app743157.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev706374.app743157.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev706374.app743157.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev706374.app743157.broadcast.ERROR");

         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
         {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev706374.app743157.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev706374.app743157.SetRingtoneService.ERROR");

         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev706374.app743157.Audio266788.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev706374.app743157.Audio266788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev706374.app743157.Audio266788.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev706374.app743157.Audio266788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev706374.app743157.Audio266788.PlaylistManager.broadcast.ERROR");

         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Paints the controls from whatever service state is known; before the binding completes,
      // this shows the stopped layout.
      refreshPlaybackUi();
   }

   /**
    * Two outcomes. With the service playing this playlist, the seek bar is enabled, its max set to
    * the duration, position and times filled when prepared, the progress updater started while
    * playing, and a seek listener installed. Otherwise everything shows stopped with the no_track
    * title, the blink stops and the rows are redrawn.
    */
   private void refreshPlaybackUi()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlayingThisPlaylist())
         {
            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
               seekBar.setMax(audioService.getDuration());
               // The service's now-playing text replaces the title only when no title view is
               // cached, or the shown title is missing or is the no_track placeholder, so a title
               // set by a later broadcast is kept.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               String timeText;
               int position = audioService.getCurrentPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  timeText = TimeFormatter.format(position);
               }
               else
               {
                  seekBar.setProgress(0);
                  timeText = "0:00";
               }
               setCurrentTimeText(timeText);

               position = audioService.getDuration();
               String totalTimeText = "0:00";
               if (position != -1)
               {
                  totalTimeText = TimeFormatter.format(position);
               }
               setTotalTimeText(totalTimeText);

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only user drags seek; progress set from code also reaches this listener with
                  // fromUser false and is ignored. The time text follows the thumb even when the
                  // seek itself is skipped.
                  if (fromUser && audioService != null)
                  {
                     if (isPlayingThisPlaylist())
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTicker();

            RecyclerView.Adapter p = recyclerView.getAdapter();
            if (p != null)
            {
               p.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Builds the two managed dialogs; their content is set in onPrepareDialog, which runs on every
    * show.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         case TRACK_INFO_DIALOG_ID:
         {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            // No data is set here; onPrepareDialog fills in the views each time the dialog is shown.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int id)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                  });

            dialog = builder.create();
            break;
         }

         case DOWNLOAD_HTML_DIALOG_ID:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch, and removeDialog discards
            // the dialog so the next showDialog builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  if (metadataLoader != null)
                  {
                     metadataLoader.cancel(true);
                     metadataLoader = null;
                     gettingTrackInfo = null;
                     removeDialog(DOWNLOAD_HTML_DIALOG_ID);
                  }
               }
            });
            dialog = progressDialog;
            break;
         }

         default:
         {
            dialog = super.onCreateDialog(id);
            break;
         }
      }

      return dialog;
   }

   /*
    * Set the data in the dialog here when created and recreated.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case TRACK_INFO_DIALOG_ID:
         {
            // Each optional section (artist, album, year, shoutcast, description) shows its
            // heading, divider line and text only when its text is non-empty, and hides all three
            // otherwise. The title falls back to a placeholder when empty.
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView textView;
               View headingView;

               textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null)
               {
                  textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
               }

               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               headingView = trackInfoView.findViewById(R.id.artist_heading);
               View lineView = trackInfoView.findViewById(R.id.artist_line);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (headingView != null) headingView.setVisibility(View.VISIBLE);
                  if (lineView != null) lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null) headingView.setVisibility(View.GONE);
                  if (lineView != null) lineView.setVisibility(View.GONE);
                  if (textView != null) textView.setVisibility(View.GONE);
               }

               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               headingView = trackInfoView.findViewById(R.id.album_heading);
               lineView = trackInfoView.findViewById(R.id.album_line);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (headingView != null) headingView.setVisibility(View.VISIBLE);
                  if (lineView != null) lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null) headingView.setVisibility(View.GONE);
                  if (lineView != null) lineView.setVisibility(View.GONE);
                  if (textView != null) textView.setVisibility(View.GONE);
               }

               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               headingView = trackInfoView.findViewById(R.id.year_heading);
               lineView = trackInfoView.findViewById(R.id.year_line);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (headingView != null) headingView.setVisibility(View.VISIBLE);
                  if (lineView != null) lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null) headingView.setVisibility(View.GONE);
                  if (lineView != null) lineView.setVisibility(View.GONE);
                  if (textView != null) textView.setVisibility(View.GONE);
               }

               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
               lineView = trackInfoView.findViewById(R.id.shoutcast_line);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (headingView != null) headingView.setVisibility(View.VISIBLE);
                  if (lineView != null) lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null) headingView.setVisibility(View.GONE);
                  if (lineView != null) lineView.setVisibility(View.GONE);
                  if (textView != null) textView.setVisibility(View.GONE);
               }

               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               headingView = trackInfoView.findViewById(R.id.description_heading);
               lineView = trackInfoView.findViewById(R.id.description_line);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (headingView != null) headingView.setVisibility(View.VISIBLE);
                  if (lineView != null) lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // Posted so the scroll runs after layout, once the description has its
                        // height.
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (headingView != null) headingView.setVisibility(View.GONE);
                  if (lineView != null) lineView.setVisibility(View.GONE);
                  if (textView != null) textView.setVisibility(View.GONE);
               }
            }
            break;
         }

         case DOWNLOAD_HTML_DIALOG_ID:
         {
            // Preparing the progress dialog starts a fetch for gettingTrackInfo, so each show,
            // including the re-show after recreation, begins a new one. Live streams use the
            // remote task unless their uri equals lastBadHtml, assets an asset task and other
            // items a file task; results come back through the callbacks to showTrackInfo.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null)
            {
               if (audioItem.type.isLiveStream())
               {
                  if (hasChangedSinceLastBad(audioItem.uri))
                  {
                     gettingTrackInfo = audioItem;
                     RemoteMetadataTask remoteTask = new RemoteMetadataTask(new Audio266788DownloadListener(this, audioItem));
                     metadataLoader = remoteTask;
                     remoteTask.execute(new String[]{audioItem.uri});
                  }
                  else
                  {
                     showTrackInfo(audioItem, ShoutcastInfo.empty());
                  }
               }
               else
               {
                  gettingTrackInfo = audioItem;
                  TrackInfoCallback callback = new Audio266788TrackInfoCallback(this, audioItem);

                  if (audioItem.isAsset())
                  {
                     AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                     metadataLoader = assetTask;

                     try
                     {
                        String path = audioItem.uri;
                        // Asset paths are relative to the playlist folder, or to the fixed
                        // resource folder without a playlist. Example: folder music and uri a.mp3
                        // give music/a.mp3; an empty or null folder leaves the uri as it is.
                        String playlistPath = (playlist != null) ? playlist.folder : "Audio266788/playlist_743157_706374_266788";
                        if (playlistPath != null && !"".equals(playlistPath))
                        {
                           path = playlistPath + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                     }
                     catch (IOException e)
                     {
                        e.printStackTrace();

                        metadataLoader = null;
                        gettingTrackInfo = null;
                        if (handler != null)
                        {
                           // Posted so it runs after onPrepareDialog returns: the dialog then
                           // shows the item's own title and description.
                           handler.post(new Audio266788FallbackTrackInfo(this, audioItem));
                        }
                     }
                  }
                  else
                  {
                     FileMetadataTask fileTask = new FileMetadataTask(callback);
                     metadataLoader = fileTask;
                     fileTask.execute(new String[]{audioItem.uri});
                  }
               }
            }
            else
            {
               if (handler != null)
               {
                  // With no item to fetch, the progress dialog is dismissed straight away and a
                  // toast tells of the failure.
                  handler.post(new Audio266788InfoFailureToast(this));
               }
            }
            break;
         }

         default:
         {
            break;
         }
      }
   }

   /**
    * Inflates the control stub, wires the buttons and the list, restores saved state, then gets
    * the playlist: an expandable one is requested from the manager unless it is already loading,
    * otherwise it is built directly from the resource arrays and shown. Theme colours are applied
    * last with the no-swatch value.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio266788_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // The inflated view keeps the id from its own layout.
         stub.setInflatedId(View.NO_ID);

         View view = stub.inflate();

         // Hide the layout if view is null
         if (view == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton) findViewById(R.id.next);
      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Resolved once, for the share text fallback.
      if (appNameResId == -1)
      {
         appNameResId = ParentResolver.resolve(this);
      }

      boolean restoringTrackInfo;
      if (savedInstanceState != null)
      {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;

         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);

         // A fetch that was still running at save time is restarted; restoringTrackInfo then makes
         // the playlist request below fresh.
         gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (gettingTrackInfo != null) restoringTrackInfo = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) setTrackTitle(statusText);

         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         restoringTrackInfo = false;
      }

      Intent intent = getIntent();
      // The launching intent's autoplay request counts only on a fresh start; after recreation the
      // saved value wins.
      if (intent != null && savedInstanceState == null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // While the manager is already loading, no new request is made and its broadcast delivers
      // the playlist. In that case only a fresh start recomputes whether the list is expandable,
      // since recreation restored those flags.
      if (!Audio266788_PlaylistManager.isLoading(this))
      {
         playlistIsExpandable = Playlist.isExpandable(
               this,
               R.array.Audio266788_track_types,
               R.array.Audio266788_track_files);
         if (playlistIsExpandable)
         {
            needRefreshAction = true;

            // Force a fresh load while track info is being shown or fetched
            long expirationTime = 86400000L;
            if (showingTrackInfo || restoringTrackInfo)
            {
               expirationTime = 0;
            }

            loadPlaylist(expirationTime);
         }
         else
         {
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

            playlistExpander.key = "Audio266788/playlist_743157_706374_266788";

            playlistExpander = playlistExpander.loadTracks(
                  this,
                  R.array.Audio266788_track_files,
                  R.array.Audio266788_track_titles,
                  R.array.Audio266788_track_descriptions,
                  R.array.Audio266788_track_types);
            playlistExpander.mode = Playlist.Mode.AUTOMATIC;
            playlistExpander.shuffleMode = getShuffleMode();
            playlistExpander.repeatMode = getRepeatMode();

            playlistExpander.id = getClass().getName();

            playlist = playlistExpander.build();
            refreshList();
         }
      }
      else
      {
         if (savedInstanceState == null)
         {
            playlistIsExpandable = Playlist.isExpandable(
                  this,
                  R.array.Audio266788_track_types,
                  R.array.Audio266788_track_files);

            needRefreshAction = playlistIsExpandable;
         }

         if (Audio266788_PlaylistManager.isExpanding(this))
         {
            showRefreshItem();
         }
      }

      // Volume control settings
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadAd(Audio266788.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);

      WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null)
      {
         rotation = display.getRotation();
      }

      applyThemeColors(0xffffffff);
   }

   /**
    * Reconciles the cache records of this playlist's items with the files on disk and with the
    * service's playback, in the background. It returns whether anything changed, so onPostExecute
    * can redraw the rows, and reads and writes the activity's fields directly.
    */
   final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
   {
      Audio266788 activity;

      @Override
      protected Boolean doInBackground(Object... params)
      {
         boolean changed = false;
         if (activity.playlist != null && activity.audioCacheService != null)
         {
            boolean cacheUsable = NetworkUtils.isCacheUsable();
            boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
            if (activity.audioService != null)
            {
               boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
               AudioItem playingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.size();
               for (int i = 0; i < size && !isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String id = item.uri;
                     boolean isCurrentItem = item.sameAs(playingItem);
                     if (activity.audioCacheService.isInCache(id))
                     {
                        CacheItem cacheData = activity.audioCacheService.getItem(id);
                        // A record marked DOWNLOADED but not yet flagged as downloaded becomes
                        // downloaded if the cache is usable and its file exists, and is reset to
                        // NONE otherwise; a flagged record whose file is gone loses the flag.
                        if (!cacheData.downloaded)
                        {
                           if (cacheData.status == CacheItem.CacheStatus.DOWNLOADED)
                           {
                              boolean isInCache = cacheUsable &&
                                    activity.audioCacheService != null &&
                                    cacheData.fileName != null &&
                                    cacheData.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachedPath(cacheData.fileName)).exists();
                              if (isInCache)
                              {
                                 activity.audioCacheService.setDownloaded(id, true);
                              }
                              else
                              {
                                 activity.audioCacheService.setStatus(id, CacheItem.CacheStatus.NONE);
                              }
                              changed = true;
                           }
                        }
                        else
                        {
                           boolean isInCache = cacheUsable &&
                                 activity.audioCacheService != null &&
                                 cacheData.fileName != null &&
                                 cacheData.fileName.length() > 0 &&
                                 new File(activity.audioCacheService.getCachedPath(cacheData.fileName)).exists();
                           if (!isInCache)
                           {
                              activity.audioCacheService.setDownloaded(id, false);
                              changed = true;
                           }
                        }

                        CacheItem.CacheStatus status = cacheData.status;
                        // QUEUED items start downloading only when downloads are allowed. For any
                        // other status, PLAYING or STREAMING marks are kept only on the item the
                        // service is playing from this playlist, and the rest become STOPPED.
                        if (!downloadAllowed || status != CacheItem.CacheStatus.QUEUED)
                        {
                           if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                           {
                              if (!isPlayingThisPlaylist || !isCurrentItem)
                              {
                                 activity.audioCacheService.setStatus(id, CacheItem.CacheStatus.STOPPED);
                                 changed = true;
                              }
                           }
                        }
                        else
                        {
                           // Start downloading queued items
                           if (item.isRemote() && !item.type.isLiveStream())
                           {
                              activity.audioCacheService.download(item.uri);
                           }
                        }
                     }

                     // Mirror the service's playback state for the current item
                     if (isPlayingThisPlaylist && isCurrentItem)
                     {
                        // The current item's mark follows the service: STREAMING or PLAYING while
                        // playing, depending on whether it streams, and PAUSED while paused.
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.audioCacheService.setStatus(id, CacheItem.CacheStatus.STREAMING);
                              changed = true;
                           }
                           else
                           {
                              activity.audioCacheService.setStatus(id, CacheItem.CacheStatus.PLAYING);
                              changed = true;
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.audioCacheService.setStatus(id, CacheItem.CacheStatus.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a service only the file checks run; playback marks are left as they are.
               int size = activity.playlist.size();
               for (int i = 0; i < size && !isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String id = item.uri;
                     if (activity.audioCacheService.isInCache(id))
                     {
                        CacheItem cacheData = activity.audioCacheService.getItem(id);
                        if (!cacheData.downloaded)
                        {
                           if (cacheData.status == CacheItem.CacheStatus.DOWNLOADED)
                           {
                              boolean isInCache = cacheUsable &&
                                    activity.audioCacheService != null &&
                                    cacheData.fileName != null &&
                                    cacheData.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachedPath(cacheData.fileName)).exists();
                              if (isInCache)
                              {
                                 activity.audioCacheService.setDownloaded(id, true);
                              }
                              else
                              {
                                 activity.audioCacheService.setStatus(id, CacheItem.CacheStatus.NONE);
                              }
                              changed = true;
                           }
                        }
                        else
                        {
                           boolean isInCache = cacheUsable &&
                                 activity.audioCacheService != null &&
                                 cacheData.fileName != null &&
                                 cacheData.fileName.length() > 0 &&
                                 new File(activity.audioCacheService.getCachedPath(cacheData.fileName)).exists();
                           if (!isInCache)
                           {
                              activity.audioCacheService.setDownloaded(id, false);
                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
         }

         return changed;
      }

      @Override
      protected void onPostExecute(Boolean result)
      {
         // A cancelled task leaves the list alone; otherwise the rows are redrawn only when a
         // record changed.
         if (!isCancelled())
         {
            // Refresh the list if anything has changed
            if (result)
            {
               if (activity.recyclerView != null)
               {
                  RecyclerView.Adapter p = activity.recyclerView.getAdapter();
                  if (p != null)
                  {
                     p.notifyDataSetChanged();
                  }
               }
            }
         }
      }

      @Override
      protected void onCancelled()
      {
      }
   }

   /**
    * Saves an expandable playlist unless a save is already running, cancels the cache sync, stops
    * the blink, unbinds, unregisters all three receivers and forgets cached views. onStart redoes
    * the binding and the registrations.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if (playlistIsExpandable && !Audio266788_PlaylistManager.isSaving(this))
      {
         savePlaylist();
      }

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Restarted by onServiceConnected while playback is paused.
      ticker.stop();

      if (serviceBound || serviceStarting)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceStarting = false;
      }

      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // seekBar and trackTitleView are looked up again on the next refresh; a null trackTitleView
      // also lets refreshPlaybackUi take the title from the service.
      trackTitleView = null;
      seekBar = null;

      hideRefreshItem();
   }

   /**
    * A swatch colour other than 0xffffffff colours the control bar background and is kept in
    * toolbarColor. The title text colour then drives applyThemeColors, where 0xffffffff falls back
    * to the toolbar theme.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int titleTextColorPrimary)
   {
      if (swatchColor != 0xffffffff)
      {
         toolbarColor = swatchColor;

         LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (linearLayout != null)
         {
            linearLayout.setBackgroundColor(toolbarColor);
         }
      }

      applyThemeColors(titleTextColorPrimary);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isParentReachable()
   {
      // Delegates to the shared checker with this activity and the fixed material key.
      return sharedHelper.isReachable(this, "material");
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev706374.app743157.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.mivorio.dev706374.app743157.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Mirrors service broadcasts onto the controls, but only while the service plays this screen's
    * playlist; broadcasts about any other playlist are dropped at the top.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist()) return;

         if ("com.mivorio.dev706374.app743157.broadcast.STATE_CHANGED".equals(action))
         {
            String s = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.STATE");
            intent.getIntExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(s);
            // Preparing shows the new title, the pause button and a zeroed position; Playing
            // repaints everything; Paused shows the play button and starts the blink; Stopped
            // zeroes the position and blanks a real title. Every state change then redraws the
            // rows.
            switch (playbackState)
            {
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopTicker();
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               }

               case Playing:
               {
                  refreshPlaybackUi();

                  updatePlayPauseButtons(true);
                  stopTicker();
                  break;
               }

               case Paused:
               {
                  updatePlayPauseButtons(false);
                  if (ticker != null) ticker.start();
                  break;
               }

               case Stopped:
               {
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopTicker();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               }

               default:
               {
                  break;
               }
            }

            RecyclerView.Adapter p = recyclerView.getAdapter();
            if (p != null)
            {
               p.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev706374.app743157.broadcast.POSITION_CHANGED".equals(action))
         {
            // Seeks reported by the service move the thumb and the time text; skipped while the
            // seek bar is not cached.
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.mivorio.dev706374.app743157.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.mivorio.dev706374.app743157.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.NOW_PLAYING_TEXT");

            // Missing or empty text becomes the no_track placeholder. Real text that arrives after
            // the service has stopped blanks the title instead, when a real title is showing.
            if (nowPlayingText != null && nowPlayingText.length() != 0)
            {
               // Clear the title if the service has already stopped
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  nowPlayingText = "";
               }
            }
            else
            {
               nowPlayingText = getString(R.string.no_track);
            }
            setTrackTitle(nowPlayingText);
         }
         else if ("com.mivorio.dev706374.app743157.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.mivorio.dev706374.app743157.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.ERROR_MESSAGE");

            // The service's error message replaces the track title; a missing message changes
            // nothing.
            if (errorMessage != null) setTrackTitle(errorMessage);
         }
      }
   }
}
