/*
 * Drives the playlist page Audio424749 under Robolectric against a local HTTP server. The server
 * answers /7.html with the current status line and /feed.xml with an RSS feed of `episodes` items,
 * and the page's resources are redirected to it through Manager. setUp must run first: it starts
 * the server, makes every media source report 3000 ms, and binds one shared AudioService instance.
 * After that a test opens pages with open(), and step()/run() hand each service the page starts to
 * its handler until none is queued. Rows only exist after list() is measured and laid out at
 * 480x800.
 */
package com.mivorio.dev706374.app743157;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio424749Test {
	/**
	 * Static so that Manager, which Robolectric creates without any link to the test, can read it;
	 * setUp fills it in before any page or manager is built.
	 */
	static String base;

	/** The page's manager, reading the page's arrays with 127.0.0.1:47749 moved to the test's server. */
	public static class Manager extends Audio424749_PlaylistManager {
		/**
		 * Every resource lookup goes through movedTo with the current base, so the page's arrays
		 * point at this run's port.
		 */
		@Override
		public Resources getResources() {
			return Audio266790Test.movedTo(getBaseContext().getResources(), "http://127.0.0.1:47749", base);
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	/**
	 * Volatile because the server's handler threads read it while the test thread changes it. It
	 * is the body of /7.html, and its last field, "Evening song", shows up in the live stream's
	 * track info.
	 */
	volatile String status = "3,1,7,50,2,128,Evening song";
	/**
	 * Volatile for the same reason as status. The page lists 4 tracks of its own before the feed,
	 * so 30 episodes give 34 rows: row 4 is Episode 1 and row 33 is Episode 30.
	 */
	volatile int episodes = 30;
	/**
	 * Raised before each onStartCommand, so every intent handed to the shared service gets a new
	 * start id.
	 */
	int startId;
	AudioService service;
	ActivityController<Audio424749> controller;
	/**
	 * Holds every controller built, including those replaced by a reopen, so tearDown can close
	 * all of them.
	 */
	final List<ActivityController<Audio424749>> opened = new ArrayList<>();
	Audio424749 page;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Every path answers 200. Any path other than the two known ones gets an empty body.
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath(), body = "";
			if (path.equals("/7.html")) {
				body = "<html><body>" + status + "</body></html>";
			} else if (path.equals("/feed.xml")) {
				StringBuilder feed = new StringBuilder("<rss><channel><title>Show</title>");
				for (int i = 1; i <= episodes; i++)
					feed.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"").append(base).append("/ep").append(i).append(".wav\"/></item>");
				body = feed.append("</channel></rss>").toString();
			}
			// The content length sent is the UTF-8 byte count, which can differ from the character
			// count.
			byte[] bytes = body.getBytes("UTF-8");
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		// Every source reports a 3000 ms duration, so the total time reads "0:03".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Binding to AudioService returns this instance's binder, so the page and the test's
		// assertions see the same service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
	}

	/** LocalBroadcastManager outlives a test, and so would the receivers of pages left open. */
	@After
	public void tearDown() {
		for (ActivityController<Audio424749> c : opened)
			c.close();
		// Stop delay 0 closes the server at once.
		server.stop(0);
	}

	/** Hands the services the page started to them as Android would, until none is left. */
	void run() {
		// The loop body is empty because step() does the work. The loop ends once no started
		// service is left in the queue.
		while (step()) {
		}
	}

	/** The next service the page started gets its intent. */
	boolean step() {
		// Idling first runs posted work that may itself start a service. Idling again afterwards
		// lets the handler's results reach the views.
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(app).getNextStartedService();
		if (i != null) {
			String c = i.getComponent().getClassName();
			// The Manager subclass stands in for the real manager so its resources are redirected.
			// Intents for any other component are taken off the queue and dropped.
			if (c.equals(Audio424749_PlaylistManager.class.getName()))
				Robolectric.buildService(Manager.class).create().get().onHandleIntent(i);
			else if (c.equals(AudioService.class.getName()))
				service.onStartCommand(i, 0, ++startId);
			else if (c.equals(SetRingtoneService.class.getName()))
				Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return i != null;
	}

	Audio424749 open(Intent intent) {
		// setup() takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(Audio424749.class, intent).setup();
		opened.add(controller);
		page = controller.get();
		// Services started during creation, such as loading the playlist, finish before the caller
		// asserts anything.
		run();
		return page;
	}

	Audio424749 open() {
		return open(new Intent(app, Audio424749.class));
	}

	void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	RecyclerView list() {
		return page.findViewById(R.id.recycler);
	}

	void layout() {
		// RecyclerView binds rows only during layout, so each lookup measures and lays out at a
		// fixed 480x800.
		list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list().layout(0, 0, 480, 800);
	}

	View row(int position) {
		// Scrolling and then laying out binds the row, so findViewHolderForAdapterPosition finds a
		// holder for it.
		list().scrollToPosition(position);
		layout();
		return list().findViewHolderForAdapterPosition(position).itemView;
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

	/** The row's context menu, as the page builds it, and the entry of that title chosen. */
	void choose(int position, String title) {
		// createContextMenu on the row fills this builder the same way the page would when the
		// user long-presses.
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				page.onContextItemSelected(item);
				run();
				return;
			}
		}
		// Reached only when no entry carries that title.
		fail("no " + title);
	}

	@Test
	public void opensWithItsTitleAndListsItsTracks() {
		open();
		assertEquals("Chimes", page.getTitle().toString());
		// 34 rows: 4 of the page's own tracks plus the feed's 30 episodes.
		assertEquals(34, list().getAdapter().getItemCount());
		assertEquals("Low chime", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Episode 30", ((TextView) row(33).findViewById(R.id.row_title)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void aTappedTrackPlaysWithItsControlsSeekAndBlinkingTimeWhilePaused() {
		open();
		row(0).performClick();
		run();
		assertTrue(service.isPlaying());
		assertEquals("Low chime", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		// After one second of the 3000 ms track, the current time reads "0:01".
		idle(1000);
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
		View time = page.findViewById(R.id.time_current);
		List<Integer> blinks = new ArrayList<>();
		// Four 500 ms steps while paused alternate the current time between hidden and shown.
		for (int i = 0; i < 4; i++) {
			idle(500);
			blinks.add(time.getVisibility());
		}
		assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), blinks);
		// it stops while the page is away, and starts again when the page comes back
		controller.pause().stop();
		idle(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		controller.start().resume();
		run();
		idle(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());

		click(R.id.next);
		assertEquals("High chime", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Low chime", text(R.id.track_title));
		SeekBar seekBar = page.findViewById(R.id.seekbar);
		// fromUser true makes this a user seek to 2000 ms, which then reads "0:02".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		run();
		assertTrue(service.getCurrentPosition() >= 2000);
		assertEquals("0:02", text(R.id.time_current));
		click(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
	}

	/**
	 * SeekBar extends ProgressBar and the player's seek bar is always on screen, so it is
	 * excluded. Only a shown ProgressBar counts, searched recursively down the view tree.
	 */
	static boolean spinning(View v) {
		if (v instanceof ProgressBar && !(v instanceof SeekBar) && v.isShown())
			return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (spinning(((ViewGroup) v).getChildAt(i)))
				return true;
		return false;
	}

	String shared() {
		// Reads the text of the next activity the page started; each call takes one intent off the
		// queue.
		return shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void optionsMenuShufflesRepeatsGoesToTheCurrentTrackStopsAndShares() {
		open();
		row(33).performClick();
		run();
		list().scrollToPosition(0);
		layout();
		menu(R.id.goto_current_track);
		layout();
		// After jumping to the current track, row 33, the last row in the list, is within view.
		assertEquals(33, ((LinearLayoutManager) list().getLayoutManager()).findLastVisibleItemPosition());
		menu(R.id.share);
		assertEquals("Listening to Episode 30 " + base + "/ep30.wav", shared());
		menu(R.id.stop);
		assertTrue(service.isStopped());

		ImageView shuffle = page.findViewById(R.id.indicator_shuffle);
		ColorFilter off = shuffle.getColorFilter();
		row(0).performClick();
		menu(R.id.shuffle_mode_on);
		ColorFilter on = shuffle.getColorFilter();
		assertNotEquals(off, on);
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			click(R.id.next);
			order.add(service.getPlaylist().getCurrentIndex());
		}
		// Three nexts in shuffle mode should not follow plain order from index 0.
		assertNotEquals("shuffled", Arrays.asList(1, 2, 3), order);
		menu(R.id.shuffle_mode_off);
		assertEquals(off, shuffle.getColorFilter());
		int current = service.getPlaylist().getCurrentIndex();
		click(R.id.next);
		// Without shuffle, next moves one index forward and wraps at 34 back to 0.
		assertEquals((current + 1) % 34, service.getPlaylist().getCurrentIndex());
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		// A new page after destroy reads the shuffle and repeat modes back from the service.
		controller.pause().stop().destroy();
		open();
		assertEquals(on, ((ImageView) page.findViewById(R.id.indicator_shuffle)).getColorFilter());
		ImageView repeat = page.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theExpandablePlaylistLoadsExpandsAndSavesWithTheSpinner() {
		// Built without open() so the state before and during the first service step can be
		// checked.
		controller = Robolectric.buildActivity(Audio424749.class).setup();
		opened.add(controller);
		page = controller.get();
		assertFalse(spinning(page.getWindow().getDecorView()));
		// Handling just the first started service leaves the page still expanding, so the spinner
		// is seen mid-load.
		step();
		assertTrue("expanding", spinning(page.getWindow().getDecorView()));
		run();
		assertFalse(spinning(page.getWindow().getDecorView()));
		assertEquals(PlaylistStatus.SAVED, Audio424749_PlaylistManager.readStatus(page));
		assertTrue(app.getFileStreamPath(Audio424749.PLAYLIST_FILENAME).exists());

		// The refreshed feed has 31 episodes, which should give 35 rows.
		episodes = 31;
		shadowOf(page).clickMenuItem(R.id.refresh);
		// idle(0) runs posted work without handling any started service, so the spinner is still
		// visible.
		idle(0);
		assertTrue("refreshing", spinning(page.getWindow().getDecorView()));
		run();
		assertFalse(spinning(page.getWindow().getDecorView()));
		assertEquals(35, list().getAdapter().getItemCount());

		// the next start shows the saved playlist, not the feed's
		episodes = 2;
		controller.pause().stop().destroy();
		open();
		assertEquals(35, list().getAdapter().getItemCount());
	}

	/**
	 * The track info dialog, once the page shows it. Robolectric prepares a managed dialog only when
	 * it creates it; Android prepares it on every show, as done here.
	 */
	Dialog trackInfo() throws InterruptedException {
		// Polls up to 500 times with 10 ms sleeps, about five seconds, because the dialog appears
		// only after background work ends.
		for (int i = 0; i < 500; i++) {
			idle(0);
			Dialog d = shadowOf(page).getDialogById(2);
			if (d != null && d.isShowing()) {
				page.onPrepareDialog(2, d);
				return d;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no track info");
	}

	/** A row's text, or null when the dialog hides the row. */
	static String field(Dialog d, int id) {
		TextView v = d.findViewById(id);
		// A hidden row yields null rather than its stale text.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	static void ok(Dialog d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void trackInfoShowsAStreamsStatusThenAnAssetsTagsWithoutItAndFallsBackWhenTheFetchFails() throws Exception {
		// With this transform, the data source built for the asset and the one the page's
		// retriever builds compare equal, so the artist added here is found.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor asset = app.getAssets().openFd("Audio424749/playlist_743157_706374_424749/chime_low.wav");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell foundry");
		open();
		// Row 3 is the live stream whose status comes from /7.html.
		choose(3, "Track info");
		Dialog d = trackInfo();
		assertEquals("Live stream\n\nEvening song", field(d, R.id.title_text));
		assertTrue(field(d, R.id.shoutcast_text).startsWith("The stream is online"));
		ok(d);
		choose(0, "Track info");
		d = trackInfo();
		assertEquals("Low chime", field(d, R.id.title_text));
		assertEquals("Bell foundry", field(d, R.id.artist_text));
		assertNull("the stream's status is cleared", field(d, R.id.shoutcast_text));
		ok(d);

		// a page that is no status line: the title alone, and that stream is not asked again
		status = "busy";
		choose(3, "Track info");
		d = trackInfo();
		assertEquals("Live stream", field(d, R.id.title_text));
		assertNull(field(d, R.id.shoutcast_text));
		ok(d);
		// Restoring the status line does not bring it back, because that stream is not asked
		// again.
		status = "3,1,7,50,2,128,Evening song";
		choose(3, "Track info");
		assertNull(field(trackInfo(), R.id.shoutcast_text));
	}

	@Test
	public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsToTheService() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAppOpsManager ops = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
		// Write-settings access is denied, so the page must send the user to the system settings
		// screen first.
		ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open();
		choose(0, "Set as notification sound");
		// The page shows a confirmation dialog before it opens the settings screen.
		ok(ShadowDialog.getLatestDialog());
		ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Access is granted before the result is delivered, so the page moves on to asking for
		// storage permission.
		shadowOf(page).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(request.requestedPermissions);
		page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

		// With both permissions already held, the ringtone is set without further steps.
		choose(1, "Set as ringtone");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		choose(3, "Set as alarm sound");
		// Row 3 is a live stream; it is refused with a toast, and no alarm sound is set.
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void sharesATrack() {
		open();
		choose(4, "Share");
		// Row 4 is Episode 1; a feed episode's share text adds the feed title in parentheses.
		assertEquals("Listening to Episode 1 (Show) " + base + "/ep1.wav", shared());
	}

	@Test
	public void playbackGoesOnAfterLeavingTheNotificationAndAutoPlayReopenAndARotationKeepsTheState() throws Exception {
		open();
		row(1).performClick();
		run();
		controller.pause().stop().destroy();
		// Playback carries on for a second after the page is destroyed.
		idle(1000);
		assertTrue(service.isPlaying());
		// Reopens the page with the intent saved in the service's foreground notification.
		open(shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent());
		assertEquals("High chime", text(R.id.track_title));
		assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
		menu(R.id.stop);
		controller.pause().stop().destroy();

		// The extra asks the page to play the track at index 0 as soon as it opens.
		open(new Intent(app, Audio424749.class).putExtra("AutoPlayTrack", 0));
		assertTrue(service.isPlaying());
		assertEquals("Low chime", text(R.id.track_title));
		choose(0, "Track info");
		trackInfo();
		// A rotation keeps both the current track and the shown track info dialog.
		controller.recreate();
		page = controller.get();
		run();
		assertEquals("Low chime", text(R.id.track_title));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("Low chime", field(d, R.id.title_text));
		// the launching intent's track is played once, not again at a rotation
		menu(R.id.stop);
		controller.recreate();
		page = controller.get();
		run();
		assertTrue(service.isStopped());
	}
}
