/*
 * Bridges decoder output to native code through an OES texture. The constructor asks CRGLEnv to
 * create the texture, SurfaceTexture and Surface, then registers with CRDecoderMgr and wakes any
 * getSurface caller waiting on mFrameSyncObject. Each frame posted to the SurfaceTexture reaches
 * onDecFrameAvailable, which latches it into the texture. It then hands the texture id, the
 * transform matrix and the last size from onFrameSize to the native callback chosen by the type.
 * release tears the GL objects down and stops further frames.
 */
package com.qualerex.tool;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class CRH264Decoder {
    protected static final int TYPE_VIDEO = 0;
    protected static final int TYPE_MEDIA = 1;
    protected static final int TYPE_SCREENSHARE = 3;

    /**
     * Zero until onFrameSize has run, so frames arriving earlier are reported with a 0x0 size.
     */
    private int width = 0;
    private int height = 0;

    /**
     * Stays -1 until the GL setup runs, and again after release; onDecFrameAvailable treats any
     * negative value as no live texture.
     */
    private int mOESTextureID = -1;
    public SurfaceTexture mSurfaceTexture = null;
    public Surface mSurface = null;

    private final int mType;
    /**
     * Native handle passed unchanged as the first argument of every native callback.
     */
    private long mHandlerPtr = 0;

    private Object mFrameSyncObject = new Object();     // guards mSurface

    CRH264Decoder(long handlerPtr, int type) {
        this.mType = type;
        this.mHandlerPtr = handlerPtr;

        CRGLEnv.getInstance().makeCurrent(new Runnable() {
            @Override
            public void run() {
                mOESTextureID = CRGLHelper.createOESTextureID();
                mSurfaceTexture = new SurfaceTexture(mOESTextureID);
                mSurface = new Surface(mSurfaceTexture);
                mSurfaceTexture.setOnFrameAvailableListener(mFrameAvailableListener);

                CRLog.i("CRH264Decoder create mOESTextureID:" + mOESTextureID);
                CRDecoderMgr.getInstance().addDecoder(mOESTextureID, CRH264Decoder.this);

                // Notifies under the same lock that getSurface waits on, so a caller blocked there
                // returns as soon as mSurface is set.
                synchronized(mFrameSyncObject) {
                    try {
                        mFrameSyncObject.notifyAll();
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    /**
     * The id is reset to -1 first so onDecFrameAvailable drops later frames; the Surface, the
     * SurfaceTexture and the texture with the captured id are released, ignoring failures.
     */
    public synchronized void release() {
        // Captured before the reset because the runnable must delete the old texture while the
        // field already reads -1.
        final int textureID = mOESTextureID;
        mOESTextureID = -1;

        CRGLEnv.getInstance().makeCurrent(new Runnable() {
            @Override
            public void run() {
                CRLog.i("CRH264Decoder release mOESTextureID:" + textureID);

                try {
                    mSurfaceTexture.setOnFrameAvailableListener(null);
                    mSurface.release();
                    mSurfaceTexture.release();
                    CRGLHelper.deleteTextureID(textureID);
                } catch (Exception e) {

                }

                CRLog.i("CRH264Decoder release end textureID:" + textureID);
            }
        });
    }

    public synchronized void onFrameSize(final int width, final int height) {
        CRGLEnv.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                CRH264Decoder.this.width = width;
                CRH264Decoder.this.height = height;
            }
        });
    }

    public synchronized Surface getSurface() {
        synchronized(mFrameSyncObject) {
            // If the GL setup has not run yet, this waits at most 1000 ms; after a timeout, or if
            // setup never runs, null is returned, so callers must check the result.
            if (mSurface == null)
            {
                try {
                    long time = SystemClock.elapsedRealtime();
                    mFrameSyncObject.wait(1000);    // wait up to 1s for the GL thread to create the surface
                    CRLog.i("CRH264Decoder getSurface wait time:" + (SystemClock.elapsedRealtime() - time));
                } catch (Exception e) {

                }
            }

            return mSurface;
        }
    }

    private SurfaceTexture.OnFrameAvailableListener mFrameAvailableListener =
            new SurfaceTexture.OnFrameAvailableListener() {
                public void onFrameAvailable(SurfaceTexture st) {
                    onDecFrameAvailable(st);
                }
            };

    public synchronized void onDecFrameAvailable(SurfaceTexture surfaceTexture) {
        // Skips frames both for a decoder that has been released and for one whose texture was
        // never created.
        if (mOESTextureID < 0)
        {
            return;
        }

        CRGLEnv.getInstance().makeCurrent();

        // A failed updateTexImage drops this frame without notifying native code.
        try {
            surfaceTexture.updateTexImage();    // may throw
        } catch (Exception e) {
            return;
        }

        float[] mtx = new float[16];
        surfaceTexture.getTransformMatrix(mtx);

        // 17 floats: texture id followed by the 4x4 transform matrix, in the byte order native code reads
        ByteBuffer textureInfoBuffer = ByteBuffer.allocateDirect(17*4).order(ByteOrder.nativeOrder());
        FloatBuffer textureInfo = textureInfoBuffer.asFloatBuffer();
        // Layout of the 68-byte buffer: float 0 holds the texture id converted to float, then
        // position(1) makes the bulk put fill floats 1 to 16 with the matrix.
        textureInfo.put(0, mOESTextureID);
        textureInfo.position(1);
        textureInfo.put(mtx);

        // A type outside the three constants sends nothing to native code.
        if (mType == CRH264Decoder.TYPE_VIDEO)
        {
            onVideoFrameAvailable(mHandlerPtr, width, height, textureInfoBuffer);
        } else if (mType == CRH264Decoder.TYPE_MEDIA) {
            onMediaFrameAvailable(mHandlerPtr, width, height, textureInfoBuffer);
        }  else if (mType == CRH264Decoder.TYPE_SCREENSHARE) {
            onScreenShareFrameAvailable(mHandlerPtr, width, height, textureInfoBuffer);
        }
    }

    private native void onVideoFrameAvailable(long handler, int width, int height, ByteBuffer textureInfo);
    private native void onMediaFrameAvailable(long handler, int width, int height, ByteBuffer textureInfo);
    private native void onScreenShareFrameAvailable(long handler, int width, int height, ByteBuffer textureInfo);
}
