/*
 * Drives the Audio424475 playlist page end to end under Robolectric. A local HTTP server answers
 * the feed and stream-status requests from the pages map, and one AudioService per test is created
 * and bound for every page opened. run() drains the main looper and hands each started service
 * intent to AudioService, SetRingtoneService or the playlist manager. Helpers open the page, lay
 * out the RecyclerView at a fixed size so its rows exist, and click views or menu entries. Each
 * helper that acts then calls run(), so the services have reacted before anything is asserted.
 */
package com.mivorio.dev706374.app743157;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import static android.media.MediaMetadataRetriever.*;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio424475Test {
	/**
	 * Must match the address the server binds in setUp; the feed's enclosure URL and the expected
	 * share texts are built from it.
	 */
	static final String BASE = "http://127.0.0.1:47475";

	final Context app = RuntimeEnvironment.getApplication();
	/** What the server on the arrays' address answers, by path; other paths are 404. */
	final Map<String, String> pages = new ConcurrentHashMap<>();
	/**
	 * Counts every request for /7.html whether or not a page is stored for it, so a test can prove
	 * a failed status fetch is not sent again.
	 */
	final AtomicInteger statusAsked = new AtomicInteger();
	HttpServer server;
	/**
	 * Registered in setUp as the binder for AudioService, so every page opened during a test binds
	 * to this same service, and run() delivers start commands to it as well.
	 */
	ServiceController<AudioService> audio;
	ActivityController<Audio424475> controller;
	/**
	 * Every controller built in a test, kept so tearDown can close each one.
	 */
	final List<ActivityController<Audio424475>> opened = new ArrayList<>();
	Audio424475 page;
	/**
	 * Raised for each delivered start command, so every onStartCommand call gets a new id.
	 */
	int startId;

	@Before
	public void setUp() throws Exception {
		// The feed has one item whose enclosure points back at this server; once expanded, that
		// item becomes the fifth row, Radio hour.
		pages.put("/feed.xml", "<rss><channel><title>Beeps</title><item><title>Radio hour</title>"
				+ "<enclosure url=\"" + BASE + "/hour.wav\"/></item></channel></rss>");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47475), 0);
		server.createContext("/", ex -> {
			String body = pages.get(ex.getRequestURI().getPath());
			if ("/7.html".equals(ex.getRequestURI().getPath()))
				statusAsked.incrementAndGet();
			byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
			// A length of -1 tells HttpServer that no body follows, which is used for 404s and
			// empty bodies; the following write of zero bytes then adds nothing.
			ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		// Every data source the shadow player sees reports 60000 ms with no preparation delay, so
		// any track shows a total of 1:00.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		audio = Robolectric.buildService(AudioService.class).create();
		// Robolectric does not run a service on bindService; mapping the component to this binder
		// makes the page's bind reach the service created above.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audio.get().onBind(null));
	}

	/** LocalBroadcastManager outlives a test, and so would the receivers of pages left open. */
	@After
	public void tearDown() {
		for (ActivityController<Audio424475> c : opened)
			c.close();
		server.stop(0);
	}

	void open() {
		open(new Intent(app, Audio424475.class));
	}

	/**
	 * setup() takes the activity through create, start and resume; run() then delivers whatever
	 * service intents the page started, such as the playlist load.
	 */
	void open(Intent intent) {
		controller = Robolectric.buildActivity(Audio424475.class, intent).setup();
		opened.add(controller);
		page = controller.get();
		run();
	}

	/** Hands each service intent the app started to its service, as Android would, until none is left. */
	void run() {
		Intent i;
		// idle() always returns true; it sits in the condition so the looper is drained before
		// every poll, and work posted by one service that starts another is picked up on the next
		// pass.
		while (idle() && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String c = i.getComponent().getClassName();
			// Dispatch is by component class, and anything that is neither AudioService nor
			// SetRingtoneService goes to the playlist manager; those services are built fresh and
			// their onHandleIntent runs directly on this thread.
			if (c.equals(AudioService.class.getName()))
				audio.withIntent(i).startCommand(0, ++startId);
			else if (c.equals(SetRingtoneService.class.getName()))
				Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
			else
				Robolectric.buildService(Audio424475_PlaylistManager.class, i).create().get().onHandleIntent(i);
		}
	}

	static boolean idle() {
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	static void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	RecyclerView list(int height) {
		RecyclerView list = page.findViewById(R.id.recycler);
		// Robolectric gives the list no size, so it is measured and laid out by hand at 480 by
		// height pixels; a smaller height binds fewer rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, height);
		return list;
	}

	String rows() {
		return rows(800);
	}

	String rows(int height) {
		RecyclerView list = list(height);
		StringBuilder s = new StringBuilder();
		// Only children that fit the laid-out height are joined, so rows(60) lists just the rows
		// around the scroll position.
		for (int i = 0; i < list.getChildCount(); i++)
			s.append(i > 0 ? "|" : "").append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
		return s.toString();
	}

	String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	void click(int id) {
		page.findViewById(id).performClick();
		run();
	}

	void menu(int id) {
		shadowOf(page).clickMenuItem(id);
		run();
	}

	/** Long-presses the row's context menu open and picks its entry with that title. */
	void choose(int row, int title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		list(800).getChildAt(row).createContextMenu(menu);
		MenuItem item = null;
		// If no entry carries that title, item stays null and null is passed to
		// onContextItemSelected.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(page.getString(title)))
				item = menu.getItem(i);
		page.onContextItemSelected(item);
		run();
	}

	/** Waits for the Track info lookup; returns the dialog's title and its stream rows. */
	String trackInfo() throws Exception {
		// The lookup runs off the main thread; waiting up to 10 s on trackInfoTask (which throws
		// on timeout) and then idling lets its result reach the dialog.
		if (page.trackInfoTask != null)
			page.trackInfoTask.get(10, TimeUnit.SECONDS);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView status = dialog.findViewById(R.id.shoutcast_text);
		// The status text is appended after a slash only when its view is shown, so a track that
		// is not a stream, or a failed status, gives just the title.
		return ((TextView) dialog.findViewById(R.id.title_text)).getText() + (status.isShown() ? "/" + status.getText() : "");
	}

	/** Closes the Track info dialog with OK. Robolectric prepares a managed dialog only when it
	 * creates it, Android on every showDialog: the test removes it so the next one is prepared. */
	void closeTrackInfo() {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		page.removeDialog(Audio424475.DIALOG_TRACK_INFO);
	}

	int timeVisibility(int afterMs) {
		// The clock is advanced first, so calls in a row sample the blinking time at 500 ms steps.
		idleFor(afterMs);
		return page.findViewById(R.id.time_current).getVisibility();
	}

	@Test
	public void opensFromTheHomeScreenWithItsTitleAndTracks() {
		Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView homeList = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		int at = 0;
		// Scans the home adapter for the Beeps entry; if it is absent, getItem runs past the end
		// and throws.
		while (!"Beeps".equals(homeList.getAdapter().getItem(at)))
			at++;
		shadowOf(homeList).performItemClick(at);
		open(shadowOf(home).getNextStartedActivity());
		assertEquals("Beeps", page.getTitle().toString());
		// Four rows come from the playlist and Radio hour from the feed served in setUp.
		assertEquals("Low beep|High beep|Remote beep|Beep radio|Radio hour", rows());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void aTappedTrackPlaysWithWorkingControlsSeekAndTheTimeBlinkingWhilePaused() {
		open();
		list(800).getChildAt(0).performClick();
		run();
		AudioService service = audio.get();
		assertTrue(service.isPlaying());
		// The 1:00 total is the 60000 ms that the media info provider gives every source.
		assertEquals("Low beep 1:00", text(R.id.track_title) + " " + text(R.id.time_total));
		idleFor(1000);
		assertEquals("0:01", text(R.id.time_current));
		assertEquals(View.VISIBLE, timeVisibility(500));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
		// While paused, the time toggles every 500 ms: hidden, then shown, then hidden.
		assertEquals(View.INVISIBLE, timeVisibility(500));
		assertEquals(View.VISIBLE, timeVisibility(500));
		assertEquals(View.INVISIBLE, timeVisibility(500));
		click(R.id.play);
		assertTrue(service.isPlaying());
		// Resuming shows the time at once, with no advance of the clock.
		assertEquals(View.VISIBLE, timeVisibility(0));
		assertEquals(View.VISIBLE, timeVisibility(500));

		click(R.id.next);
		assertEquals("High beep", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Low beep", text(R.id.track_title));
		idle();
		SeekBar bar = page.findViewById(R.id.seekbar);
		// Called as a user drag would call it, with fromUser true; 1500 ms then shows as 0:01.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		idle();
		assertEquals(1500, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
		click(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void optionsMenuGoesToTheCurrentTrackSharesStopsAndKeepsShuffleAndRepeatAcrossARestart() {
		open();
		list(800).getChildAt(0).performClick();
		run();
		click(R.id.next);
		click(R.id.next);
		click(R.id.next);
		// laid out at once, before the window's own layout fits every row in
		shadowOf(page).clickMenuItem(R.id.goto_current_track);
		// With a 60-pixel list only the rows near the scroll position are bound, so ending on Beep
		// radio, the fourth track, shows that the goto scrolled there.
		assertTrue(rows(60).endsWith("|Beep radio"));
		menu(R.id.share);
		assertEquals("Listening to Beep radio " + BASE + "/radio", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.stop);
		assertTrue(audio.get().isStopped());

		// Shuffle and repeat are set while stopped and the page is then destroyed and reopened;
		// the service's modes after the next tap show they were kept, and two repeat clicks reach
		// all tracks, as the toast confirms.
		menu(R.id.shuffle_mode_on);
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		open();
		list(800).getChildAt(1).performClick();
		run();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
	}

	@Test
	public void theFeedEntryIsExpandedUnderTheSpinnerSavedAndLoadedOnTheNextStart() {
		// Built without open() so the playlist manager's first intent can be handled by hand and
		// the spinner checked between that step and the rest.
		controller = Robolectric.buildActivity(Audio424475.class, new Intent(app, Audio424475.class)).setup();
		opened.add(controller);
		page = controller.get();
		idle();
		MenuItem refresh = shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
		Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(Audio424475_PlaylistManager.class, load).create().get().onHandleIntent(load);
		idle();
		// After the load step alone the refresh item's action view is expanded; run() carries the
		// remaining intents, after which it collapses.
		assertTrue("spinning while expanding", refresh.isActionViewExpanded());
		run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals("Low beep|High beep|Remote beep|Beep radio|Radio hour", rows());
		assertEquals(PlaylistStatus.SAVED, Audio424475_PlaylistManager.readStatus(page));

		controller.pause().stop().destroy();
		// With pages cleared every fetch is a 404, so the rows after reopening come from the saved
		// playlist.
		pages.clear();
		open();
		assertEquals("Low beep|High beep|Remote beep|Beep radio|Radio hour", rows());
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAStreamsStatusAndAFailedFetchOnlyOnce() throws Exception {
		open();
		// Maps an asset descriptor to a key built from its offset, so the metadata added for the
		// DataSource built here is found when the page opens the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor asset = app.getAssets().openFd("Audio424475/playlist_743157_706374_424475/low_tone.wav");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Bell");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
		choose(0, R.string.audio_context_menu_track_info);
		assertEquals("Low beep", trackInfo());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Bell 2024", ((TextView) dialog.findViewById(R.id.artist_text)).getText() + " " + ((TextView) dialog.findViewById(R.id.year_text)).getText());
		assertFalse(dialog.findViewById(R.id.album_text).isShown());
		closeTrackInfo();

		// Row 3, Beep radio, reads its status from /7.html; this list yields 3 listeners, 2
		// unique, a peak of 5, a maximum of 50, 64 kbit/s and the title Bells.
		pages.put("/7.html", "<html><body>3,1,5,50,2,64,Bells</body></html>");
		choose(3, R.string.audio_context_menu_track_info);
		assertEquals("Beep radio\n\nBells/The stream is online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 50\nBitrate: 64 kbit/s", trackInfo());
		closeTrackInfo();

		// A body that is not a status page leaves only the title, and asking again sends no
		// request, so the counter ends at 2: one for the good page and one for the bad.
		pages.put("/7.html", "<html><body>Not a status page</body></html>");
		choose(3, R.string.audio_context_menu_track_info);
		assertEquals("Beep radio", trackInfo());
		closeTrackInfo();
		choose(3, R.string.audio_context_menu_track_info);
		assertEquals("Beep radio", trackInfo());
		assertEquals("a stream whose status page failed is not asked again", 2, statusAsked.get());
	}

	@Test
	public void ringtoneNotificationAndAlarmAreSetThroughThePermissionStepsAndAStreamIsRefused() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		choose(0, R.string.audio_context_menu_ringtone);
		// The first attempt only asks for external storage write; granting it and reporting the
		// result lets the ringtone service run.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		// With the permission held, the notification and alarm sounds are set within the same
		// choose call.
		choose(1, R.string.audio_context_menu_notification_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		choose(1, R.string.audio_context_menu_alarm_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		// Row 3 is a stream, so it is refused with a toast instead of being set.
		choose(3, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackIsSharedWithItsAddress() {
		open();
		choose(2, R.string.audio_context_menu_share);
		Intent send = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Remote beep " + BASE + "/beep.wav", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void playbackGoesOnAfterLeavingTheNotificationAndAutoPlayTrackReopenAndARotationKeepsTheState() throws Exception {
		open();
		list(800).getChildAt(1).performClick();
		run();
		// Destroying the page leaves the service playing, and it is still playing 500 ms later.
		controller.pause().stop().destroy();
		idleFor(500);
		assertTrue(audio.get().isPlaying());

		// The content intent of the service's last foreground notification is the intent that
		// reopens the page.
		Intent reopen = shadowOf(shadowOf(audio.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
		open(reopen);
		assertEquals("High beep", text(R.id.track_title));
		click(R.id.pause);
		choose(0, R.string.audio_context_menu_track_info);
		assertEquals("Low beep", trackInfo());
		// recreate acts as a rotation; the track title and the Track info dialog are checked again
		// on the new page.
		controller.recreate();
		page = controller.get();
		run();
		assertEquals("High beep", text(R.id.track_title));
		assertEquals("Low beep", trackInfo());
		assertEquals("a paused track blinks after the rotation", View.INVISIBLE, timeVisibility(500));

		click(R.id.stop);
		controller.pause().stop().destroy();
		// AutoPlayTrack 2 starts the third row, Remote beep, as soon as the page opens.
		open(new Intent(app, Audio424475.class).putExtra("AutoPlayTrack", 2));
		assertTrue(audio.get().isPlaying());
		assertEquals("Remote beep", text(R.id.track_title));
	}
}
