/*
 * Checks CRDecoderMgr under Robolectric. Each created decoder must get its own OES texture id and
 * be found again by that id. A frame reported through a decoder's SurfaceTexture must reach the
 * engine callback for its type, carrying the handle, the size and a 17-float info array. Removed
 * decoders must leave the registry and produce no callbacks. The manager is process-wide, so setUp
 * empties both it and the record, and tests wait through Engine.await or syncGL before asserting.
 */
package com.qualerex.tool;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.qualerex.stubs.EngineRecord;
import com.qualerex.stubs.EngineRecord.Call;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CRDecoderMgrTest {
    /**
     * getInstance returns the shared manager, so decoders persist between tests unless setUp
     * clears them.
     */
    private final CRDecoderMgr mgr = CRDecoderMgr.getInstance();

    @Before
    public void setUp() {
        // Removes decoders left by earlier tests in the same process, and EngineRecord.clear
        // empties the callback record that the assertions count.
        mgr.removeAllDecoder();
        EngineRecord.clear();
    }

    private static int textureId(CRH264Decoder decoder) {
        // Reads the private field directly; after removal it reads -1, as the last test checks.
        return ReflectionHelpers.getField(decoder, "mOESTextureID");
    }

    /** A frame as the platform reports it: through the SurfaceTexture's listener. */
    private static void frame(CRH264Decoder decoder) {
        // Calls SurfaceTexture's private postEventFromNative with a weak reference to the
        // decoder's texture, which dispatches to its frame listener.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(decoder.mSurfaceTexture)));
    }

    /** Waits until the GL thread has run everything posted before. */
    private static void syncGL() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The GL thread runs posts in order, so when this task counts down, every earlier post has
        // finished.
        CRGLEnv.getInstance().runOnGLThread(done::countDown);
        // Fails after 5 seconds instead of hanging if the GL thread is stuck.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void createRegistersDecodersWithSurfaces() {
        CRH264Decoder video = mgr.createVideoDecoder(11);
        Surface surface = video.getSurface();
        CRH264Decoder share = mgr.createScreenShareDecoder(12);
        assertNotNull(share.getSurface());
        assertNotNull(surface);
        // Each decoder allocates its own texture, and that id is also its registry key.
        assertNotEquals(textureId(video), textureId(share));
        assertSame(video, mgr.getDecoder(textureId(video)));
        assertSame(share, mgr.getDecoder(textureId(share)));
    }

    @Test
    public void framesReachTheCallbackOfTheirType() throws Exception {
        // The callback names follow the creation order below: video, media, then screen share.
        String[] callbacks = { "onVideoFrameAvailable", "onMediaFrameAvailable", "onScreenShareFrameAvailable" };
        CRH264Decoder[] decoders = { mgr.createVideoDecoder(21), mgr.createMediaDecoder(22),
                mgr.createScreenShareDecoder(23) };
        for (int i = 0; i < 3; i++) {
            decoders[i].getSurface();
            // Heights 360, 361 and 362 differ, so no callback can match another decoder's by
            // accident.
            decoders[i].onFrameSize(640, 360 + i);
            frame(decoders[i]);
            Call call = Engine.await(callbacks[i]);
            // The first argument is the creation handle as a long: 21, 22 and 23.
            assertEquals(21L + i, call.args[0]);
            assertEquals(640, call.args[1]);
            assertEquals(360 + i, call.args[2]);
            float[] info = (float[]) call.args[3];
            // info[0] carries the texture id as a float; the other 16 values are not checked here.
            assertEquals(17, info.length);
            assertEquals(textureId(decoders[i]), info[0], 0);
        }
        // Exactly one callback per frame, with no duplicates.
        assertEquals(3, EngineRecord.calls().size());
    }

    @Test
    public void releasedDecodersAreDroppedAndGetNoFrames() throws Exception {
        CRH264Decoder a = mgr.createVideoDecoder(31);
        CRH264Decoder b = mgr.createVideoDecoder(32);
        CRH264Decoder c = mgr.createVideoDecoder(33);
        c.getSurface();
        int idA = textureId(a), idC = textureId(c);
        // Three forms of removal: by texture id, by decoder object, and by an id that was never
        // issued, which must not throw.
        mgr.removeDecoder(idA);
        mgr.removeDecoder(b);
        mgr.removeDecoder(-5);
        assertNull(mgr.getDecoder(idA));
        assertSame(c, mgr.getDecoder(idC));
        mgr.removeAllDecoder();
        assertNull(mgr.getDecoder(idC));

        // Frames are reported for the removed decoders a and c, and for a also through a direct
        // onDecFrameAvailable call.
        frame(a);
        a.onDecFrameAvailable(a.mSurfaceTexture);
        frame(c);
        // Lets any GL-thread work from those frames finish before checking that no callback
        // arrived.
        syncGL();
        assertTrue(Engine.calls("onVideoFrameAvailable").isEmpty());
        // Removal resets the texture id to -1 and releases the Surface, so isValid turns false.
        assertEquals(-1, textureId(b));
        assertFalse(c.mSurface.isValid());
    }
}
