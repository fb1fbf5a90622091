/*
 * Two native methods with no Java body, so calling them requires the engine's native library to be
 * loaded.
 */
package com.qualerex.tool;

/**
 * Requests from other apps that MeetingMgrHelper hands on to the native engine.
 */
public class ADTool {
    public static native void getAdvPolicy();
    public static native void callExpert();
}
