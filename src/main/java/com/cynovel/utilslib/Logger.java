/*
 * Collects debug logging behind one static switch: each message is tagged with the calling file,
 * prefixed with the caller's line number and method, written to logcat and kept in a bounded
 * in-memory buffer. initialize must run first, since it turns logging on and sets the classes
 * whose stack frames are skipped when finding the caller. Messages pass from the public overloads
 * through log(tag, text, level), which prints a separator when the tag changes, to println, which
 * stores and emits them. shareLogs dumps logcat to a file, appends and clears the buffer, and
 * offers the file through a send chooser.
 */
package com.cynovel.utilslib;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

public class Logger
{
	public static final String BR = System.getProperty("line.separator");
	/**
	 * Off until initialize; while off, every logging path returns early except log(Throwable,
	 * ...), which falls back to printStackTrace.
	 */
	private static boolean DEBUG = false;
	/**
	 * When set, logWrongArg and logWrongState throw after logging instead of only warning.
	 */
	private static boolean THROW_WRONGS = false;
	/**
	 * Recent formatted lines, capped at 500 by println and guarded by synchronizing on the list
	 * itself.
	 */
	private static final LinkedList<String> s_logs = new LinkedList<>();
	/**
	 * Class names whose frames are passed over when looking for the caller; null until initialize.
	 */
	private static HashSet<String> exclude;
	private static int defaultLogLevel = Log.DEBUG;
	/**
	 * Tag of the previous message, read and written under mutex by tryLogSeparator.
	 */
	public static String lastTag = null;
	private static final Object mutex = new Object();

	public static void initialize(boolean f, Collection<String> exclude)
	{
		DEBUG = f;

		// Copies the given collection, which must not be null, and always adds Logger so its own
		// frames are skipped.
		Logger.exclude = new HashSet<>(exclude);
		Logger.exclude.add(Logger.class.getName());
	}

	public static void log(Throwable e, boolean dumpStackTrace, int log_t)
	{
		if (e == null) {
			log("e == null", log_t);
			return;
		}

		if (!DEBUG) {
			e.printStackTrace();
			return;
		}

		// Only the first frame is shown unless dumpStackTrace is set; an empty trace prints
		// "<null>" on the file line.
		StackTraceElement[] st = e.getStackTrace();
		StringBuilder builder = new StringBuilder();

		builder.append("\n----------- Exception! -----------").append(BR);
		builder.append("message: ").append(e.getMessage()).append(BR);
		builder.append("class: ").append(e.getClass().getCanonicalName()).append(BR);
		builder.append("file: ").append(st == null || st.length < 1 ? "<null>" : st[0].toString()).append(BR);

		if (dumpStackTrace) {
			builder.append("---------- Stack trace: ----------").append(BR);
			if (st != null)
				for (StackTraceElement s : st)
					builder.append(s.toString()).append(BR);
			builder.append("----------------------------------").append(BR);
		}

		log(builder.toString(), log_t);
	}
	public static void log(String text, int log_t)
	{
		text = text != null ? text : "<null>";
		log(null, text, log_t);
	}
	public static void logWrongArg()
	{
	    logWrongArg(null);
	}
	public static void logWrongArg(String msg)
	{
	    logw("Wrong arguments" + (msg == null ? "" : ": " + msg));
	    // msg may be null, which gives an exception with no message.
	    if (THROW_WRONGS)
	        throw new IllegalArgumentException(msg);
	}
	public static void logWrongState()
	{
	    logWrongState(null);
	}
	public static void logWrongState(String msg)
	{
	    logw("Wrong state" + (msg == null ? "" : ": " + msg));
        if (THROW_WRONGS)
            throw new IllegalStateException(msg);
	}
	public static void logTh(String text)
	{
		// Null text becomes "<null>" without the thread suffix.
		text = text != null ? text + " th:" + Thread.currentThread() : "<null>";
		log(null, text, defaultLogLevel);
	}
	public static void log(String tag, String text, int log_t)
	{
		if (!DEBUG)
			return;

		final StackTraceElement[] st = Thread.currentThread().getStackTrace();

		// first caller frame outside the excluded classes
		StackTraceElement curElem = null;
		String cls;
		// Starts at index 4 to pass the leading frames of the stack capture and this logger's call
		// chain, then skips excluded classes up to the first outside caller; if every frame is
		// excluded, frame 4 is used.
		for (int i = 4; i < st.length; i++) {
			curElem = st[i];
			cls = curElem.getClassName();
			if (exclude != null && exclude.contains(cls))
				curElem = null;
			else
				break;
		}

		if (curElem == null)
			curElem = st[4];

		if (tag == null)
		{
			tag = curElem.getFileName();
			// The file name becomes the tag, e.g. "MainActivity.java" becomes "MainActivity>".
			tag = tag.replace(".java", ">");
            tryLogSeparator(tag, log_t);
		} else
            tryLogSeparator(tag, log_t);
		String msg = String.format(Locale.getDefault(),
                "%-3d", curElem.getLineNumber()
        ) +  ' ' + curElem.getMethodName()+ "()"
                + " --> " + text + " <-- ";
        println(tag, msg, log_t);
	}

