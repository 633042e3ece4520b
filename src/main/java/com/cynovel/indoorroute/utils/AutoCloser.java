/*
 * Runs doWork from the constructor, then closes every resource registered through autoClose,
 * newest first, whether doWork succeeded or threw. If doWork threw, that error is rethrown and
 * errors from close are ignored; if it succeeded, the first close error is rethrown after all
 * resources have been tried. Checked throwables are wrapped in RuntimeException. Since doWork runs
 * inside this constructor, a subclass's own field initializers have not yet run when it executes.
 */
package com.cynovel.indoorroute.utils;

import java.io.Closeable;
import java.util.LinkedList;
import java.util.List;

public abstract class AutoCloser
{
    public AutoCloser()
    {
        try
        {
            doWork();
        }
        catch (final Throwable error)
        {
            Throwable errorToRise = error;
            // errorToRise already holds the doWork error here, so a failing close neither replaces
            // it nor stops the remaining closes.
            for (final Closeable closeable : closeables_)
            {
                if (null==closeable)
                {
                    continue;
                }
                try
                {
                    closeable.close();
                }
                catch (final Throwable otherError)
                {
                    if (null==errorToRise)
                    {
                        errorToRise = otherError;
                    }
                }
            }
            if (null!=errorToRise)
            {
                if (errorToRise instanceof RuntimeException)
                {
                    throw (RuntimeException)errorToRise;
                }
                throw new RuntimeException(errorToRise);
            }
            return;
        }
        // On success every resource is still closed, and only the first close failure is kept.
        Throwable errorToRise = null;
        for (final Closeable closeable : closeables_)
        {
            if (null==closeable)
            {
                continue;
            }
            try
            {
                closeable.close();
            }
            catch (final Throwable sureError)
            {
                if (null==errorToRise)
                {
                    errorToRise = sureError;
                }
            }
        }
        if (null!=errorToRise)
        {
            if (errorToRise instanceof RuntimeException)
            {
                throw (RuntimeException)errorToRise;
            }
            throw new RuntimeException(errorToRise);
        }
    }

    protected abstract void doWork() throws Throwable;

    protected final <T extends Closeable> T autoClose(final T toClose)
    {
        // Inserting at the head closes resources in reverse order of registration, so a wrapper
        // registered after its stream is closed first; null is accepted and skipped.
        closeables_.add(0, toClose);
        return toClose;
    }

    private List<Closeable> closeables_ = new LinkedList<Closeable>();
}
