/*
 * Runs runInCycle on its own thread in a loop and waits sleepPeriod milliseconds between cycles on
 * this object's monitor. stopWorker sets the flag and calls notifyAll, so a waiting worker wakes
 * and ends at once instead of finishing its pause. An exception from a cycle is printed and the
 * loop goes on.
 */
package com.zenrera.indoorroute;

/**
 * A thread that calls runInCycle every sleepPeriod milliseconds until stopWorker is called.
 */
public abstract class AbstractBackgroundWorker implements Runnable {

    private Thread mThread = null;
    private boolean mStopped = false;

    protected abstract void runInCycle();

    protected abstract long sleepPeriod();

    public synchronized void startWorker(boolean daemon) {
        // Cleared so a stopped worker can be started again on a new thread.
        mStopped = false;
        mThread = new Thread(this, getClass().getSimpleName());
        mThread.setDaemon(daemon);
        mThread.start();
    }

    public synchronized void stopWorker() {
        mStopped = true;
        notifyAll();
    }

    private synchronized boolean isStopped() {
        return mStopped;
    }

    public synchronized boolean isWorkerFinished() {
        return mThread == null || !mThread.isAlive();
    }

    /**
     * Waits at most timeout milliseconds (0 waits for ever) for the worker's thread to end.
     */
    public void waitWorker(long timeout) {
        Thread thread;
        synchronized (this) {
            // The thread is read under the lock but joined outside it, so stopWorker can still
            // take the lock meanwhile.
            thread = mThread;
        }
        if (thread == null)
            return;
        try {
            thread.join(timeout);
        } catch (InterruptedException exp) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        while (!isStopped()) {
            try {
                runInCycle();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            synchronized (this) {
                // Checked again under the lock so a stop that came during runInCycle is seen
                // before waiting.
                if (mStopped)
                    break;
                try {
                    // A period of 0 waits until stopWorker's notifyAll. An interrupt ends the
                    // loop.
                    wait(sleepPeriod());
                } catch (InterruptedException exp) {
                    break;
                }
            }
        }
        Log.println(1, getClass().getSimpleName() + " done.");
    }
}