	private static int println(String tag, String s, int log_t)
	{
		if (!DEBUG)
			return 0;

		if (s_logs != null) {
			synchronized (s_logs) {
				s_logs.add(tag + ": " + s);
				while (s_logs.size() > 500)
					s_logs.pollFirst();
			}
		}

		// Returns logcat's byte count, or 0 when logging is off.
		return Log.println(log_t, tag, s);
	}

	private static void tryLogSeparator(final String tag, int log_t)
	{
		// Compare and update of lastTag happen together, so two threads cannot both treat the same
		// tag as new.
		synchronized (mutex)
		{
			// A "-" line is emitted only when the tag differs from the previous one, grouping
			// consecutive messages from the same file.
			if (!((lastTag != null) && lastTag.equals(tag)))
			{
				lastTag = tag;
                println("-", " ", log_t);
			}

		}
	}


	public static void log(String text) {log(text, defaultLogLevel);}
	public static void log(Throwable e) {log(e, true, Log.ERROR);}
	public static void loge(String err_msg) {log(err_msg, Log.ERROR);}
    public static void logw(String text) {log(text, Log.WARN);}


	/**
	 * String and Throwable arguments resolve to their more specific overloads; other objects log
	 * their simple class name, then toString().
	 */
	public static <T> void log(T obj)
	{
		String text = obj != null ? obj.getClass().getSimpleName()  + " " + obj.toString() : "<null>";
		log(text, defaultLogLevel);
	}


	public static boolean shareLogs(Context ctx, Class cls)
	{
		boolean res = false;
		FileWriter fw = null;
		File f;
		// Falls back from the public Downloads folder to the external cache, then the internal
		// cache, whenever a location is null or absent.
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		path = path == null || !path.exists() ? ctx.getExternalCacheDir() : path;
		path = path == null || !path.exists() ? ctx.getCacheDir() : path;

		f = new File(path, "logcat_" + System.currentTimeMillis() + ".txt");
		try	{
			// getting logcat
			String cmd = "logcat -df " + f.getAbsolutePath();
			// -d dumps the current buffer and exits and -f writes it to the file; waitFor blocks
			// so the file exists before the check below.
			Runtime.getRuntime().exec(cmd).waitFor();

			if (!f.exists())
				throw new IllegalStateException("file.getAbsolutePath()[" + f.getAbsolutePath() + "] is not exists");

			// write start hint
			if (s_logs != null) {
				// Append mode puts the in-memory lines after the logcat dump; the buffer is
				// cleared afterwards so the next share does not repeat them.
				fw = new FileWriter(f, true);
				String line = BR + "------------------------------------------------------------------------------" + BR;
				fw.write(line);
				// write internal logs
				synchronized (s_logs) {
					for (String s : s_logs)
						fw.write(s + BR);
					s_logs.clear();
				}
				fw.flush();
			}

			// send file
			Intent intent = new Intent(Intent.ACTION_SEND);
			// Needed when ctx is not an Activity, since starting an activity from another context
			// requires a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setType("text/plain");
			String text = "File length: " + f.length();
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@example.com"});
			// A content URI from the app's FileProvider: a file URI may not leave the app (Android 7+).
			intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f));
			// Lets the receiving app read the content URI; if no FileProvider with this authority
			// covers the chosen folder, getUriForFile throws, the catch logs it and false is
			// returned.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			String title = "Send log-file";
			ctx.startActivity(Intent.createChooser(intent, title));
			res = true;
		} catch (Exception e)
		{Logger.log(e);}
		finally
		{
			StreamsHandler.closeQuietly(fw);
		}

		return res;
	}
    public static String toJson(Object object)
    {
        if (object == null)
            return null;

        boolean parametrized = true;
        // Collections of five or fewer elements print on one line; larger ones and any
        // non-collection are pretty-printed, so a three-item list gives ["a","b","c"].
        if (object instanceof Collection)
            parametrized = ((Collection)object).size() > 5;
        GsonBuilder builder = new GsonBuilder();
        if (parametrized)
            builder.setPrettyPrinting();
        Gson gson = builder.create();
        return gson.toJson(object);
    }

    public static void logVersions(Class buildConfigClass)
    {
        if (!DEBUG)
            return;

        log("logVersions() called with: buildConfigClass = [" + buildConfigClass + "]");
        log("");
        log(ReflectionHandler.dumpStaticFields(Build.class));
        log("");
        log(ReflectionHandler.dumpStaticFields(buildConfigClass));
    }

    public static void setDefaultLogLevel(int logLevel)
    {
        // Level used by log(String), logTh and log(T); starts as Log.DEBUG.
        defaultLogLevel = logLevel;
    }

    public static void setThrowWrongs(boolean f)
    {
        THROW_WRONGS = f;
    }
}
