/*
 * Drives the Audio424748 playlist page end to end under Robolectric. A local HTTP server answers
 * from the pages map and logs every requested path in hits, and one AudioService per test is bound
 * for every page. run() drains the main looper and delivers each started service intent to its
 * service. It skips the intents that are only bindings and returns the short names of the actions
 * it delivered, which lets a test assert exactly which steps ran. Row and context-menu helpers
 * re-lay out the list on each call. trackInfo and shownTrackInfo wait for the background lookup
 * and then flatten the dialog's six fields into one string.
 */
package com.mivorio.dev706374.app743157;

import static android.media.MediaMetadataRetriever.*;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class Audio424748Test {
	/**
	 * Must match the address the server binds in setUp; expected share and lastBad7Html values are
	 * built from it.
	 */
	static final String BASE = "http://127.0.0.1:44748";
	/**
	 * The default /7.html page; the expected track info reads it as 7 listeners, 5 unique, a peak
	 * of 20, a maximum of 50, 96 kbit/s and the stream title Beeps.
	 */
	static final String STATUS = "<html><body>7,1,20,50,5,96,Beeps</body></html>";

	final Context app = RuntimeEnvironment.getApplication();
	/** What the server on the arrays' address answers, by path; other paths are 404. */
	final Map<String, String> pages = new ConcurrentHashMap<>();
	/**
	 * Every requested path in order, 404s included; tests clear it and then check that reopening
	 * or asking again fetches nothing.
	 */
	final List<String> hits = new CopyOnWriteArrayList<>();
	HttpServer server;
	ServiceController<AudioService> audio;
	ActivityController<Audio424748> controller;
	final List<ActivityController<Audio424748>> opened = new ArrayList<>();
	Audio424748 page;
	int startId;

	@Before
	public void setUp() throws Exception {
		pages.put("/feed.xml", "<rss><channel><title>Signals</title><item><title>Beep episode</title>"
				+ "<enclosure url=\"" + BASE + "/beep.wav\"/></item></channel></rss>");
		pages.put("/7.html", STATUS);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 44748), 0);
		server.createContext("/", ex -> {
			hits.add(ex.getRequestURI().getPath());
			String body = pages.get(ex.getRequestURI().getPath());
			byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
			ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		// Every source lasts 2000 ms, so tracks show 0:02 and a single-repeat track ends within
		// the test's 2500 ms step.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		audio = Robolectric.buildService(AudioService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audio.get().onBind(null));
	}

	/** LocalBroadcastManager outlives a test, and so would the receivers of pages left open. */
	@After
	public void tearDown() {
		for (ActivityController<Audio424748> c : opened)
			c.close();
		server.stop(0);
		// Clears the descriptor transform set by the track info test, so it does not carry into
		// other tests.
		DataSource.reset();
	}

	Audio424748 open(Intent intent) {
		controller = Robolectric.buildActivity(Audio424748.class, intent).setup();
		opened.add(controller);
		page = controller.get();
		run();
		return page;
	}

	Audio424748 open() {
		return open(new Intent(app, Audio424748.class));
	}

	void leave() {
		controller.pause().stop().destroy();
	}

	/** Hands each service intent the app started to its service, as Android would, until none is left; returns their actions. */
	String run() {
		// Collects the delivered actions with everything up to the last dot removed, separated by
		// spaces, e.g. EXPAND.
		StringBuilder actions = new StringBuilder();
		Intent i;
		while (idle() && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String c = i.getComponent().getClassName();
			// the shadow lists bound intents too; a binding starts no command
			if ("com.mivorio.dev706374.app743157.audio.action.START".equals(i.getAction()))
				continue;
			if (c.equals(AudioService.class.getName()))
				audio.withIntent(i).startCommand(0, ++startId);
			else if (c.equals(SetRingtoneService.class.getName()))
				Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
			else
				Robolectric.buildService(Audio424748_PlaylistManager.class, i).create().get().onHandleIntent(i);
			// An intent with no action is reported as SetRingtone.
			actions.append(i.getAction() == null ? "SetRingtone" : i.getAction().replaceAll(".*\\.", "")).append(' ');
		}
		return actions.toString().trim();
	}

	static boolean idle() {
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	static void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	View row(int position) {
		RecyclerView list = page.findViewById(R.id.recycler);
		// Measures and lays out at 480 by 800 on every call, then returns the child at that
		// position, or null past the last bound child.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	String rows() {
		StringBuilder s = new StringBuilder();
		// The loop stops at the first null child, so rows lists only what fits in the 800-pixel
		// layout.
		for (int i = 0; row(i) != null; i++)
			s.append(i > 0 ? "|" : "").append(((TextView) row(i).findViewById(R.id.row_title)).getText());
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

	/** Picks the entry of the row's context menu, built as a long press builds it. */
	void context(int position, String title) {
		page.onContextItemSelected(entry(position, title));
		run();
	}

	MenuItem entry(int position, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title))
				return menu.getItem(i);
		}
		// No entry with that title gives null, which context() then passes on.
		return null;
	}

	/** Asks for a row's track info and waits for its lookup; returns the dialog's title, artist, album, year, stream and description. */
	String trackInfo(int position) throws Exception {
		// Robolectric prepares a managed dialog only when it creates it, Android on every show
		page.removeDialog(2);
		context(position, "Track info");
		return shownTrackInfo();
	}

	/** Waits for the page's lookup; the track info dialog's fields, as trackInfo gives them. */
	String shownTrackInfo() throws Exception {
		// The lookup runs off the main thread; waiting up to 10 s on metadataLoader and then
		// idling lets the dialog fill in.
		if (page.metadataLoader != null)
			page.metadataLoader.get(10, TimeUnit.SECONDS);
		idle();
		StringBuilder s = new StringBuilder();
		for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView v = ShadowDialog.getLatestDialog().findViewById(id);
			// Fields are joined by |, and a field that is not VISIBLE adds an empty string, so an
			// empty album shows as two bars side by side.
			s.append(id == R.id.title_text ? "" : "|").append(v.getVisibility() == View.VISIBLE ? v.getText() : "");
		}
		return s.toString();
	}

	@Test
	public void opensFromTheHomeScreenWithItsTitleAndTracks() {
		Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView homeList = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		int at = 0;
		while (!"Signals".equals(homeList.getAdapter().getItem(at)))
			at++;
		shadowOf(homeList).performItemClick(at);
		open(shadowOf(home).getNextStartedActivity());
		assertEquals("Signals", page.getTitle().toString());
		// Four rows come from the playlist and Beep episode from the served feed.
		assertEquals("Low signal|High signal|Remote signal|Signal radio|Beep episode", rows());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void aTappedTrackPlaysWithWorkingControls() {
		open();
		row(0).performClick();
		run();
		assertEquals("Low signal", text(R.id.track_title));
		// 0:02 is the 2000 ms set by the media info provider.
		assertEquals("0:02", text(R.id.time_total));
		idleFor(1000);
		SeekBar seekBar = page.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.pause);
		View time = page.findViewById(R.id.time_current);
		idleFor(500);
		// While paused, the current time hides and shows again every 500 ms.
		assertEquals(View.INVISIBLE, time.getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.play);
		assertTrue(audio.get().isPlaying());
		// While playing, the play button is GONE, not just hidden.
		assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());

		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		idle();
		assertEquals(1500, audio.get().getCurrentPosition());
		click(R.id.next);
		assertEquals("High signal", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Low signal", text(R.id.track_title));
		click(R.id.stop);
		assertTrue(audio.get().isStopped());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void optionsMenuModesAreKeptAndGotoStopAndShareWork() {
		open();
		row(0).performClick();
		run();
		menu(R.id.share);
		// A local track's share text carries only its title, with no address.
		assertEquals("Listening to Low signal", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		ImageView play = page.findViewById(R.id.play);
		// The shuffle indicator takes the play button's color filter only while its mode is on, so
		// equal filters mark an active mode.
		assertNotEquals(play.getColorFilter(), ((ImageView) page.findViewById(R.id.indicator_shuffle)).getColorFilter());
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals(play.getColorFilter(), ((ImageView) page.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(play.getColorFilter(), ((ImageView) page.findViewById(R.id.indicator_repeat)).getColorFilter());
		// the track ends and plays again
		idleFor(2500);
		run();
		assertTrue(audio.get().isPlaying());
		assertEquals("Low signal", audio.get().getNowPlayingText());
		menu(R.id.stop);
		assertTrue(audio.get().isStopped());

		leave();
		open();
		Menu options = shadowOf(page).getOptionsMenu();
		// Called by hand so the checked items reflect the modes the reopened page read back.
		page.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void expandablePlaylistLoadsExpandsAndSavesWithTheSpinner() {
		// Built without open() so the load intent can be handled by hand and the spinner checked
		// before the expand step runs.
		controller = Robolectric.buildActivity(Audio424748.class, new Intent(app, Audio424748.class)).setup();
		opened.add(controller);
		page = controller.get();
		MenuItem refresh = shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
		Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(Audio424748_PlaylistManager.class, load).create().get().onHandleIntent(load);
		idle();
		assertTrue(refresh.isActionViewExpanded());
		// Only the expand intent follows, and once it is handled the spinner collapses.
		assertEquals("EXPAND", run());
		assertFalse(refresh.isActionViewExpanded());
		assertEquals("Low signal|High signal|Remote signal|Signal radio|Beep episode", rows());

		leave();
		hits.clear();
		open();
		assertEquals("Low signal|High signal|Remote signal|Signal radio|Beep episode", rows());
		// No /feed.xml request on reopening shows that the rows come from the saved playlist.
		assertFalse(hits.contains("/feed.xml"));
	}

	@Test
	public void trackInfoForAnAssetALiveStreamAndAFailedFetch() throws Exception {
		// an asset's descriptor is known by its place in the package
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor low = app.getAssets().openFd("Audio424748/playlist_743157_706374_424748/low_tone.wav");
		DataSource source = DataSource.toDataSource(low.getFileDescriptor(), low.getStartOffset(), low.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Oscillator");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
		open();
		// Title Low signal, artist Oscillator, no album, the year, no stream status, then the
		// description.
		assertEquals("Low signal|Oscillator||2024||A 330 Hz tone", trackInfo(0));
		// For the stream the title gains a blank line and the stream title from STATUS, and the
		// stream field carries the listener lines.
		assertEquals("Signal radio\n\nBeeps||||The stream is online\nListeners: 7 (5 unique)\nPeak listeners: 20\n"
				+ "Maximum listeners: 50\nBitrate: 96 kbit/s|A SHOUTcast stream on a local server", trackInfo(3));

		// A body that is not a status page counts as a failure: the page stores the stream's
		// address in lastBad7Html, and the next request for that stream makes no HTTP call, so
		// hits stays empty.
		pages.put("/7.html", "<html><body>It works!</body></html>");
		assertEquals("Signal radio|||||A SHOUTcast stream on a local server", trackInfo(3));
		assertEquals(BASE + "/live", page.lastBad7Html);
		hits.clear();
		assertEquals("Signal radio|||||A SHOUTcast stream on a local server", trackInfo(3));
		assertTrue(hits.isEmpty());

		// Rotated while an asset's lookup runs: Android shows the loading dialog again, before the
		// playlist is back, and the lookup starts anew
		page.removeDialog(2);
		page.onContextItemSelected(entry(0, "Track info"));
		controller.recreate();
		page = controller.get();
		page.showDialog(3);
		// The reopened page finishes the lookup again and shows the same fields as before the
		// rotation.
		assertEquals("Low signal|Oscillator||2024||A 330 Hz tone", shownTrackInfo());
	}

	@Test
	public void ringtoneNotificationAndAlarmGoThroughThePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = app.getSystemService(AppOpsManager.class);
		// With write-settings errored, confirming the dialog sends the user to the system
		// write-settings screen first.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open();
		context(0, "Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(page).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Allowed before the result comes back, so the page goes on to request storage permission
		// under REQUEST_PERMISSION_RINGTONE.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Audio424748.REQUEST_PERMISSION_RINGTONE, shadowOf(page).getLastRequestedPermission().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		page.onRequestPermissionsResult(Audio424748.REQUEST_PERMISSION_RINGTONE,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		// Granting storage leads to exactly one delivered intent, the ringtone service's.
		assertEquals("SetRingtone", run());
		assertNotNull(getActualDefaultRingtoneUri(app, TYPE_RINGTONE));

		context(1, "Set as notification sound");
		// With both permissions held, these two are set within their own run() calls.
		context(0, "Set as alarm sound");
		assertNotNull(getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
		assertNotNull(getActualDefaultRingtoneUri(app, TYPE_ALARM));

		// Row 3 is the live stream, which is refused with a toast.
		context(3, "Set as alarm sound");
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSharedTrackCarriesItsDetailsAndLink() {
		open();
		context(4, "Share");
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// A feed item's share text adds the feed title in parentheses and its enclosure address.
		assertEquals("Listening to Beep episode (Signals) " + BASE + "/beep.wav", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void playbackOutlivesThePageAndComesBackByNotificationAutoPlayAndRotation() throws Exception {
		open();
		row(0).performClick();
		run();
		leave();
		// Leaving the page does not stop the service.
		assertTrue(audio.get().isPlaying());

		// The content intent of the service's last foreground notification is the intent that
		// reopens the page.
		Intent reopen = shadowOf(shadowOf(audio.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
		open(reopen);
		assertEquals("Low signal", text(R.id.track_title));
		assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
		click(R.id.stop);
		leave();

		// AutoPlayTrack 1 starts the second row as soon as the page opens.
		open(new Intent(app, Audio424748.class).putExtra("AutoPlayTrack", 1));
		assertEquals("High signal", audio.get().getNowPlayingText());
		assertEquals("High signal", text(R.id.track_title));

		// Leaves a track info dialog for row 0 open before the rotation, so the recreated page has
		// one to show again.
		trackInfo(0);
		controller.recreate();
		page = controller.get();
		run();
		assertEquals("High signal", text(R.id.track_title));
		// Android shows the managed dialog again and prepares it; Robolectric keeps no managed dialogs
		page.showDialog(2);
		assertEquals("Low signal", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}
}
