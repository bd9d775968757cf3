/*
 * Puts Audio267312 through the same jobs with the same harness: a local feed and status server,
 * real AudioService and playlist manager objects, and pump and deliver routing started-service
 * intents by hand. Every controller it opens is kept in opened, so tearDown destroys each one
 * still alive, home screen included. handle idles the main looper after each manager step, so the
 * manager's broadcasts have reached the page before the test goes on. This manager's arrays use
 * their own fixed address, which Manager rewrites to the server's.
 */
package com.mivorio.dev706374.app743157;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The eight jobs on Audio267312, the page written from Audio266790, through its manager and pieces. */
@RunWith(RobolectricTestRunner.class)
public class Audio267312Test {
	/**
	 * The rows expected after expansion, top to bottom, with the feed's item last.
	 */
	static final String TRACKS = "Low gong|High gong|Live stream|Ep 1";
	/**
	 * Static for the same reason as in Audio266790Test: the nested Manager reads it, and setUp
	 * sets it before the manager is built.
	 */
	static String base;

	/** The manager as the page starts it, its arrays' server address pointed at the test's server. */
	public static class Manager extends Audio267312_PlaylistManager {
		@Override
		public Resources getResources() {
			// This page's arrays carry their own fixed address; everything else resolves as the
			// base resources do.
			return Audio266790Test.movedTo(getBaseContext().getResources(), "http://127.0.0.1:47312", base);
		}
	}

	Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	/**
	 * Volatile because server threads read it while the test thread replaces it.
	 */
	volatile String statusPage = "<body>12,1,30,100,9,128,Song</body>";
	volatile int statusRequests;
	AudioService service;
	Manager manager;
	/**
	 * Every controller the test opens, so tearDown can destroy pages that a later open replaced.
	 */
	final List<ActivityController<?>> opened = new ArrayList<>();
	ActivityController<Audio267312> controller;
	Audio267312 page;
	final List<String> managerSteps = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", ex -> {
			boolean status = ex.getRequestURI().getPath().equals("/7.html");
			if (status) statusRequests++;
			// Reuses the other test's feed, so Ep 1 and its share text are the same here.
			byte[] body = (status ? statusPage : Audio266790Test.FEED.replace("URL", base)).getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
		// Clears the static loaded playlist so each test's page starts with a fresh load.
		Audio267312_PlaylistManager.setLoadedPlaylist(null);
		manager = Robolectric.buildService(Manager.class).create().get();
		service = Robolectric.buildService(AudioService.class).create().get();
		// The page binds to the same AudioService object that the assertions read.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
	}

	/** Every page opened is closed, as LocalBroadcastManager outlives a test with their receivers. */
	@After
	public void tearDown() {
		// Pages a test already destroyed are skipped.
		for (ActivityController<?> c : opened)
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
		server.stop(0);
	}

	void open(Intent intent) {
		// Recording before the page is used means a failing test still leaves nothing alive for
		// the next test.
		opened.add(controller = Robolectric.buildActivity(Audio267312.class, intent).setup());
		page = controller.get();
		pump(0);
	}

	void close() {
		controller.pause().stop().destroy();
		// Pumping after destroy delivers what the page started while closing, such as the
		// manager's save.
		pump(0);
	}

	/** Hands every service the page started to the real service, then runs the main looper for ms. */
	void pump(int ms) {
		deliver();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		deliver();
	}

	void deliver() {
		// Idles first, so posted work that starts services has run before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Idles after each intent, because handling one may start more; ends when none is queued,
		// dropping intents for other classes.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			String cls = i.getComponent().getClassName();
			if (cls.equals(AudioService.class.getName()))
				service.onStartCommand(i, 0, 1);
			else if (cls.equals(Audio267312_PlaylistManager.class.getName()))
				managerSteps.add(handle(i));
			else if (cls.equals(SetRingtoneService.class.getName()))
				Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
		}
	}

	/** Hands the manager one intent; the action's last word. */
	String handle(Intent i) {
		manager.onHandleIntent(i);
		// Idling here lets broadcasts the manager sent reach the page before the caller checks the
		// spinner or the rows.
		shadowOf(Looper.getMainLooper()).idle();
		// Keeps what follows the last dot, for example LOAD.
		return i.getAction().replaceAll(".*\\.", "");
	}

	RecyclerView list(int height) {
		RecyclerView list = page.findViewById(R.id.recycler);
		// Rows exist only after an exact measure and layout; 1000 px fits all four, while 10 px
		// fits about one.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, height);
		return list;
	}

	View row(int position) {
		return list(1000).findViewHolderForAdapterPosition(position).itemView;
	}

	String rows() {
		List<String> titles = new ArrayList<>();
		// Lays the list out again on each pass; the titles are joined with "|" to compare against
		// TRACKS.
		for (int i = 0; i < list(1000).getAdapter().getItemCount(); i++)
			titles.add(text(row(i), R.id.row_title));
		return String.join("|", titles);
	}

	String text(int id) {
		return text(page.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Picks the entry with this title from the track's context menu, as a long press would show it. */
	void select(int position, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		row(position).createContextMenu(menu);
		// Dispatches every entry with this title and does nothing when none matches, so a missing
		// entry shows up only through the later assertions.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				page.onContextItemSelected(menu.getItem(i));
		pump(0);
	}

	/** What the track info dialog shows: title, artist, album, year, stream status and description. */
	String shown() throws Exception {
		// Waits up to ten seconds for the background lookup, then pumps so the page shows the
		// result in dialog 2.
		if (page.infoTask != null) page.infoTask.get(10, TimeUnit.SECONDS);
		pump(0);
		assertEquals(Integer.valueOf(2), shadowOf(page).getLastShownDialogId());
		return String.join("|", page.trackInfoTitle, page.trackInfoArtist, page.trackInfoAlbum, page.trackInfoYear,
				page.trackInfoShoutcast, page.trackInfoDescription).replace(System.getProperty("line.separator"), "/");
	}

	String info(int position) throws Exception {
		select(position, "Track info");
		return shown();
	}

	@Test
	public void opensFromTheHomeScreenWithItsTitleAndListsItsExpandedTracks() {
		ActivityController<Activity000> home = Robolectric.buildActivity(Activity000.class).setup();
		opened.add(home);
		ListView list = (ListView) ((ViewGroup) home.get().findViewById(android.R.id.content)).getChildAt(0);
		int entry = 0;
		// Found by label, since other home screen entries may come first.
		while (!"Gongs".equals(list.getAdapter().getItem(entry)))
			entry++;
		shadowOf(list).performItemClick(entry);
		open(shadowOf(home.get()).getNextStartedActivity());
		assertEquals("Gongs", page.getTitle().toString());
		assertEquals(TRACKS, rows());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void aTappedTrackPlaysWithWorkingControls() {
		open(new Intent());
		// The 100 ms preparation delay from setUp has passed after pump(100), so the 60000 ms
		// duration shows as 1:00.
		row(1).performClick();
		pump(100);
		assertEquals("High gong", text(R.id.track_title));
		assertTrue(service.isPlaying());
		assertEquals("1:00", text(R.id.time_total));
		page.findViewById(R.id.pause).performClick();
		pump(0);
		View time = page.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// 600 ms is enough for the paused time field to change visibility at least once.
		pump(600);
		assertNotEquals(before, time.getVisibility());
		page.findViewById(R.id.play).performClick();
		SeekBar seek = page.findViewById(R.id.seekbar);
		// fromUser is true, so the page seeks the service to 30000 ms, shown as 0:30.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
		pump(0);
		assertEquals("0:30", text(R.id.time_current));
		page.findViewById(R.id.prev).performClick();
		pump(100);
		assertEquals("Low gong", text(R.id.track_title));
		page.findViewById(R.id.stop).performClick();
		pump(0);
		assertTrue(service.isStopped());
	}

	@Test
	public void optionsMenuGoToShareModesAndStopWithTheModesKeptAcrossARestart() {
		open(new Intent());
		row(1).performClick();
		pump(100);
		LinearLayoutManager layout = (LinearLayoutManager) list(10).getLayoutManager();
		// Row 3 is the last one; going to the current track must bring row 1 back to the top of
		// the 10 px list.
		layout.scrollToPosition(3);
		list(10);
		shadowOf(page).clickMenuItem(R.id.goto_current_track);
		list(10);
		assertEquals(1, layout.findFirstVisibleItemPosition());
		shadowOf(page).clickMenuItem(R.id.share);
		assertEquals("Listening to High gong", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(page).clickMenuItem(R.id.shuffle_mode_on);
		// These modes are stored and come back in the service after the page is closed and opened
		// again.
		shadowOf(page).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(page).clickMenuItem(R.id.stop);
		pump(0);
		assertTrue(service.isStopped());

		close();
		open(new Intent());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}

	/** Hands the manager the next intent the page sent it. */
	String managerStep() {
		Intent i;
		// Intents for other services are discarded until the manager's appears.
		while (!(i = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(Audio267312_PlaylistManager.class.getName()))
			;
		return handle(i);
	}

	@Test
	public void itsManagerLoadsExpandsAndSavesWithTheSpinnerAndTheSavedPlaylistIsLoadedNextTime() {
		// Built without open, so each manager intent stays queued and is handled alone, with the
		// spinner checked in between.
		opened.add(controller = Robolectric.buildActivity(Audio267312.class).setup());
		page = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		// The refresh item's action view is expanded during the load and collapsed after the
		// expansion.
		MenuItem refresh = shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
		assertEquals("LOAD", managerStep());
		assertTrue(refresh.isActionViewExpanded());
		assertEquals("EXPAND", managerStep());
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio267312_PlaylistManager.getStatus(page));

		controller.pause().stop().destroy();
		assertEquals("SAVE", managerStep());
		// With the loaded playlist cleared, the reopened page must load the saved one; deliver
		// records LOAD and SAVE, and the rows come back whole.
		Audio267312_PlaylistManager.setLoadedPlaylist(null);
		open(new Intent());
		assertEquals("[LOAD, SAVE]", managerSteps.toString());
		assertEquals(TRACKS, rows());
	}

	@Test
	public void trackInfoThroughItsFourPieces() throws Exception {
		// The transform ignores the offset, so every asset descriptor maps to the single key
		// "asset" and the album tag applies to whichever asset is asked about.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Temple");
		open(new Intent());
		// The tags callback, then the stream listener with the status and with a page that is none.
		assertEquals("Low gong||Temple|||A fading 220 Hz tone", info(0));
		// Only the start is checked, so later status lines are free to differ.
		assertTrue(info(2).startsWith("Live stream//Song||||The stream is online/Listeners: 12 (9 unique)/"));
		statusPage = "<body>It works!</body>";
		assertEquals("Live stream|||||A SHOUTcast stream on a local server", info(2));
		// A status page without the numbers leaves the status empty and records the stream
		// address.
		assertEquals(base + "/live", page.lastBadHtml);
		// The stream is not asked for its status again once it is known to give none.
		int asked = statusRequests;
		info(2);
		assertEquals(asked, statusRequests);

		// The fallback for an asset that cannot be opened, and the toast when no item is pending.
		page.pendingItem = new AudioItem(AudioItem.Type.ASSET, "gone.wav", "Gone", "Not shipped", null, null, null);
		page.showDialog(3);
		assertEquals("Gone|||||Not shipped", shown());
		// The pending item was used up by the previous dialog, so this call has no item and ends
		// in a toast.
		page.showDialog(3);
		pump(0);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNotificationSoundAfterTheStoragePermissionAndALiveStreamRefused() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Settings writes are already allowed, so only the storage permission step remains.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		open(new Intent());
		select(1, "Set as notification sound");
		ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		pump(0);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		// Setting the notification sound leaves the alarm default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		select(2, "Set as alarm sound");
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharingATrackSendsItsDetailsAndAddress() {
		open(new Intent());
		// Row 3 is the feed's item, so its author, channel, year and enclosure address appear in
		// the text.
		select(3, "Share");
		assertEquals("Listening to Ep 1 (Host, Show, 2024) " + base + "/ep1.mp3",
				shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void playbackGoesOnAfterLeavingAndTheNotificationRotationAndAutoPlayKeepTheTrack() throws Exception {
		open(new Intent());
		row(0).performClick();
		pump(100);
		close();
		// The service keeps playing after the page is closed, and its notification's content
		// intent reopens the page on the same track.
		assertTrue(service.isPlaying());
		open(shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent());
		assertEquals("Low gong", text(R.id.track_title));

		// The info dialog for row 1 must come back after the rotation with High chime, while the
		// playing track stays Low chime.
		info(1);
		controller.recreate();
		page = controller.get();
		pump(0);
		assertEquals("Low gong", text(R.id.track_title));
		assertEquals("High gong", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));

		page.findViewById(R.id.stop).performClick();
		close();
		// AutoPlayTrack 1 starts the second track as soon as the new page opens.
		open(new Intent().putExtra("AutoPlayTrack", 1));
		pump(100);
		assertTrue(service.isPlaying());
		assertEquals("High gong", text(R.id.track_title));
	}
}
