/* Stand-in for the native engine's frame callbacks (see EngineRecord). */
package com.qualerex.stubs;

import com.qualerex.tool.CRH264Decoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CRH264Decoder.class)
public class ShadowCRH264Decoder {
    /**
     * The 17 floats of the texture info: the texture id, then the transform matrix, read from
     * memory in the machine's byte order, as native code reads them.
     */
    private static float[] floats(ByteBuffer textureInfo) {
        FloatBuffer buffer = textureInfo.duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer();
        float[] values = new float[17];
        buffer.get(0, values);
        return values;
    }

    @Implementation
    protected void onVideoFrameAvailable(long handler, int width, int height, ByteBuffer textureInfo) {
        EngineRecord.add("onVideoFrameAvailable", handler, width, height, floats(textureInfo));
    }

    @Implementation
    protected void onMediaFrameAvailable(long handler, int width, int height, ByteBuffer textureInfo) {
        EngineRecord.add("onMediaFrameAvailable", handler, width, height, floats(textureInfo));
    }

    @Implementation
    protected void onScreenShareFrameAvailable(long handler, int width, int height, ByteBuffer textureInfo) {
        EngineRecord.add("onScreenShareFrameAvailable", handler, width, height, floats(textureInfo));
    }
}
