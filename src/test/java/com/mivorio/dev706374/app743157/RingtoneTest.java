/*
 * Runs SetRingtoneService on one intent at a time and checks the system default it leaves for
 * ringtone, notification and alarm. The test records every RINGTONE_SET or ERROR broadcast by its
 * last name segment. It keeps the asset tone's bytes as the expected file content, and it can
 * serve those same bytes from a local HTTP server with a chosen status. A successful set must
 * leave a MediaStore row pointing at a byte copy in the type's public folder. A failed one must
 * broadcast ERROR and leave no row and no default.
 */
package com.mivorio.dev706374.app743157;

import static android.media.RingtoneManager.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Holds action suffixes in arrival order; it fills only once the main looper runs.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private HttpServer server;
	private byte[] tone;

	@Before
	public void setUp() throws Exception {
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		// The category lets the filter accept broadcasts that carry the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// The greedy pattern removes everything through the last dot, so a full action
				// name becomes RINGTONE_SET or ERROR.
				broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
			}
		}, filter);
		try (InputStream in = context.getAssets().open("Audio266788/playlist_743157_706374_266788/tone_a.wav")) {
			// These bytes are both the expected content of the copied file and the body the local
			// server sends.
			tone = new byte[in.available()];
			in.read(tone);
		}
	}

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	private void set(AudioItem item, String folder, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra(SetRingtoneService.AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.AUDIO_FOLDER, folder)
				.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
		// onHandleIntent is called directly, so the work finishes on this thread before set
		// returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager delivers through the main looper, so the looper must be idled
		// before broadcasts is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The default of the type is a MediaStore row with only the type's flag, a copy of the tone in the type's folder. */
	private void assertSet(String directory, String flag, int type) throws Exception {
		Uri uri = getActualDefaultRingtoneUri(context, type);
		try (Cursor row = context.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
			assertEquals(new File(Environment.getExternalStorageDirectory(), directory), file.getParentFile());
			assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
			// Only the flag for the requested type may be 1; the other two must be 0.
			for (String f : new String[]{IS_RINGTONE, IS_NOTIFICATION, IS_ALARM})
				assertEquals(f, f.equals(flag) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(f)));
		}
	}

	private AudioItem item(AudioItem.Type type, String uri) {
		return new AudioItem(type, uri, "Tone", "", null, null, null);
	}

	@Test
	public void assetTrackSetAsRingtoneAndAsAlarm() throws Exception {
		set(item(AudioItem.Type.ASSET, "tone_a.wav"), "Audio266788/playlist_743157_706374_266788", TYPE_RINGTONE);
		assertSet(Environment.DIRECTORY_RINGTONES, IS_RINGTONE, TYPE_RINGTONE);
		set(item(AudioItem.Type.ASSET, "tone_a.wav"), "Audio266788/playlist_743157_706374_266788", TYPE_ALARM);
		assertSet(Environment.DIRECTORY_ALARMS, IS_ALARM, TYPE_ALARM);
		// Each successful set sends exactly one RINGTONE_SET.
		assertEquals("[RINGTONE_SET, RINGTONE_SET]", broadcasts.toString());
	}

	private String serve(int status) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context answers every path, including /audio/chime.wav, and even a 404 reply
		// still carries the tone bytes as its body.
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/x-wav");
			exchange.sendResponseHeaders(status, tone.length);
			exchange.getResponseBody().write(tone);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/chime.wav";
	}

	@Test
	public void remoteFileSetAsNotificationSound() throws Exception {
		set(item(AudioItem.Type.REMOTE_FILE, serve(200)), null, TYPE_NOTIFICATION);
		// A remote file is accepted with a null folder.
		assertSet(Environment.DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION, TYPE_NOTIFICATION);
		assertEquals("[RINGTONE_SET]", broadcasts.toString());
	}

	@Test
	public void audioThatCannotBeHadSetsNothing() throws Exception {
		set(item(AudioItem.Type.ASSET, "missing.wav"), "Audio266788/playlist_743157_706374_266788", TYPE_RINGTONE);
		set(item(AudioItem.Type.REMOTE_FILE, serve(404)), "", TYPE_ALARM);
		// A missing asset and a 404 reply (with a tone body and an empty folder) each end in ERROR
		// rather than a set.
		assertEquals("[ERROR, ERROR]", broadcasts.toString());
		try (Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			// No MediaStore row remains from either failure.
			assertEquals(0, rows.getCount());
		}
		assertNull(getActualDefaultRingtoneUri(context, TYPE_RINGTONE));
		assertNull(getActualDefaultRingtoneUri(context, TYPE_ALARM));
	}
}
