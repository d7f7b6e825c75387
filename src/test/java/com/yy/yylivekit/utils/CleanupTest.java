/*
 * Checks Cleanup's undo stack: each step appends its name to ran when it runs and the flush
 * callback appends to reported, so run order and reports can be compared across two flushes.
 */
package com.yy.yylivekit.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CleanupTest {

    private final List<String> ran = new ArrayList<>();
    private final List<String> reported = new ArrayList<>();

    private Runnable step(final String name) {
        return new Runnable() {
            @Override
            public void run() {
                ran.add(name);
            }
        };
    }

    private final Cleanup.FlushCallback callback = new Cleanup.FlushCallback() {
        @Override
        public void onFlushOperation(String operationName) {
            reported.add(operationName);
        }
    };

    @Test
    public void flushUndoesInReverseOrderAndSkipsFilteredStepsOnce() {
        Cleanup cleanup = new Cleanup("test");
        cleanup.push("a", step("a"));
        cleanup.push("b", step("b"));
        cleanup.push(null, step("null"));
        cleanup.push("c", step("c"));
        cleanup.addFilter("b");
        cleanup.addFilter("");

        // Reverse order is c, null, b, a; b and the null-named step are skipped.
        cleanup.flush(callback);
        assertEquals(List.of("c", "a"), ran);
        assertEquals(List.of("c", "a"), reported);

        cleanup.push("b", step("b"));
        // Only the new b runs: earlier steps are gone, the b filter no longer applies, and a null
        // callback is accepted.
        cleanup.flush(null);
        assertEquals(List.of("c", "a", "b"), ran);
    }
}
