/*
 * Runs the Audio266788 page end to end under Robolectric against a local HttpServer, which serves
 * the pages map and records each requested path in hits. Robolectric does not run started
 * services, so open and step take each started intent and hand it to AudioService,
 * SetRingtoneService or the playlist manager themselves. Binding returns setUp's single
 * AudioService, so playback state survives closing and reopening pages within a test. The page is
 * read through rows, text and the dialog helpers, and tearDown closes every opened controller.
 */
package com.mivorio.dev706374.app743157;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class Audio266788Test {
	/**
	 * A fixed loopback port, used both by setUp's server and in the feed's enclosure url; creating
	 * the server fails if the port is taken.
	 */
	static final String BASE = "http://127.0.0.1:47266";
	/**
	 * The feed's one episode points back at this server, so Episode 1 appears as the fifth row and
	 * is shared with this url.
	 */
	static final String FEED = "<rss><channel><title>Show</title><item><title>Episode 1</title>"
			+ "<enclosure url=\"" + BASE + "/ep1.wav\"/></item></channel></rss>";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Maps each path to a body. The server thread reads it while tests change it, hence the
	 * concurrent map; a path missing from it gets a 404.
	 */
	final Map<String, String> pages = new ConcurrentHashMap<>();
	/**
	 * Every requested path in order, appended from the server thread; the tests count entries in
	 * it to prove whether something was fetched again or reused.
	 */
	final List<String> hits = Collections.synchronizedList(new ArrayList<>());
	final List<ActivityController<Audio266788>> opened = new ArrayList<>();
	HttpServer server;
	ServiceController<AudioService> audio;
	ActivityController<Audio266788> controller;
	Audio266788 page;
	/**
	 * Start ids for AudioService keep increasing through a test, as Android's do.
	 */
	int startId;

	@Before
	public void setUp() throws Exception {
		pages.put("/feed.xml", FEED);
		// Seven fields in the order parse reads them: 12 current, status 1, 30 peak, 100 maximum,
		// 9 unique, bitrate 128 and the title Song, which the live stream's Track info shows.
		pages.put("/7.html", "<html><body>12,1,30,100,9,128,Song</body></html>");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47266), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			hits.add(path);
			byte[] body = pages.getOrDefault(path, "").getBytes("UTF-8");
			// A length of -1 tells HttpServer to send no body, so an unknown path gets an empty
			// 404.
			ex.sendResponseHeaders(pages.containsKey(path) ? 200 : 404, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// Every media source reports a 2000 ms duration with no preparation delay, which the page
		// shows as 0:02 and uses as the seek bar maximum.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		audio = Robolectric.buildService(AudioService.class).create();
		// Binding to AudioService returns the binder of this one instance, so the page and the
		// assertions see the same service object.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audio.get().onBind(null));
	}

	/** LocalBroadcastManager outlives a test, and so would the receivers of pages left open. */
	@After
	public void tearDown() {
		for (ActivityController<Audio266788> c : opened)
			c.close();
		server.stop(0);
	}

	/** Opens the page with the intent and hands the services it starts to them until none is left. */
	void open(Intent intent) {
		// setup takes the page through create, start and resume before any service it started is
		// run.
		controller = Robolectric.buildActivity(Audio266788.class, intent).setup();
		opened.add(controller);
		page = controller.get();
		run();
	}

	void open() {
		open(new Intent(app, Audio266788.class));
	}

	/** Hands the next service intent the app started to its service, as Android would; returns its action. */
	String step() {
		// Runs posted main-thread work first, so services started from callbacks are already
		// queued.
		idle();
		Intent i = shadowOf(app).getNextStartedService();
		if (i == null) return null;
		String c = i.getComponent().getClassName();
		if (c.equals(AudioService.class.getName())) {
			// Commands go to the single service from setUp rather than to a new instance, so
			// playback state carries over between steps.
			audio.withIntent(i).startCommand(0, ++startId);
		} else if (c.equals(SetRingtoneService.class.getName())) {
			// Each ringtone or playlist intent gets a new instance, and calling onHandleIntent
			// directly runs the work synchronously on the test thread.
			Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
		} else {
			// Any other component is taken to be the playlist manager.
			Robolectric.buildService(Audio266788_PlaylistManager.class, i).create().get().onHandleIntent(i);
		}
		idle();
		// The last dot-separated segment of the action names the step, so an action ending in
		// ".PLAY" gives "PLAY"; an intent without an action, as the ringtone request is, reports
		// as SetRingtone.
		return i.getAction() == null ? "SetRingtone" : i.getAction().replaceAll(".*\\.", "");
	}

	/** Steps until no service intent is left; returns their actions but START, the bind, which Robolectric lists too. */
	String run() {
		StringBuilder actions = new StringBuilder();
		// Steps until nothing is queued; for example, a tap that yields START and then PLAY
		// returns just "PLAY".
		for (String a; (a = step()) != null; )
			if (!a.equals("START")) actions.append(actions.length() > 0 ? " " : "").append(a);
		return actions.toString();
	}

	static boolean idle() {
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	static void idleFor(int ms) {
		// Advances the main looper's clock, firing timed work such as progress updates and the
		// blinking time display as it goes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	RecyclerView list() {
		return list(800);
	}

	RecyclerView list(int height) {
		RecyclerView list = page.findViewById(R.id.recycler);
		// Measures and lays out at 480 wide so that rows are attached as children; a small height
		// such as 60 leaves only the first rows attached, which the scrolling check relies on.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, height);
		return list;
	}

	String rows() {
		RecyclerView list = list();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			s.append(i > 0 ? "|" : "").append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
		return s.toString();
	}

	String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void opensFromTheHomeScreenWithItsTitleAndTracks() {
		// Entry 1 of the home list is Tones, and clicking it starts the page whose intent open
		// then uses.
		Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView homeList = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Tones", homeList.getAdapter().getItem(1));
		shadowOf(homeList).performItemClick(1);
		open(shadowOf(home).getNextStartedActivity());
		assertEquals("Tones", page.getTitle().toString());
		// The rows include the feed's episode after the playlist's own entries; nothing plays yet,
		// so the title reads No track.
		assertEquals("Tone A|Tone B|Remote tone|Live stream|Episode 1", rows());
		assertEquals("No track", text(R.id.track_title));
	}
	String click(int id) {
		page.findViewById(id).performClick();
		return run();
	}

	String tap(int row) {
		list().getChildAt(row).performClick();
		return run();
	}

	@Test
	public void aTappedTrackPlaysWithItsControls() {
		open();
		// A tap sends one PLAY, and the page then shows the title, the 0:02 total and a 2000 seek
		// maximum.
		assertEquals("PLAY", tap(0));
		assertEquals("Tone A", text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_total));
		SeekBar seek = page.findViewById(R.id.seekbar);
		assertEquals(2000, seek.getMax());
		// One simulated second moves the shown time to 0:01 and the seek bar to at least 1000.
		idleFor(1000);
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(seek.getProgress() >= 1000);

		assertEquals("PAUSE", click(R.id.pause));
		assertTrue(audio.get().isPaused());
		// While paused, the current time blinks: it is hidden after 500 ms and shown again after
		// another 500.
		idleFor(500);
		assertEquals(View.INVISIBLE, page.findViewById(R.id.time_current).getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, page.findViewById(R.id.time_current).getVisibility());
		assertEquals("PLAY", click(R.id.play));
		assertTrue(audio.get().isPlaying());

		// A seek change made by the user goes straight to the player, and 1500 ms shows as 0:01.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1500, true);
		idle();
		assertEquals(1500, audio.get().getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));

		assertEquals("NEXT", click(R.id.next));
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals("PREVIOUS", click(R.id.prev));
		assertEquals("Tone A", text(R.id.track_title));
		assertEquals("STOP", click(R.id.stop));
		assertTrue(audio.get().isStopped());
		// Stop clears the title and resets the current time to 0:00.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}
	boolean menu(int id) {
		return shadowOf(page).clickMenuItem(id);
	}

	/** Picks an entry of a row's context menu, as built by the row's long press. */
	void select(int row, String title) throws Exception {
		// Builds the context menu the row would show and selects the item with the matching title;
		// if no title matches, nothing is selected or asserted.
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		list().getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				assertTrue(page.onContextItemSelected(menu.getItem(i)));
	}

	/** Waits until the page shows its Track info dialog. */
	void awaitTrackInfo() throws Exception {
		// Polls up to 200 times at 20 ms, about four seconds, because the fetch runs off the main
		// thread in real time and idle then delivers its result.
		for (int i = 0; i < 200 && !page.showingTrackInfo; i++) {
			Thread.sleep(20);
			idle();
		}
	}

	/** Waits for the Track info dialog; returns the texts of its shown rows and closes it. */
	String trackInfo() throws Exception {
		awaitTrackInfo();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		StringBuilder s = new StringBuilder();
		// Rows the dialog hides, such as an empty tag, are skipped, so the string holds only what
		// is displayed.
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView v = dialog.findViewById(id);
			if (v.getVisibility() == View.VISIBLE)
				s.append(s.length() > 0 ? "|" : "").append(v.getText());
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Robolectric prepares a managed dialog only when it creates it, Android on every show.
		page.removeDialog(2);
		return s.toString();
	}

	String shared() {
		// Takes the send intent the page started and returns its text.
		Intent send = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void optionsMenuModesKeptAcrossARestartGoToCurrentTrackShareAndStop() {
		open();
		tap(4);
		// Repeat-one mode switches the indicator to the repeat-one icon.
		assertTrue(menu(R.id.repeat_mode_single));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) page.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
		// Past the 2000 ms end of the track, repeat-one restarts Episode 1 even with shuffle on,
		// and run delivers the commands this produces.
		idleFor(2100);
		run();
		assertEquals("Episode 1", audio.get().getNowPlayingText());
		assertTrue(audio.get().isPlaying());

		// Destroying and reopening the page keeps both modes, which the shared AudioService holds.
		controller.pause().stop().destroy();
		open();
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) page.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());

		// At 60 high, the list starts with the fifth row, the current one, out of view;
		// goto_current_track must scroll until it is the last visible row.
		LinearLayoutManager layout = (LinearLayoutManager) list(60).getLayoutManager();
		layout.scrollToPosition(0);
		list(60);
		assertTrue(menu(R.id.goto_current_track));
		list(60);
		assertEquals(4, layout.findLastVisibleItemPosition());

		menu(R.id.share);
		// Sharing names the playing track and its enclosure url.
		assertEquals("Listening to Episode 1 " + BASE + "/ep1.wav", shared());
		menu(R.id.stop);
		// Stop from the menu reaches AudioService as a STOP intent.
		assertEquals("STOP", run());
		assertTrue(audio.get().isStopped());
	}

	@Test
	public void expandablePlaylistLoadsAndExpandsWithTheSpinnerThenLoadsSaved() {
		// Built without open, so each service intent can be stepped one at a time while the
		// refresh spinner is checked.
		controller = Robolectric.buildActivity(Audio266788.class).setup();
		opened.add(controller);
		page = controller.get();
		// LOAD comes first and expands the refresh item into its spinner; the START bind follows,
		// then EXPAND fetches the feed and collapses the spinner.
		assertEquals("LOAD", step());
		MenuItem refresh = shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertEquals("START", step());
		assertEquals("EXPAND", step());
		assertFalse(refresh.isActionViewExpanded());
		assertEquals("Tone A|Tone B|Remote tone|Live stream|Episode 1", rows());
		// The expanded list is written to the app's private files.
		assertTrue(app.getFileStreamPath("Audio266788_playlist.json").exists());

		controller.pause().stop().destroy();
		// Destroying the page sends SAVE.
		assertEquals("SAVE", run());
		open();
		assertEquals("Tone A|Tone B|Remote tone|Live stream|Episode 1", rows());
		// The reopened page shows the same rows while the feed was fetched only once, so the saved
		// list was used.
		assertEquals(1, hits.stream().filter("/feed.xml"::equals).count());
	}

	@Test
	public void trackInfoForAnAssetALiveStreamAndFailedFetches() throws Exception {
		// Every asset file descriptor maps to the data source "asset", so the tags added below
		// belong to Tone A.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Each tag's text is "tag" followed by the key's int value, so the expected string lists
		// artist, album and year by those numbers.
		for (int key : new int[] {METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR})
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), key, "tag" + key);
		open();
		select(0, "Track info");
		// With no title tag set, the title row reads Tone A, and the description comes after the
		// tags.
		assertEquals("Tone A|tag2|tag1|tag8|A 440 Hz tone", trackInfo());
		select(3, "Track info");
		// The stream's info comes from /7.html: the song follows the stream name, then come the
		// formatted numbers and then the description.
		assertEquals("Live stream\n\nSong|The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
				+ "Maximum listeners: 100\nBitrate: 128 kbit/s|A SHOUTcast stream on a local server", trackInfo());

		// A page that is not a status line makes parse fail, so the SHOUTcast row is hidden.
		pages.put("/7.html", "It works!");
		select(3, "Track info");
		assertEquals("Live stream|A SHOUTcast stream on a local server", trackInfo());
		select(3, "Track info");
		assertEquals("Live stream|A SHOUTcast stream on a local server", trackInfo());
		// The three Track info requests for the stream reach the server only twice, so one of them
		// is answered without a fetch.
		assertEquals(2, hits.stream().filter("/7.html"::equals).count());

		// Dialog 3, shown directly rather than through a row's menu, produces this toast.
		page.showDialog(3);
		idle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsANotificationSoundThroughThePermissionStepsAndRefusesALiveStream() throws Exception {
		ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));
		// With write-settings denied, the page must first send the user to the system screen for
		// it.
		ops.setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		// Choosing the item shows an explanation dialog, whose positive button leads to the
		// write-settings screen.
		select(0, "Set as notification sound");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The op is granted before the result returns, so the page moves on to request the storage
		// permission with code 2.
		ops.setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(page).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals(2, shadowOf(page).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Once both permissions are granted, the page starts SetRingtoneService, which sets the
		// default notification sound.
		page.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("SetRingtone", run());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

		// The page refuses a live stream with a toast before any service starts, so run finds
		// nothing queued.
		select(3, "Set as alarm sound");
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		assertEquals("", run());
	}

	@Test
	public void sharesATrack() throws Exception {
		open();
		select(2, "Share");
		// The remote row shares its own url.
		assertEquals("Listening to Remote tone " + BASE + "/remote.wav", shared());
	}

	@Test
	public void playsOnAfterLeavingReopensFromTheNotificationKeepsStateOnRotationAndAutoPlays() throws Exception {
		open();
		tap(1);
		// Destroying the page leaves AudioService playing Tone B.
		controller.pause().stop().destroy();
		run();
		assertTrue(audio.get().isPlaying());

		// The foreground notification's content intent reopens the page on the track that is
		// playing.
		open(shadowOf(shadowOf(audio.get()).getLastForegroundNotification().contentIntent).getSavedIntent());
		assertEquals("Tone B", text(R.id.track_title));
		select(0, "Track info");
		awaitTrackInfo();
		// Recreating the page while the Track info dialog is open keeps the playing row activated
		// and showingTrackInfo set.
		controller.recreate();
		page = controller.get();
		run();
		assertEquals("Tone B", text(R.id.track_title));
		assertTrue(list().getChildAt(1).isActivated());
		// Robolectric keeps managed dialogs apart from Activity's, so it leaves to Android's
		// restoreManagedDialogs the showing again of the dialog the page saved as showing.
		assertTrue(page.showingTrackInfo);
		page.showDialog(2);
		// This is the info for row 0, requested before the recreate: no tags are set, so only the
		// title and the description show.
		assertEquals("Tone A|A 440 Hz tone", trackInfo());

		click(R.id.stop);
		controller.pause().stop().destroy();
		// The AutoPlayTrack extra makes the new page play row 2, the remote tone.
		open(new Intent(app, Audio266788.class).putExtra("AutoPlayTrack", 2));
		assertEquals("Remote tone", audio.get().getNowPlayingText());
	}
}
