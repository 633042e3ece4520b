package com.cynovel.utilslib;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamsHandler
{
	public static void closeQuietly(Closeable c)
	{
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			Logger.log(e);
		}
	}

	/**
	 * Writes the whole stream to dir/fileName (the directory is made when missing) and closes the
	 * stream. The file is written beside and then renamed, so a broken copy never replaces a good
	 * one.
	 */
	public static File sinkStream(InputStream in, String dir, String fileName) throws IOException
	{
		File folder = new File(dir);
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new IOException("can't make directory " + dir);
		File file = new File(folder, fileName);
		File part = new File(folder, fileName + ".part");
		OutputStream out = null;
		try {
			out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			out.close();
			out = null;
			if (!part.renameTo(file))
				throw new IOException("can't rename " + part + " to " + file);
			return file;
		} finally {
			closeQuietly(out);
			closeQuietly(in);
			part.delete();
		}
	}
}
