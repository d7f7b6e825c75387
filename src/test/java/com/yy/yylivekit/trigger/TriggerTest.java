/*
 * Tests Trigger driven by a TimerPulse with a 1000 ms period and jobs built by job(). tick waits
 * for the pulse thread "test-Timer" to finish its current tick, moves the clock on one period and
 * waits for a fire counter to reach its target. So each tick stands for one pulse. tearDown stops
 * the trigger so its pulse does not run on after the test.
 */
package com.yy.yylivekit.trigger;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.yy.yylivekit.Host;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TriggerTest {

    private final Trigger trigger = new Trigger(new TimerPulse("test", 1000));

    @After
    public void tearDown() {
        trigger.stop();
    }

    /** A job whose action counts its fires and completes at once, asking for a retry the first time if told to. */
    private static PeriodicJob<String> job(long interval, boolean autoRepeat, final boolean allowed,
                                           final AtomicInteger fires, final boolean retryOnce) {
        // The action completes at once. With retryOnce, the first fire increments the counter to 1
        // and asks for a retry, and later fires pass false. Without retryOnce, && skips the
        // increment, so the counter is bumped after completing.
        return new PeriodicJob<>(interval, "p", autoRepeat, new PeriodicJob.Condition() {
            @Override
            public Boolean shouldTrigger() {
                return allowed;
            }
        }, new PeriodicJob.Action<String>() {
            @Override
            public void onTrigger(PeriodicJob job, PeriodicJob.Completion completion) {
                completion.onComplete(job, retryOnce && fires.incrementAndGet() == 1);
                if (!retryOnce) {
                    fires.incrementAndGet();
                }
            }
        });
    }

    /** Moves the clock on once the pulse's current tick is over (it posts the next one when its stimulus returns). */
    private static void tick(final AtomicInteger fires, final int expected) {
        final AtomicBoolean tickOver = new AtomicBoolean();
        // The marker is posted to the timer thread's looper, so it runs only after the tick in
        // progress. Time then moves only while the pulse is idle.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("test-Timer")) {
                new Handler(looper).post(new Runnable() {
                    @Override
                    public void run() {
                        tickOver.set(true);
                    }
                });
            }
        }
        Host.until("the tick before fire " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tickOver.get();
            }
        });
        // One pulse period, so exactly one more tick is due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        Host.until("fire " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fires.get() >= expected;
            }
        });
    }

    @Test
    public void removingAJobLeavesOneMadeInTheSameMillisecond() {
        AtomicInteger kept = new AtomicInteger();
        PeriodicJob<String> first;
        PeriodicJob<String> second;
        long millis;
        // Repeats until the clock reads the same millisecond before and after both jobs are built,
        // so the two jobs share their creation millisecond.
        do {
            millis = System.currentTimeMillis();
            first = job(1000, true, true, kept, false);
            second = job(1000, true, true, new AtomicInteger(), false);
        } while (System.currentTimeMillis() != millis);
        trigger.addJob(first);
        trigger.addJob(second);
        // Removing second must leave first in place: kept reaches 1 after one tick.
        trigger.removeJob(second);
        trigger.start();

        tick(kept, 1);
    }

    @Test
    public void jobsFireAtTheirIntervalsWhenAllowed() {
        AtomicInteger repeating = new AtomicInteger();
        AtomicInteger once = new AtomicInteger();
        AtomicInteger held = new AtomicInteger();
        AtomicInteger slow = new AtomicInteger();
        AtomicInteger retried = new AtomicInteger();
        PeriodicJob<String> slowJob = job(10000, true, true, slow, false);
        trigger.addJob(job(1000, false, true, once, false));
        // Its condition returns false, so it never fires; held stays 0.
        trigger.addJob(job(1000, true, false, held, false));
        trigger.addJob(slowJob);
        // After two ticks it has fired once and asked for a retry; after four ticks it has fired
        // twice.
        trigger.addJob(job(2000, true, true, retried, true));
        // fires last on each tick
        trigger.addJob(job(1000, true, true, repeating, false));
        trigger.start();

        // Since repeating is added last, waiting for it means the other jobs due on that tick have
        // already run.
        tick(repeating, 1);
        tick(repeating, 2);
        assertEquals(1, retried.get());
        // slow fired once by now; after invalidate its count stays 1 through the remaining ticks.
        slowJob.invalidate();
        tick(repeating, 3);
        tick(repeating, 4);

        // A job built without autoRepeat fires once in four ticks.
        assertEquals(1, once.get());
        assertEquals(0, held.get());
        assertEquals(1, slow.get());
        assertEquals(2, retried.get());
    }
}
