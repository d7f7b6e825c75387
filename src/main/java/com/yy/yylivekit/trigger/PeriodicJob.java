/*
 * Describes a job run at an interval: a parameter value, a condition gate, an action, a repeat
 * flag and an Idle or Firing state. The action gets the job and a Completion, through which it
 * reports back with a retry flag. invalidate only raises a package-private flag, and the timestamp
 * fields beside it are not set in this class. Equality and hashing use the per-instance id alone.
 */
package com.yy.yylivekit.trigger;

import java.util.concurrent.atomic.AtomicLong;

public class PeriodicJob<T> {

    public enum State {
        Idle,
        Firing
    }

    private static final AtomicLong nextId = new AtomicLong();

    /**
     * Identity is this number alone, counted up for each job made, so a job equals only itself.
     */
    public final long id = nextId.incrementAndGet();
    public long intervalMillis;
    public final boolean autoRepeat;

    public final Condition condition;
    public final Action action;
    public final T parmas;
    public State state;

    public PeriodicJob(long intervalMillis, T params, Action action) {
        // The short form never repeats, and its condition always answers true.
        this(intervalMillis, params, false, new Condition() {
            @Override
            public Boolean shouldTrigger() {
                return true;
            }
        }, action);
    }

    public PeriodicJob(long intervalMillis, T params, boolean autoRepeat, Condition condition, Action action) {
        this.intervalMillis = intervalMillis;
        this.condition = condition;
        this.action = action;
        this.parmas = params;
        this.autoRepeat = autoRepeat;
    }

    public void invalidate() {
        immediately = true;
    }

    boolean immediately = false;

    long lastInvalidate;
    long lastFire;



    public interface Action<T> {
        void onTrigger(PeriodicJob param, Completion completion);
    }

    public interface Condition {

        Boolean shouldTrigger();
    }

    public interface Completion {

        void onComplete(PeriodicJob param, Boolean retry);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PeriodicJob that = (PeriodicJob) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves, which matches equals
        // comparing ids only.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "PeriodicJob{" +
                "id=" + id +
                ", autoRepeat=" + autoRepeat +
                ", state=" + state +
                '}';
    }
}
