/* Stand-in for the native engine's device-event callbacks (see EngineRecord). */
package com.qualerex.stubs;

import com.qualerex.tool.MeetingTool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MeetingTool.class)
public class ShadowMeetingTool {
    @Implementation
    protected void usbDeviceChanged() {
        EngineRecord.add("usbDeviceChanged");
    }

    @Implementation
    protected void hdInfoChanged() {
        EngineRecord.add("hdInfoChanged");
    }

    @Implementation
    protected void screenStateChanged(boolean on) {
        EngineRecord.add("screenStateChanged", on);
    }

    @Implementation
    protected void networkChanged() {
        EngineRecord.add("networkChanged");
    }

    @Implementation
    protected void bluetoothHeadsetChanged(boolean on) {
        EngineRecord.add("bluetoothHeadsetChanged", on);
    }

    @Implementation
    protected void headsetChanged(boolean on, boolean hasMicrophone) {
        EngineRecord.add("headsetChanged", on, hasMicrophone);
    }

    @Implementation
    protected void phoneCallStateChanged(int state, String number) {
        EngineRecord.add("phoneCallStateChanged", state, number);
    }

    @Implementation
    protected void updateEngVolume() {
        EngineRecord.add("updateEngVolume");
    }

    @Implementation
    protected void javaLog(int logLevel, String log) {
        EngineRecord.add("javaLog", logLevel, log);
    }
}
