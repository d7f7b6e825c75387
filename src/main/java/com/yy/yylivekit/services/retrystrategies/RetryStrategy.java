package com.yy.yylivekit.services.retrystrategies;

/**
 * How long to wait for a reply, and whether one more attempt is allowed.
 */
public interface RetryStrategy {

    /**
     * How long one attempt waits for its reply, in milliseconds.
     */
    long intervalMillis();

    /** Uses up one retry; true when a retry is still allowed. */
    boolean consumeOnce();
}
