/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * item, asset folder and sound type. set opens the item's bytes according to its source type and
 * settles a MIME type. register stores the file and its MediaStore row, and set then makes that
 * row the default. Every false return and each of the caught exceptions ends in the ERROR
 * broadcast.
 */
package com.mivorio.dev706374.app743157;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the shared ringtones, notifications or alarms folder, adds it to MediaStore
 * and makes it the default sound of its type; broadcasts RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Extra keys of a request: AUDIO_ITEM carries the parcelable AudioItem, AUDIO_FOLDER the asset
	 * subfolder and RINGTONE_TYPE a RingtoneManager type.
	 */
	public static final String AUDIO_ITEM = "com.mivorio.dev706374.app743157.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.mivorio.dev706374.app743157.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.mivorio.dev706374.app743157.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * Actions of the result broadcast; it goes through LocalBroadcastManager, so receivers must
	 * register there rather than with the system.
	 */
	public static final String RINGTONE_SET = "com.mivorio.dev706374.app743157.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.mivorio.dev706374.app743157.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type counts as ringtone; any type other than the three handled ones makes set
		// return false.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(set(item, folder, type) ? RINGTONE_SET : ERROR);
		// The intent lists CATEGORY_DEFAULT, so a receiver's IntentFilter must declare that
		// category as well, or it will not match.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private boolean set(AudioItem item, String folder, int type) {
		String directory;
		// The type chooses the public folder, which is used as a file system folder before Android
		// 10 and as RELATIVE_PATH from Android 10 on.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				return false;
		}

		HttpURLConnection connection = null;
		try {
			InputStream in;
			String name;
			String mimeType = null;
			if (item.type == AudioItem.Type.ASSET) {
				// A null or empty folder means the asset sits at the root; otherwise "tone.wav" in
				// folder "sounds" opens "sounds/tone.wav".
				String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
				in = getAssets().open(path);
				// The sound keeps only the last path segment of item.uri as its name, without the
				// asset folder.
				name = new File(item.uri).getName();
			} else if (item.type == AudioItem.Type.LOCAL_FILE) {
				in = new FileInputStream(item.uri);
				name = new File(item.uri).getName();
			} else if (item.type == AudioItem.Type.REMOTE_FILE) {
				connection = (HttpURLConnection)new URL(item.uri).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				// Any status other than 200 gives up before reading, and the finally block still
				// disconnects.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				in = connection.getInputStream();
				// The server's Content-Type is stored as given; a type is guessed from the name
				// below only when the server sends none.
				mimeType = connection.getContentType();
				// The file name is derived from the url, with the MIME type used to choose an
				// extension where one is needed.
				name = URLUtil.guessFileName(item.uri, null, mimeType);
			} else {
				// Live streams and podcast feeds are no sound file.
				return false;
			}
			// Assets and local files have no Content-Type, so their type comes from the name's
			// extension, for example .mp3 gives audio/mpeg; an unknown extension leaves it null.
			if (mimeType == null) {
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
						MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());
			}

			Uri uri;
			// The source stream is closed here whatever register does; copy closes only the output
			// stream.
			try {
				uri = register(in, name, mimeType, item.title, directory, type);
			} finally {
				in.close();
			}
			// A null uri means MediaStore refused the row, so the default sound is left as it was.
			if (uri == null) {
				return false;
			}
			// Writing the system default needs the write-settings permission, which the caller has
			// to obtain before it sends the request.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			return true;
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Writes the sound to the shared folder and adds it to MediaStore with the flag of its type;
	 * returns its MediaStore uri, or null when MediaStore refused it.
	 */
	private Uri register(InputStream in, String name, String mimeType, String title, String directory, int type)
			throws IOException {
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentValues values = new ContentValues();
		// Without a title, the file name, such as "tone.wav", becomes the title shown in sound
		// pickers.
		values.put(MediaStore.MediaColumns.TITLE, title != null ? title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		// Exactly one of the three flags is true, namely the one matching the type that set has
		// already checked, and IS_MUSIC is false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			// Before Android 10 the file is written to the shared folder, then registered by path.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// mkdirs also returns false when the folder already exists, so its result is not
			// checked; a real failure shows up when the FileOutputStream opens.
			dir.mkdirs();
			// A file of the same name in the folder is overwritten.
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return resolver.insert(table, values);
		}
		// Since Android 10 MediaStore places the file in the shared folder and hands out its stream.
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		// The row is inserted first so that MediaStore creates the file and can hand out its
		// output stream.
		Uri uri = resolver.insert(table, values);
		if (uri != null) {
			try {
				copy(in, resolver.openOutputStream(uri));
			} catch (IOException e) {
				// On a failed copy the row is deleted so that no half-written sound remains, and
				// the IOException goes on to set's catch, which returns false.
				resolver.delete(uri, null, null);
				throw e;
			}
		}
		return uri;
	}

	/**
	 * Copies until the input ends and closes out in every case, even when a read or write fails;
	 * closing in is left to the caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
