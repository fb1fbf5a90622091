/* Stand-in for the native engine's ADTool entry points (see EngineRecord). */
package com.qualerex.stubs;

import com.qualerex.tool.ADTool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ADTool.class)
public class ShadowADTool {
    @Implementation
    protected static void getAdvPolicy() {
        EngineRecord.add("getAdvPolicy");
    }

    @Implementation
    protected static void callExpert() {
        EngineRecord.add("callExpert");
    }
}
