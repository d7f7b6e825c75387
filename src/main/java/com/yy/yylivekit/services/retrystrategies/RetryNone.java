package com.yy.yylivekit.services.retrystrategies;

/**
 * A single attempt that waits intervalMillis for its reply.
 */
public class RetryNone implements RetryStrategy {

    private final long intervalMillis;

    public RetryNone(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    @Override
    public long intervalMillis() {
        return intervalMillis;
    }

    @Override
    public boolean consumeOnce() {
        // Always false, so a failed attempt is never repeated.
        return false;
    }
}
