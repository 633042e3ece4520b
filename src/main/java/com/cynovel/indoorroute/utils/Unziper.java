/*
 * Unpacks a zip stream into a directory and reports progress as it goes. The source stream is
 * wrapped in a counting filter that sits under ZipInputStream, so progress follows the compressed
 * bytes taken from the source, not the bytes written out. Each file entry is copied out through
 * StreamsHandler.sinkStream behind a wrapper that ignores close, which keeps the zip stream open
 * for the next entry.
 */
package com.cynovel.indoorroute.utils;

import com.cynovel.utilslib.StreamsHandler;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unziper
{
	/** Told how much of the zip has been read, in percent of totalLength (the zip's size). */
	public static abstract class Listener
	{
		final long totalLength;

		public Listener(long totalLength)
		{
			this.totalLength = totalLength;
		}

		public abstract void onProgress(double percent);
	}

	/** Unpacks the zip stream into dest (made when missing) and closes the stream. */
	public static void extract(InputStream in, File dest, final Listener listener) throws IOException
	{
		// A one-element array lets the anonymous stream update the count. Because it counts raw
		// zip bytes, with totalLength set to the zip's size the percentage reaches 100 at the end
		// of the zip.
		final long[] read = {0};
		InputStream counting = new FilterInputStream(in) {
			@Override
			public int read() throws IOException {
				int b = super.read();
				if (b >= 0)
					count(1);
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				// A result of -1 (end of stream) or 0 adds nothing to the count.
				if (n > 0)
					count(n);
				return n;
			}

			private void count(int n) {
				read[0] += n;
				// A totalLength of zero or less turns progress off and keeps the division away
				// from zero. For example, 5,000 bytes read of 20,000 gives 25.0.
				if (listener != null && listener.totalLength > 0)
					listener.onProgress(100.0 * read[0] / listener.totalLength);
			}
		};
		ZipInputStream zip = new ZipInputStream(counting);
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(dest, entry.getName());
				if (entry.isDirectory()) {
					if (!file.isDirectory() && !file.mkdirs())
						throw new IOException("can't make " + file);
				} else {
					File parent = file.getParentFile();
					if (!parent.isDirectory() && !parent.mkdirs())
						throw new IOException("can't make " + parent);
					StreamsHandler.sinkStream(new FilterInputStream(zip) {
						@Override
						public void close() {
							// the entry's end, not the zip's
						}
					}, parent.getAbsolutePath(), file.getName());
				}
				zip.closeEntry();
			}
		} finally {
			StreamsHandler.closeQuietly(zip);
		}
	}
}
