/*
 * Holds one page's download state per track uri and moves it to and from a binary file. Readers
 * hand out copies of items, so callers never share the mutable CacheItem objects, and setters
 * create items on first use through itemFor. merge folds a newer map in, deletes the files it
 * leaves unused through FileDeleteTask, and reports each deletion to deletedListener. write and
 * read must agree on field order: a count, then for each item its uri, status name, downloaded
 * flag, file name and progress.
 */
package com.mivorio.dev706374.app743157;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache of one page: a track's uri to its CacheItem. Every method is synchronized; the
 * listeners are called outside the lock.
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * Stands for "no map yet"; AudioCacheService replaces it with a real one.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Called only after a real status change, outside the lock, on whichever thread called
	 * setStatus.
	 */
	public volatile CacheServiceHolder.StatusListener statusListener;
	public volatile DeleteCallback deletedListener;

	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteCallback deletedListener) {
		this.deletedListener = deletedListener;
	}

	/**
	 * Every page's files share one directory in app storage.
	 */
	static File directory() {
		return new File(AppContext.get().getFilesDir(), "audio_cache");
	}

	public String getDirectory() {
		return directory().getAbsolutePath();
	}

	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// Returns a copy, so the caller's changes never reach the map; an unknown uri gets
		// CacheItem.empty().
		return (item != null) ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.CacheStatus getStatus(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
	}

	public synchronized boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) && item.downloaded;
	}

	/**
	 * The full path of the uri's file, or "" while it has none.
	 */
	public synchronized String getPath(String uri) {
		CacheItem item = items.get(uri);
		if ((item == null) || (item.fileName == null) || (item.fileName.length() == 0)) {
			return "";
		}
		return new File(getDirectory(), item.fileName).getAbsolutePath();
	}

	/**
	 * The setters add an item for a uri not yet in the map; a null or empty uri is ignored. Only a
	 * real change of status reaches the status listener.
	 */
	public void setStatus(String uri, CacheItem.CacheStatus status) {
		synchronized (this) {
			CacheItem item = itemFor(uri);
			if ((item == null) || (item.status == status)) {
				return;
			}
			item.status = status;
		}
		// The field is read once into a local after the lock is released. The callback therefore
		// runs without this map's lock held, and a listener cleared meanwhile is not read twice.
		CacheServiceHolder.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	public synchronized void setDownloaded(String uri, boolean downloaded) {
		CacheItem item = itemFor(uri);
		if (item != null) {
			item.downloaded = downloaded;
		}
	}

	public synchronized void setProgress(String uri, int progress) {
		CacheItem item = itemFor(uri);
		if (item != null) {
			item.progress = progress;
		}
	}

	public synchronized void setFileName(String uri, String fileName) {
		CacheItem item = itemFor(uri);
		if (item != null) {
			item.fileName = fileName;
		}
	}

	/**
	 * The caller must hold the lock, because this both looks up and inserts. A setter on an unseen
	 * uri thus adds an item with the defaults of new CacheItem().
	 */
	private CacheItem itemFor(String uri) {
		if ((uri == null) || (uri.length() == 0)) {
			return null;
		}
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * A name in the cache directory that no other item uses and no file holds: a hash of the uri,
	 * numbered on a clash, with the extension of the uri's path.
	 */
	public synchronized String generateFileName(String uri) {
		String path = android.net.Uri.parse(uri).getPath();
		String extension = "";
		if (path != null) {
			int slash = path.lastIndexOf('/');
			int dot = path.lastIndexOf('.');
			// The dot must come after the last slash with at least one character between them, and
			// the extension, dot included, has at most five characters. So /a/song.mp3 gives .mp3,
			// while /a/.hidden and /a/file.backup give none.
			if ((dot > slash + 1) && (path.length() - dot <= 5)) {
				extension = path.substring(dot);
			}
		}
		// Eight lowercase hex digits of the uri's hash; a negative hash shows its two's-complement
		// bits, e.g. -1 gives ffffffff.
		String base = String.format("%08x", uri.hashCode());
		File dir = directory();
		String name = base + extension;
		// Tries base, then base_1, base_2 and so on, e.g. ab12cd34.mp3 then ab12cd34_1.mp3. It
		// stops at the first name that no other uri's item claims and no existing file holds; a
		// file already on disk counts as taken even if this uri made it.
		for (int n = 1; isNameTaken(uri, name) || new File(dir, name).exists(); ++n) {
			name = base + "_" + n + extension;
		}
		return name;
	}

	private boolean isNameTaken(String uri, String name) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// The uri's own item is skipped, so the name it already has counts as free unless its
			// file exists.
			if (!entry.getKey().equals(uri) && name.equals(entry.getValue().fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes in the other map's items, which are the newer: one replaces this map's item for the
	 * same uri unless only this map's item has its file. When both have a file under different
	 * names, this map's file is deleted and the outcome goes to the delete callback.
	 */
	public void merge(AudioCacheMap other) {
		// Copied under the other map's lock before this one's lock is taken, so the two locks are
		// never held together.
		Map<String, CacheItem> theirs = other.snapshot();
		final List<String[]> orphans = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem their = entry.getValue();
				// A downloaded item here beats an undownloaded one there; in every other case
				// theirs replaces mine.
				if ((mine != null) && mine.downloaded && !their.downloaded) {
					continue;
				}
				if ((mine != null) && mine.downloaded && (mine.fileName.length() > 0)
						&& !mine.fileName.equals(their.fileName)) {
					// The path is worked out now from this map's item, before the put below
					// replaces it.
					orphans.add(new String[] {entry.getKey(), getPath(entry.getKey())});
				}
				items.put(entry.getKey(), their);
			}
		}
		// Deletions start only after the lock is released. Each callback reads deletedListener at
		// the time it runs, not when the merge happened.
		for (final String[] orphan : orphans) {
			new FileDeleteTask(success -> {
				DeleteCallback callback = deletedListener;
				if (callback != null) {
					callback.onDeleted(orphan[0], orphan[1], success);
				}
			}).execute(orphan[1]);
		}
	}

	private synchronized Map<String, CacheItem> snapshot() {
		Map<String, CacheItem> copy = new HashMap<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			copy.put(entry.getKey(), entry.getValue().copy());
		}
		return copy;
	}

	public void write(OutputStream stream) throws IOException {
		// The lock is held only while copying, not while the stream is written.
		Map<String, CacheItem> copy = snapshot();
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(copy.size());
		for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.fileName);
			out.writeInt(item.progress);
		}
		out.flush();
	}

	public static AudioCacheMap read(InputStream stream) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		DataInputStream in = new DataInputStream(stream);
		// The count comes first; a count of zero or less yields an empty map.
		for (int count = in.readInt(); count > 0; --count) {
			String uri = in.readUTF();
			CacheItem item = new CacheItem();
			try {
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				// A status name not in CacheStatus fails the whole read instead of skipping that
				// entry.
				throw new IOException("Unknown cache status", e);
			}
			item.downloaded = in.readBoolean();
			item.fileName = in.readUTF();
			item.progress = in.readInt();
			map.items.put(uri, item);
		}
		return map;
	}
}
