/*
 * Checks how Playlist steps through its tracks and how tracks are built from parallel arrays or
 * resource arrays. Two helpers build a plain asset playlist and record the index each successive
 * next call lands on, so a test compares a whole sequence at once. The tests cover repeat and
 * shuffle rules, type parsing and the AudioItem flags each type gives, parcelling, and rejection
 * of unknown types.
 */
package com.mivorio.dev706374.app743157;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Builds n asset tracks named t0.mp3, t1.mp3 and so on. The file array is passed twice and the
	 * third array holds only nulls.
	 */
	static Playlist tracks(int n) {
		String[] files = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "t" + i + ".mp3";
			types[i] = "asset";
		}
		return new Playlist.PlaylistExpander("id", "name").expand(files, files, new String[n], types).build();
	}

	static List<Integer> walk(Playlist p, Playlist.AdvanceType type, int steps) {
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < steps; i++) {
			// A refused step is recorded as -2, which no index can equal, so the list shows
			// exactly where the walk stopped.
			seen.add(p.next(type) ? p.getCurrentIndex() : -2);
		}
		return seen;
	}

	@Test
	public void repeatModesDecideWhatFollowsTheLastTrack() {
		Playlist p = tracks(3);
		// The first next lands on 0, so a new playlist starts before its first track. With no
		// repeat, automatic advance past index 2 returns false and keeps returning false.
		assertEquals(Arrays.asList(0, 1, 2, -2, -2), walk(p, Playlist.AdvanceType.AUTOMATIC, 5));
		// A manual next after the end still works and starts again from 0.
		assertEquals(Arrays.asList(0, 1), walk(p, Playlist.AdvanceType.MANUAL, 2));
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps automatic advance on the current track (1), while the manual step below
		// still moves on to 2.
		assertEquals(Arrays.asList(1, 1), walk(p, Playlist.AdvanceType.AUTOMATIC, 2));
		assertEquals(Arrays.asList(2), walk(p, Playlist.AdvanceType.MANUAL, 1));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps from 2 to 0. Two previous calls from 1 then wrap backwards through 0 to
		// 2.
		assertEquals(Arrays.asList(0, 1), walk(p, Playlist.AdvanceType.AUTOMATIC, 2));
		p.previous();
		p.previous();
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
		Playlist p = tracks(6), other = tracks(6);
		p.setCurrentIndex(3);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		List<Integer> order = walk(p, Playlist.AdvanceType.AUTOMATIC, 6);
		// Shuffle puts the current track (3) first in its order, so six ALL_TRACKS steps visit the
		// other five and wrap back to 3 on the sixth.
		assertEquals(3, (int) order.get(5));
		assertEquals(6, new HashSet<>(order).size());
		// Shuffling changes only the play order, so getItem still finds t3.mp3 at index 3. matches
		// compares contents, while sameOrder also compares order and is true again once SEQUENTIAL
		// is restored without reshuffling.
		assertEquals("t3.mp3", p.getItem(3).uri);
		assertTrue(p.matches(other));
		assertFalse(p.sameOrder(other));
		p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		assertTrue(p.sameOrder(other));
	}

	@Test
	public void typesArrayMarksHowEachTrackIsPlayed() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String[] files = {"http://h/live", "https://h/a.mp3", "a.mp3", "/sdcard/b.mp3", "http://h/feed"};
		// Type names are accepted whatever their case and surrounding spaces.
		String[] types = {"stream", "Remote", " ASSET ", "file", "podcast"};
		Context pages = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Resources getResources() {
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public String[] getStringArray(int id) {
						// In these fake resources, id 1 gives the files, 2 the types, 3 the types
						// cut to four entries, and any other id five nulls.
						return id == 1 ? files : id == 2 ? types : id == 3 ? Arrays.copyOf(types, 4) : new String[5];
					}
				};
			}
		};
		Playlist p = new Playlist.PlaylistExpander(pages).loadTracks(pages, 1, 1, 4, 2).build();
		List<String> seen = new ArrayList<>();
		for (int i = 0; i < p.size(); i++) {
			AudioItem item = p.getItem(i);
			seen.add(item.type + " " + item.type.isLiveStream() + item.isRemote() + item.isAsset() + item.hasShareableUri());
		}
		assertEquals(Arrays.asList("LIVE_STREAM truetruefalsetrue", "REMOTE_FILE falsetruefalsetrue",
				"ASSET falsefalsetruefalse", "LOCAL_FILE falsefalsefalsefalse", "PODCAST falsefalsefalsetrue"), seen);
		assertTrue(Playlist.isExpandable(pages, 2, 1));
		// Four types for five files makes the pair not expandable.
		assertFalse(Playlist.isExpandable(pages, 3, 1));

		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(p.getItem(1), 0);
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(copy.sameAs(p.getItem(1)));
		assertEquals("https://h/a.mp3", copy.title);
		// An empty item never counts as the same as another empty item.
		assertFalse(AudioItem.empty().sameAs(AudioItem.empty()));

		try {
			// An unknown type name makes expand throw.
			new Playlist.PlaylistExpander("id", "name").expand(new String[] {"x"}, new String[1], new String[1], new String[] {"video"});
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
