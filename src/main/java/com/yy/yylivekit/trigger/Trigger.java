package com.yy.yylivekit.trigger;

import android.os.SystemClock;

import com.yy.yylivekit.log.YLKLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fires PeriodicJobs on a Pulse. On each tick, an Idle job fires when it is due (its interval has
 * passed since it last fired, or it was invalidated) and its condition holds; it stays Firing
 * until its completion comes back. A completion with retry fires it again on the next tick; a job
 * without autoRepeat is dropped once it completes.
 */
public class Trigger {

    private static final String TAG = "Trigger";

    private final Pulse pulse;
    /**
     * Copy-on-write, so a completion that removes a job during fireDueJobs does not break the
     * loop, which keeps iterating the snapshot it started with.
     */
    private final List<PeriodicJob> jobs = new CopyOnWriteArrayList<>();

    private final PeriodicJob.Completion completion = new PeriodicJob.Completion() {
        @Override
        public void onComplete(PeriodicJob job, Boolean retry) {
            // Back to Idle first, so the job can fire again on a later tick.
            job.state = PeriodicJob.State.Idle;
            if (retry) {
                // The next tick skips the interval check for this job; lastFire is still updated
                // when it fires.
                job.immediately = true;
            } else if (!job.autoRepeat) {
                jobs.remove(job);
            }
        }
    };

    public Trigger(Pulse pulse) {
        this.pulse = pulse;
    }

    public void start() {
        pulse.start(new Runnable() {
            @Override
            public void run() {
                fireDueJobs();
            }
        });
    }

    public void stop() {
        pulse.stop();
    }

    /** The job's interval counts from now. */
    public void addJob(PeriodicJob job) {
        job.state = PeriodicJob.State.Idle;
        // The first fire therefore waits a full interval rather than happening on the first tick.
        job.lastFire = SystemClock.elapsedRealtime();
        jobs.add(job);
    }

    public void removeJob(PeriodicJob job) {
        jobs.remove(job);
    }

    private void fireDueJobs() {
        long now = SystemClock.elapsedRealtime();
        for (PeriodicJob job : jobs) {
            // A Firing job is skipped even when overdue, and condition is asked only of idle, due
            // jobs.
            if (job.state != PeriodicJob.State.Idle
                    || !(job.immediately || now - job.lastFire >= job.intervalMillis)
                    || !job.condition.shouldTrigger()) {
                continue;
            }
            if (job.immediately) {
                job.immediately = false;
                job.lastInvalidate = now;
            }
            job.lastFire = now;
            // Set before onTrigger, because the action may complete synchronously; setting it
            // afterwards would leave the job Firing for good.
            job.state = PeriodicJob.State.Firing;
            YLKLog.i(TAG, "fire " + job);
            job.action.onTrigger(job, completion);
        }
    }
}
