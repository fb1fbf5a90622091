/* Stand-in for the native engine's meeting-state callbacks (see EngineRecord). */
package com.qualerex.stubs;

import com.qualerex.tool.MeetingMgrHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MeetingMgrHelper.class)
public class ShadowMeetingMgrHelper {
    @Implementation
    protected void onMonitorRsp(int cruise) {
        EngineRecord.add("onMonitorRsp", cruise);
    }

    @Implementation
    protected void onMeetingEnd() {
        EngineRecord.add("onMeetingEnd");
    }

    @Implementation
    protected void onMeetingRunning(int cruise) {
        EngineRecord.add("onMeetingRunning", cruise);
    }

    @Implementation
    protected void onMeetingLogging(int cruise) {
        EngineRecord.add("onMeetingLogging", cruise);
    }

    @Implementation
    protected void onSubMeetingMode(int cruise) {
        EngineRecord.add("onSubMeetingMode", cruise);
    }
}
