/*
 * Stand-in for the native meeting engine (the maker's closed C++ library, not to be had here).
 * The Shadow* classes beside this one take the place of the engine's JNI functions: each native
 * method of com.qualerex.tool only records its call here, in order, with its arguments.
 */
package com.qualerex.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class EngineRecord {
    private EngineRecord() {}

    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> sCalls = new ArrayList<>();

    static synchronized void add(String name, Object... args) {
        sCalls.add(new Call(name, args));
    }

    /** The calls so far, oldest first. */
    public static synchronized List<Call> calls() {
        return new ArrayList<>(sCalls);
    }

    public static synchronized void clear() {
        sCalls.clear();
    }
}
