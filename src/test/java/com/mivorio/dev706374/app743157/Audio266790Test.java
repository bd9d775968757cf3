/*
 * Drives the Audio266790 page end to end under Robolectric, with a local HTTP server standing in
 * for the feed and the SHOUTcast status page, and real AudioService and playlist manager objects.
 * Nothing runs services by itself here, so pump and deliver take turns idling the main looper and
 * handing each started-service intent to the matching object. That lets broadcasts go from service
 * to page before the assertions run. Manager rewrites the playlist arrays to point at the server,
 * reading the static base that setUp fills first. Every test starts from a cleared static playlist
 * and a new server, and tearDown destroys a page still alive.
 */
package com.mivorio.dev706374.app743157;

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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio266790Test {
	/**
	 * On each response "URL" becomes base, so the enclosure reads base + "/ep1.mp3". The item
	 * title Ep 1, author Host, channel Show and the year 2024 from pubDate are exactly what the
	 * share test expects in its text.
	 */
	static final String FEED = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
			+ "<itunes:author>Host</itunes:author><item><title>Ep 1</title><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate>"
			+ "<enclosure url=\"URL/ep1.mp3\"/></item></channel></rss>";
	/**
	 * Static because the nested Manager is built by Robolectric and cannot reach an instance
	 * field; setUp sets it before the manager is created.
	 */
	static String base;

	/** The resources with the arrays' fixed server address replaced by the test server's. */
	static Resources movedTo(Resources r, final String fixed, final String server) {
		// Shares the assets, metrics and configuration, so every lookup except string arrays
		// behaves as the original resources do.
		return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				// Each entry is rewritten in the array super returned, and entries without the
				// fixed address come back unchanged.
				String[] a = super.getStringArray(id);
				for (int i = 0; i < a.length; i++)
					a[i] = a[i].replace(fixed, server);
				return a;
			}
		};
	}

	/** The manager as the page starts it, its arrays' server address pointed at the test's server. */
	public static class Manager extends Audio266790_PlaylistManager {
		@Override
		public Resources getResources() {
			// With this in place, a stream entry reads base + "/live", which is the address the
			// track info test finds in lastBadHtml.
			return Audio266790Test.movedTo(getBaseContext().getResources(), "http://127.0.0.1:47267", base);
		}
	}

	Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	/**
	 * Read by server threads and changed by the test thread, hence volatile. Traced through the
	 * info assertion, 12 shows as listeners, 30 as peak, 100 as maximum, 9 as unique, 128 as
	 * kbit/s and Song as the current song.
	 */
	volatile String statusPage = "<body>12,1,30,100,9,128,Song</body>";
	/**
	 * Counted on the server thread; a test compares it before and after a lookup to prove the
	 * status page was not fetched again.
	 */
	volatile int statusRequests;
	AudioService service;
	Audio266790_PlaylistManager manager;
	ActivityController<Audio266790> controller;
	Audio266790 page;
	final List<String> managerSteps = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, so base can only be built after create.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// One context answers every path: /7.html gets the status page, and any other path gets
		// the feed with its addresses filled in.
		server.createContext("/", ex -> {
			boolean status = ex.getRequestURI().getPath().equals("/7.html");
			if (status) statusRequests++;
			byte[] body = (status ? statusPage : FEED.replace("URL", base)).getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// Every source reports a 60000 ms duration, shown as 1:00, and a 100 ms preparation delay,
		// which is why a tap is followed by pump(100) before playback is checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
		// The playlist is static and outlives a test; clearing it makes each page start with a
		// fresh load.
		Audio266790_PlaylistManager.setPlaylist(null);
		manager = Robolectric.buildService(Manager.class).create().get();
		service = Robolectric.buildService(AudioService.class).create().get();
		// Binding returns the real service's binder, so the page and the test observe one
		// AudioService instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
	}

	/** The page's receivers go, as LocalBroadcastManager outlives a test. */
	@After
	public void tearDown() {
		// Skipped when a test already destroyed the page itself.
		if (page != null && !page.isDestroyed())
			controller.pause().stop().destroy();
		server.stop(0);
	}

	void open(Intent intent) {
		// setup runs the activity through create, start and resume; pump(0) then delivers the
		// services started meanwhile.
		controller = Robolectric.buildActivity(Audio266790.class, intent).setup();
		page = controller.get();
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
		// Idles after each intent, because handling one can post broadcasts or start further
		// services; the loop ends only when no started service is queued. Intents for any other
		// class are dropped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			String cls = i.getComponent().getClassName();
			if (cls.equals(AudioService.class.getName()))
				service.onStartCommand(i, 0, 1);
			else if (cls.equals(Audio266790_PlaylistManager.class.getName()))
				managerSteps.add(handle(i));
			else if (cls.equals(SetRingtoneService.class.getName()))
				Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
		}
	}

	RecyclerView list(int height) {
		RecyclerView list = page.findViewById(R.id.recycler);
		// Under Robolectric the list has no rows until it is measured and laid out; an exact
		// 480-px-wide pass binds the holders that fit the given height. At 10 px only about one
		// row is on screen, which makes scroll position observable; 1000 px holds every row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, height);
		return list;
	}

	View row(int position) {
		// findViewHolderForAdapterPosition finds only rows that were laid out, so the 1000 px pass
		// comes first.
		return list(1000).findViewHolderForAdapterPosition(position).itemView;
	}

	String text(int id) {
		return text(page.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void opensFromTheHomeScreenWithItsTitleAndListsItsTracks() {
		Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		// The entry is found by its label rather than a fixed index, so other home screen entries
		// may come before it.
		int entry = 0;
		while (!"Bells".equals(list.getAdapter().getItem(entry)))
			entry++;
		shadowOf(list).performItemClick(entry);
		open(shadowOf(home).getNextStartedActivity());
		assertEquals("Bells", page.getTitle().toString());
		// Five rows: the bundled tracks first and the feed's Ep 1 last at index 4.
		assertEquals(5, list(1000).getAdapter().getItemCount());
		assertEquals("Low chime", text(row(0), R.id.row_title));
		assertEquals("Ep 1", text(row(4), R.id.row_title));
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void aTappedTrackPlaysWithWorkingControls() {
		open(new Intent());
		row(0).performClick();
		pump(100);
		assertEquals("Low chime", text(R.id.track_title));
		assertTrue(service.isPlaying());
		assertEquals("0:00 1:00", text(R.id.time_current) + " " + text(R.id.time_total));
		View pause = page.findViewById(R.id.pause);
		assertEquals(View.VISIBLE, pause.getVisibility());
		// Two seconds of played time move the bar past 1000 ms, and the current time must be
		// formatted from that same progress.
		pump(2000);
		SeekBar seek = page.findViewById(R.id.seekbar);
		assertTrue(seek.getProgress() >= 1000);
		assertEquals(TimeFormatter.format(seek.getProgress()), text(R.id.time_current));

		pause.performClick();
		pump(0);
		assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
		View time = page.findViewById(R.id.time_current);
		// While paused the current time changes visibility over time; 600 ms is enough to see one
		// change, and play must leave it visible.
		int before = time.getVisibility();
		pump(600);
		assertNotEquals(before, time.getVisibility());
		page.findViewById(R.id.play).performClick();
		pump(0);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());

		// fromUser is true, so the page seeks the service; 30000 ms shows as 0:30.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
		pump(0);
		assertEquals(30000, service.getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));
		page.findViewById(R.id.next).performClick();
		pump(100);
		assertEquals("High chime", text(R.id.track_title));
		page.findViewById(R.id.prev).performClick();
		pump(100);
		assertEquals("Low chime", text(R.id.track_title));
		page.findViewById(R.id.stop).performClick();
		pump(0);
		assertTrue(service.isStopped());
		// After stop the track title is empty and the time is back at 0:00.
		assertEquals("|0:00", text(R.id.track_title) + "|" + text(R.id.time_current));
	}

	@Test
	public void optionsMenuModesGoToStopAndShareAndModesKeptAcrossARestart() {
		open(new Intent());
		row(1).performClick();
		pump(100);
		shadowOf(page).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(page).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// Tapping the indicator moves ONE_TRACK on to ALL_TRACKS, which is also the mode that
		// survives the restart below.
		page.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		// At 10 px high roughly one row shows; scrolling to row 4 and then going to the current
		// track must bring row 1, High chime, back to the top. Each list(10) call lays the list
		// out again so the scroll takes effect.
		LinearLayoutManager layout = (LinearLayoutManager) list(10).getLayoutManager();
		layout.scrollToPosition(4);
		list(10);
		shadowOf(page).clickMenuItem(R.id.goto_current_track);
		list(10);
		assertEquals(1, layout.findFirstVisibleItemPosition());
		shadowOf(page).clickMenuItem(R.id.share);
		assertEquals("Listening to High chime", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(page).clickMenuItem(R.id.stop);
		pump(0);
		assertTrue(service.isStopped());

		controller.pause().stop().destroy();
		pump(0);
		open(new Intent());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}

	/** Hands the manager the next intent the page sent it; the action's last word. */
	String managerStep() {
		Intent i;
		// Intents for other services are taken off the queue and thrown away until the manager's
		// turns up.
		while (!(i = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(Audio266790_PlaylistManager.class.getName()))
			;
		String action = handle(i);
		shadowOf(Looper.getMainLooper()).idle();
		return action;
	}

	String handle(Intent i) {
		manager.onHandleIntent(i);
		// Keeps what follows the last dot, so an action such as a.b.LOAD becomes LOAD.
		return i.getAction().replaceAll(".*\\.", "");
	}

	@Test
	public void theExpandablePlaylistLoadsExpandsAndSavesWithTheSpinnerAndIsLoadedNextTime() {
		// Built without open, so the manager's intents stay queued and each step can be handled
		// alone, with the spinner state checked in between.
		controller = Robolectric.buildActivity(Audio266790.class).setup();
		page = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		// The refresh item's action view is expanded while the manager is working and collapsed
		// once the expansion is done.
		MenuItem refresh = ((Toolbar) page.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
		assertEquals("LOAD", managerStep());
		assertTrue(refresh.isActionViewExpanded());
		assertEquals("EXPAND", managerStep());
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio266790_PlaylistManager.getStatus(page));

		controller.pause().stop().destroy();
		// Destroying the page sends the manager a save request.
		assertEquals("SAVE", managerStep());
		// Clearing the static playlist again forces the next page to load what was saved. deliver
		// records the steps this time, giving LOAD then SAVE, and row 4 still being Ep 1 shows
		// that the saved list held the feed item.
		Audio266790_PlaylistManager.setPlaylist(null);
		managerSteps.clear();
		open(new Intent());
		assertEquals("[LOAD, SAVE]", managerSteps.toString());
		assertEquals("Ep 1", text(row(4), R.id.row_title));
	}

	/** Picks the entry with this title from the track's context menu, as a long press would show it. */
	void select(int position, String title) {
		page.onContextItemSelected(entry(position, title));
		pump(0);
	}

	MenuItem entry(int position, String title) {
		// Builds the menu the row would show on a long press; this returns null when no entry
		// carries the title.
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				return menu.getItem(i);
		return null;
	}

	/** The track info the dialog shows: title, artist, album, year, stream status and description. */
	String info(int position) throws Exception {
		select(position, "Track info");
		return shownInfo();
	}

	/** Waits for the page's lookup; the track info it then shows, as info gives it. */
	String shownInfo() throws Exception {
		// The lookup runs off the main thread; waiting on it for up to ten seconds and then
		// pumping lets the page show its result dialog, id 2.
		if (page.infoTask != null) page.infoTask.get(10, TimeUnit.SECONDS);
		pump(0);
		assertEquals(Integer.valueOf(2), shadowOf(page).getLastShownDialogId());
		// Line separators become "/", so a multi-line stream status compares as a single line.
		return String.join("|", page.trackInfoTitle, page.trackInfoArtist, page.trackInfoAlbum, page.trackInfoYear,
				page.trackInfoShoutcast, page.trackInfoDescription).replace(System.getProperty("line.separator"), "/");
	}

	@Test
	public void trackInfoOfAnAssetALiveStreamAndAFailedFetch() throws Exception {
		open(new Intent());
		// Each asset descriptor becomes a key built from its start offset, so metadata registered
		// for this asset's offset is what the page's retriever finds for row 0.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor asset = app.getAssets().openFd("Audio266790/playlist_743157_706374_266790/chime_low.wav");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		asset.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		assertEquals("Low chime|Bell||2024||A 330 Hz tone", info(0));
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Low chime", text(dialog, R.id.title_text));
		// An empty album is hidden in the dialog rather than shown blank.
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());

		assertEquals("Live stream//Song||||The stream is online/Listeners: 12 (9 unique)/Peak listeners: 30/"
				+ "Maximum listeners: 100/Bitrate: 128 kbit/s|A SHOUTcast stream on a local server", info(3));
		// A body without the comma-separated numbers leaves the status empty and records the
		// stream's address in lastBadHtml.
		statusPage = "<body>It works!</body>";
		assertEquals("Live stream|||||A SHOUTcast stream on a local server", info(3));
		assertEquals(base + "/live", page.lastBadHtml);
		// Asking again sends no new status request, since the address is already known to give no
		// status.
		int asked = statusRequests;
		assertEquals("Live stream|||||A SHOUTcast stream on a local server", info(3));
		assertEquals(asked, statusRequests);

		// Rotated while an asset's lookup runs: Android shows the loading dialog again, before the
		// playlist is back, and the lookup starts anew
		page.onContextItemSelected(entry(0, "Track info"));
		controller.recreate();
		page = controller.get();
		// The re-shown dialog has to be requested by hand here, so shownInfo can wait for the
		// restarted lookup.
		page.showDialog(3);
		assertEquals("Low chime|Bell||2024||A 330 Hz tone", shownInfo());
	}

	@Test
	public void ringtoneNotificationAndAlarmGoThroughThePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));
		// With settings writes refused, the page must send the user to the system settings screen
		// before anything else.
		ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open(new Intent());
		select(0, "Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(0);
		Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// After the result comes back with writes now allowed, the page goes on to request
		// storage.
		shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		pump(0);
		// The default is written by SetRingtoneService, which deliver runs inside pump.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		select(1, "Set as notification sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		select(0, "Set as alarm sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		// Row 3 is the live stream, which is refused with a toast.
		select(3, "Set as alarm sound");
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharingATrackSendsItsDetailsAndAddress() {
		open(new Intent());
		select(4, "Share");
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The text joins the item title, the feed's author, channel and publication year, and the
		// enclosure address on the test server.
		assertEquals("Listening to Ep 1 (Host, Show, 2024) " + base + "/ep1.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void playbackGoesOnAfterLeavingAndTheNotificationAutoPlayAndARotationKeepTheTrack() throws Exception {
		open(new Intent());
		row(1).performClick();
		pump(100);
		controller.pause().stop().destroy();
		pump(0);
		// Playback continues in the service after the page is destroyed.
		assertTrue(service.isPlaying());
		// The foreground notification's content intent must reopen this page, which then shows the
		// playing track and its pause button.
		Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio266790.class.getName(), reopen.getComponent().getClassName());
		open(reopen);
		assertEquals("High chime", text(R.id.track_title));
		assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());

		// The info dialog for row 0 has to be showing again after the rotation, with Low chime,
		// while the playing track stays High chime.
		info(0);
		controller.recreate();
		page = controller.get();
		pump(0);
		assertEquals("High chime", text(R.id.track_title));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Low chime", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));

		page.findViewById(R.id.stop).performClick();
		controller.pause().stop().destroy();
		pump(0);
		// AutoPlayTrack 0 makes the new page start the first track on its own.
		open(new Intent().putExtra("AutoPlayTrack", 0));
		pump(100);
		assertTrue(service.isPlaying());
		assertEquals("Low chime", text(R.id.track_title));
		// the launching intent's track is played once, not again at a rotation
		page.findViewById(R.id.stop).performClick();
		// Playback is stopped before the rotation, so any playback afterwards would mean the extra
		// had been acted on again.
		controller.recreate();
		page = controller.get();
		pump(100);
		assertTrue(service.isStopped());
	}
}
