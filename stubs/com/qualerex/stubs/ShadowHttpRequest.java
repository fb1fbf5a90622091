/* Stand-in for the native engine's HTTP callbacks (see EngineRecord). */
package com.qualerex.stubs;

import com.qualerex.tool.HttpRequest;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HttpRequest.class)
public class ShadowHttpRequest {
    @Implementation
    protected void sendRequestComplete(long objPtr) {
        EngineRecord.add("sendRequestComplete", objPtr);
    }

    @Implementation
    protected void sendContentComplete(long objPtr, int datLen) {
        EngineRecord.add("sendContentComplete", objPtr, datLen);
    }

    @Implementation
    protected void readDataComplete(long objPtr, byte[] data, int length) {
        EngineRecord.add("readDataComplete", objPtr, Arrays.copyOf(data, Math.max(length, 0)), length);
    }

    @Implementation
    protected void httpHeaderAvaliable(long objPtr, int contentLength) {
        EngineRecord.add("httpHeaderAvaliable", objPtr, contentLength);
    }

    @Implementation
    protected void httpRequestFailed(long objPtr, int errCode) {
        EngineRecord.add("httpRequestFailed", objPtr, errCode);
    }
}
