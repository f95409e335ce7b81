/*
 * Runs a task on the thread whose looper the Handler was built on and reposts it after a fixed
 * interval until stopped. startUpdates runs it right away and does nothing while already started;
 * stopUpdates removes the pending repost and allows a later restart.
 */
package se.zalvetix.protracer;

import android.os.Handler;

public class TaskRepeater {
    private Handler mHandler = new Handler();
    private Runnable mStatusChecker;
    private boolean mStarted = false;
    private int UPDATE_INTERVAL = 2000;

    public TaskRepeater(final Runnable uiUpdater){

        mStatusChecker = new Runnable() {
            @Override
            public void run() {
                uiUpdater.run();
                // The interval is read on each run, so the value set by the two-argument
                // constructor applies even though it is assigned after this runnable is created.
                mHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        };
    }

    public TaskRepeater(final Runnable uiUpdater, int updateInterval){
        this(uiUpdater);
        UPDATE_INTERVAL = updateInterval;

    }

    public synchronized void startUpdates(){
        if(!mStarted) {
            mStatusChecker.run();
            mStarted = true;
        }
    }

    public synchronized void stopUpdates(){
        mHandler.removeCallbacks(mStatusChecker);
        mStarted = false;
    }
}
