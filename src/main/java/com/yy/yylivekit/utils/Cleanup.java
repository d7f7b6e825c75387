/*
 * Collects named cleanup actions on a stack and runs them in reverse push order when flushed.
 * Names added as filters are skipped during the next flush only, because the filter set is cleared
 * once the stack is empty. Only operations that actually run are reported to the optional
 * callback.
 */
package com.yy.yylivekit.utils;

import com.yy.yylivekit.log.YLKLog;
import com.yyproto.utils.FP;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import junit.framework.Assert;

public class Cleanup {

    private static final String TAG = "Cleanup";

    private final String groupName;
    private final Stack<Operation> cleanings;
    private final Set<String> filterSet;

    public Cleanup(String groupName) {
        this.groupName = groupName;
        this.cleanings = new Stack<>();
        this.filterSet = new HashSet<>();
    }

    public void push(String desc, Runnable runnable) {
        // A null runnable fails the assertion here, not later during flush.
        Assert.assertNotNull(runnable);
        cleanings.push(new Operation(desc, runnable));
    }

    public void addFilter(String name) {
        filterSet.add(name);
    }

    public void flush(FlushCallback callback) {
        YLKLog.i(TAG, "flush() called with: cleanings = [" + FP.size(cleanings) + "]");
        // Filtered operations are still popped, so they are discarded rather than kept for a later
        // flush.
        while (!cleanings.isEmpty()) {
            Operation op = cleanings.pop();

            String cleanupName = op.name;
            // A null name is matched against filters as the empty string, but the callback still
            // receives the original null.
            if (op.name == null) {
                cleanupName = "";
            }

            YLKLog.i("YLK", groupName + " | " + cleanupName);
            if (!filterSet.contains(cleanupName)) {
                op.runnable.run();
                if(callback != null) {
                    callback.onFlushOperation(op.name);
                }
            }
        }
        filterSet.clear();
    }

    private class Operation {

        private final String name;
        private final Runnable runnable;

        Operation(String name, Runnable runnable) {
            this.name = name;
            this.runnable = runnable;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Operation operation = (Operation) o;

            return name.equals(operation.name);

        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }

    public interface FlushCallback {

        void onFlushOperation(String operationName);
    }
}
