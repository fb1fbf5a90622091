/*
 * Lazily builds one process-wide EGL setup at the first getInstance: a dedicated HandlerThread
 * plus an OpenGL ES 2 context bound to a 1x1 pbuffer surface. Work reaches that thread through
 * runOnGLThread, which only posts, or through makeCurrent(Runnable), which binds the context
 * before the task runs. makeCurrent() binds the context on whatever thread calls it.
 */
package com.qualerex.tool;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * The shared GL environment: an OpenGL ES 2 context on a 1x1 pbuffer, and the thread that uses
 * it.
 */
public class CRGLEnv {
    private static CRGLEnv mInstance = null;

    /**
     * synchronized so that two first callers cannot build two threads and two contexts.
     */
    public static synchronized CRGLEnv getInstance() {
        if (mInstance == null)
        {
            mInstance = new CRGLEnv();
        }

        return mInstance;
    }

    private final Handler mHandler;
    private final EGLDisplay mDisplay;
    private final EGLContext mContext;
    private final EGLSurface mSurface;

    private CRGLEnv() {
        HandlerThread thread = new HandlerThread("CRGLEnv");
        thread.start();
        // The Handler is tied to the new thread's Looper, so posted tasks run there one at a time
        // in posting order.
        mHandler = new Handler(thread.getLooper());

        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(mDisplay, version, 0, version, 1);

        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one matching config, and configs[0] is shared by the context and the
        // pbuffer below.
        EGL14.eglChooseConfig(mDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0);

        int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        // EGL_NO_CONTEXT means this context shares objects with no other context.
        mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);

        // A 1x1 pbuffer gives eglMakeCurrent a surface without needing any window.
        int[] surfaceAttribs = { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE };
        mSurface = EGL14.eglCreatePbufferSurface(mDisplay, configs[0], surfaceAttribs, 0);
        CRLog.i("CRGLEnv created context:" + mContext);
    }

    /**
     * Makes the shared context current on the calling thread.
     */
    public boolean makeCurrent() {
        // Returns false if EGL refuses, for example when the context is already current on another
        // thread.
        return EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
    }

    /**
     * Runs the task later on the GL thread, with the context current.
     */
    public void makeCurrent(final Runnable task) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The result of makeCurrent is not checked, so the task runs either way.
                makeCurrent();
                task.run();
            }
        });
    }

    public void runOnGLThread(Runnable task) {
        // Unlike makeCurrent(Runnable), this does not bind the context, so the task sees whatever
        // was last made current on the GL thread.
        mHandler.post(task);
    }
}
