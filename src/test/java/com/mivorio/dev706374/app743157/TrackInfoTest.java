/*
 * Exercises the three metadata tasks against controlled inputs. RemoteMetadataTask reads a status
 * page from a local HTTP server and reports through the listener, whose two callbacks record into
 * fields. AssetMetadataTask and FileMetadataTask read tags primed into Robolectric's media
 * retriever shadow and return them through TrackInfoCallback. Each task runs to completion, and
 * the main looper is idled before any result is checked. parserRules checks which lines the static
 * parser accepts.
 */
package com.mivorio.dev706374.app743157;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	private ShoutcastInfo info;
	private String error;
	private TrackInfo tags;

	private final RemoteMetadataTask.DownloadListener listener = new RemoteMetadataTask.DownloadListener() {
		@Override
		public void onInfo(ShoutcastInfo result) {
			info = result;
		}

		@Override
		public void onError(String url, int code) {
			// Stored as code, space, URL so a test can compare both in one string.
			error = code + " " + url;
		}
	};

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	/** Serves /7.html with the given status and body; returns a stream uri on that server. */
	private String serve(final int status, final String page) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is served, while the stream URI points at /live, so a parsed result proves
		// the task asks for /7.html on the stream's host.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
	}

	private void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// Waits up to ten seconds for the background work, then idles the main looper so the
		// result callback has run.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void liveStreamStatusPageGivesShoutcastInfo() throws Exception {
		// The fields come in order: current listeners 12, stream status 1, peak 30, max 100,
		// unique 9, bitrate 128, then the title, which keeps its own comma.
		String uri = serve(200, "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>");
		finish(new RemoteMetadataTask(listener).execute(uri));
		assertNull(error);
		assertEquals("Band - Song, live", info.getSongTitle());
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.streamStatus);
		assertEquals(30, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
	}

	@Test
	public void otherAnswersAndNoServerEndInError() throws Exception {
		String uri = serve(200, "<html><body>It works!</body></html>");
		finish(new RemoteMetadataTask(listener).execute(uri));
		// A 200 page without the status line reports code -1 and hands over the shared empty
		// ShoutcastInfo.
		assertEquals("-1 " + uri, error);
		assertSame(ShoutcastInfo.empty(), info);
		server.stop(0);

		// info is cleared so the last check proves the failed connection sets it again.
		info = null;
		uri = serve(404, "Not found");
		finish(new RemoteMetadataTask(listener).execute(uri));
		assertEquals("404 " + uri, error);
		server.stop(0);

		// With the server stopped the connection fails, giving -3.
		finish(new RemoteMetadataTask(listener).execute(uri));
		assertEquals("-3 " + uri, error);
		assertSame(ShoutcastInfo.empty(), info);
	}

	@Test
	public void assetAndFileGiveTheirTags() throws Exception {
		TrackInfoCallback callback = result -> tags = result;
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio266788/playlist_743157_706374_266788/tone_a.wav");
		// The shadow keys metadata by data source, so the source is built from the same
		// descriptor, offset and length the task receives.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Sine");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tests");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
		finish(new AssetMetadataTask(callback).execute(asset));
		assertEquals("Tone Sine Tests 2024", tags.title + " " + tags.artist + " " + tags.album + " " + tags.year);

		ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/a.mp3", METADATA_KEY_ARTIST, "Someone");
		finish(new FileMetadataTask(callback).execute("/sdcard/Music/a.mp3"));
		// Only the artist was primed, and missing tags come back as empty strings, not null.
		assertEquals("|Someone||", tags.title + "|" + tags.artist + "|" + tags.album + "|" + tags.year);
	}

	@Test
	public void parserRules() {
		assertNotNull(RemoteMetadataTask.parse("1,1,2,3,4,5,"));
		// Six fields with no trailing comma fail, so the title field must be present, even if
		// empty as in the line above.
		assertNull("short line", RemoteMetadataTask.parse("<body>1,1,2,3,4,5</body>"));
		assertNull("not a number", RemoteMetadataTask.parse("1,on,2,3,4,5,Song"));
		assertNull("empty page", RemoteMetadataTask.parse("<html></html>"));
	}
}
