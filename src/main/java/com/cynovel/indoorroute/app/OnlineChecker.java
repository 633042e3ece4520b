/*
 * Tests whether a host answers by running the system ping binary for a single packet and treating
 * exit code 0 as online. check runs that test on an AsyncTask background thread and hands the
 * Boolean result to the listener in onPostExecute.
 */
package com.cynovel.indoorroute.app;

import android.os.AsyncTask;

import java.io.IOException;

public class OnlineChecker implements Runnable
{
    public static boolean isOnline(String ip)
    {
        Runtime runtime = Runtime.getRuntime();
        Process ipProcess = null;
        try
        {
            ipProcess = runtime.exec("/system/bin/ping -c 1 -i 0.2 -W 1000 " + ip);
            // Blocks until ping exits; a non-zero exit, such as no reply within the timeout, gives
            // false.
            int exitValue = ipProcess.waitFor();
            return exitValue == 0;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The process is destroyed on every path, including the successful return.
            if(ipProcess != null)
            {
                ipProcess.destroy();
            }
        }
        // Reached only after an IOException or InterruptedException, so any failure to run or wait
        // counts as offline.
        return false;
    }

    interface Listener
    {
        public void onOnLineResults(boolean bOnline);
    }

    public static void check(final String ip, final Listener listener)
    {
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... voids)
            {
                return isOnline(ip);
            }

            @Override
            protected void onPostExecute(Boolean bOnline)
            {
                listener.onOnLineResults(bOnline);
            }
        }.execute();
    }

    @Override
    public void run()
    {

    }
}
