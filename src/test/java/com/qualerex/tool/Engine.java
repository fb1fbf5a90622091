/*
 * Test helper that reads EngineRecord after idling the main Looper, because engine callbacks are
 * posted there. calls filters the record by name, and await polls until a given number of such
 * calls exist. events returns the record, minus javaLog entries, as strings.
 */
package com.qualerex.tool;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualerex.stubs.EngineRecord;
import com.qualerex.stubs.EngineRecord.Call;

import java.util.ArrayList;
import java.util.List;

/** Reads the engine stand-in's record, running the main Looper as the app would. */
final class Engine {
    static List<Call> calls(String name) {
        // Runs every task already due on the main Looper, so their records exist before the scan.
        shadowOf(Looper.getMainLooper()).idle();
        List<Call> found = new ArrayList<>();
        for (Call call : EngineRecord.calls()) {
            if (call.name.equals(name)) found.add(call);
        }
        return found;
    }

    /** Waits up to 10 s for the count-th call of that name. */
    static Call await(String name, int count) throws InterruptedException {
        // Counted, not timed: Robolectric's clock stands still in instrumented classes.
        for (int i = 0; i < 2000; i++) {
            List<Call> found = calls(name);
            // count is 1-based, so await(name, 2) returns the second call of that name; 2000
            // rounds of 5 ms give about 10 seconds.
            if (found.size() >= count) return found.get(count - 1);
            Thread.sleep(5);
        }
        // The message includes the whole record, so a failure shows what did arrive.
        throw new AssertionError("no " + name + " in " + EngineRecord.calls());
    }

    /** The record without the engine's log lines, after running the main Looper. */
    static List<String> events() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<>();
        // The string form of each entry, such as "onMeetingEnd[]", is what the tests compare
        // against.
        for (Call call : EngineRecord.calls()) if (!call.name.equals("javaLog")) events.add(call.toString());
        return events;
    }

    static Call await(String name) throws InterruptedException {
        // The same as asking for the first call of that name.
        return await(name, 1);
    }
}
