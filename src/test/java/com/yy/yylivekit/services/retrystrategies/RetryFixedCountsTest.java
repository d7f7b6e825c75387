/*
 * Checks that RetryFixedCounts(3, …) allows two retries and then refuses every later one, and that
 * a count of 0 refuses at once.
 */
package com.yy.yylivekit.services.retrystrategies;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RetryFixedCountsTest {

    @Test
    public void countsDownItsChances() {
        RetryFixedCounts retry = new RetryFixedCounts(3, 500);
        assertTrue(retry.consumeOnce());
        assertTrue(retry.consumeOnce());
        assertFalse(retry.consumeOnce());
        assertFalse(retry.consumeOnce());

        assertFalse(new RetryFixedCounts(0, 500).consumeOnce());
    }
}
