/*
 * Streams one HTTP response into a file: the status and content type are checked before the file
 * is opened, the length goes to the listener, and the body is then copied in 16 KB reads with
 * progress reports whose return value can stop the copy. The connection is always disconnected.
 */
package com.mivorio.dev706374.app743157;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP.
 */
public final class FileTransfer {
	public interface Listener {
		/**
		 * Bytes between two progress reports.
		 */
		int chunkSize();

		/**
		 * Returns true to stop the transfer.
		 */
		boolean onProgress(long progressBytes);

		/**
		 * The response's length, or -1 when the server does not tell it.
		 */
		void setTotalBytes(long totalBytes);
	}

	private FileTransfer() {
	}

	/**
	 * A response whose content type is one of unacceptableContentTypes, or an HTTP error, ends in
	 * an IOException before the file is created. Progress is reported after every chunk and at the
	 * end. A stopped or failed transfer leaves no file behind.
	 */
	public static void download(String fromUri, File toFile, String acceptHeader,
			Collection<String> unacceptableContentTypes, Listener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " for " + fromUri);
			}
			String contentType = connection.getContentType();
			if ((contentType != null) && (unacceptableContentTypes != null)) {
				// Parameters after the first semicolon are dropped, so "audio/mpeg; charset=x" is
				// compared as "audio/mpeg", ignoring case.
				String type = contentType.split(";")[0].trim();
				for (String refused : unacceptableContentTypes) {
					if (type.equalsIgnoreCase(refused)) {
						throw new IOException("Refused content type " + type + " from " + fromUri);
					}
				}
			}

			long total = -1;
			String length = connection.getHeaderField("Content-Length");
			if (length != null) {
				try {
					total = Long.parseLong(length.trim());
				} catch (NumberFormatException e) {
					total = -1;
				}
			}
			listener.setTotalBytes(total);

			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(toFile);
			try {
				byte[] buffer = new byte[16 * 1024];
				long done = 0;
				long reported = 0;
				boolean stopped = false;
				for (int n; !stopped && ((n = in.read(buffer)) != -1); ) {
					out.write(buffer, 0, n);
					done += n;
					// A report fires once at least chunkSize() bytes have arrived since the last
					// one, and reads can overshoot it: with a chunk size of 40000 and full
					// 16384-byte reads, reports fall at 49152, then 98304, and so on.
					if (done - reported >= listener.chunkSize()) {
						reported = done;
						stopped = listener.onProgress(done);
					}
				}
				// Reports the tail that never filled a chunk, so unless the copy was stopped the
				// last report equals the total bytes copied.
				if (!stopped && (done > reported)) {
					stopped = listener.onProgress(done);
				}
				complete = !stopped;
			} finally {
				out.close();
				in.close();
				// complete is still false if a read, a write or the listener threw, or if the
				// listener asked to stop, so the partial file is removed in each of these cases.
				if (!complete) {
					toFile.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
