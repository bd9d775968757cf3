/*
 * Describes one playlist track as an immutable value that can travel in Intents and Bundles
 * through Parcelable. Type maps the words of a page's track_types array to kinds, and the
 * predicates say how a track is played: AudioService opens assets by descriptor and hands every
 * other uri to the player. Identity is type plus uri only, so differing metadata never makes two
 * items distinct.
 */
package com.mivorio.dev706374.app743157;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist.
 *
 * A page's <Page>_track_types array marks each entry of <Page>_track_files with one word (case is
 * ignored):
 *   stream   a live stream, played by its http(s) url and never downloaded
 *   remote   a remote audio file, by its http(s) url
 *   asset    a file under assets/<playlist folder>/, the entry being its name there
 *   file     a local file, by its absolute path
 *   podcast  an RSS podcast feed, by its http(s) url: expanding the playlist turns each of the
 *            feed's items with an enclosure into a remote track, in feed order
 * Any other word is an error.
 */
public class AudioItem implements Parcelable {
	public enum Type {
		LIVE_STREAM("stream"), REMOTE_FILE("remote"), ASSET("asset"), LOCAL_FILE("file"), PODCAST("podcast");

		final String word;

		Type(String word) {
			this.word = word;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		static Type parse(String word) {
			// A null word becomes the empty string, which matches no type. So " Remote " parses to
			// REMOTE_FILE, while null or a blank word throws.
			String w = word == null ? "" : word.trim().toLowerCase(Locale.US);
			for (Type t : values()) {
				if (t.word.equals(w))
					return t;
			}
			throw new IllegalArgumentException("Unknown track type: " + word);
		}
	}

	/**
	 * Its null uri makes sameAs false even against itself, so only the reference check in areSame
	 * matches it.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, null);

	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final Type type;

	public AudioItem(Type type, String uri, String title, String description, String artist, String album, String year) {
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** The item that stands for no track: it is the same as no other item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRemote() {
		// A PODCAST item is not remote here; only the REMOTE_FILE tracks made from its enclosures
		// are.
		return type == Type.LIVE_STREAM || type == Type.REMOTE_FILE;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean hasShareableUri() {
		if (uri == null)
			return false;
		// Checks only the scheme, with case ignored, whatever the item's type.
		String u = uri.toLowerCase(Locale.US);
		return u.startsWith("http://") || u.startsWith("https://");
	}

	/** Same track: same type and uri. */
	public boolean sameAs(AudioItem other) {
		return other != null && uri != null && type == other.type && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.sameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The type goes as its enum name and a null type as a null string. createFromParcel reads
		// the fields back in this same order, and its valueOf throws on a name Type lacks.
		dest.writeString(type == null ? null : type.name());
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String t = in.readString();
			return new AudioItem(t == null ? null : Type.valueOf(t), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
