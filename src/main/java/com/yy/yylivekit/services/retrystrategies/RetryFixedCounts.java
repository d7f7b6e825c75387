/*
 * Holds a fixed retry count and a constant interval between attempts.
 */
package com.yy.yylivekit.services.retrystrategies;

public class RetryFixedCounts implements RetryStrategy {

    private final long intervalMillis;
    private int remainChances;

    public RetryFixedCounts(int retryTimes, long intervalMillis) {
        this.remainChances = retryTimes <= 0 ? 1 : retryTimes;
        this.intervalMillis = intervalMillis;
    }

    @Override
    public long intervalMillis() {
        return this.intervalMillis;
    }

    @Override
    public boolean consumeOnce() {
        // Decrements first: retryTimes 3 answers true, true, false; a count of zero or below
        // became 1, so its first call is false.
        remainChances--;
        return this.remainChances > 0;
    }
}
