/*
 * Process-wide registry that creates H.264 decoders of three kinds and tracks the live ones by
 * their OES texture id. Each decoder adds itself through addDecoder once its texture exists. The
 * removal methods release a decoder before dropping it, so the map only holds decoders not yet
 * torn down through this class. All map access is synchronized on the single instance.
 */
package com.qualerex.tool;

import java.util.Collection;
import java.util.HashMap;

public class CRDecoderMgr {
    private static final String TAG = "CRDecoderMgr";

    private static CRDecoderMgr mInstance = null;
    private CRDecoderMgr() {}

    /**
     * Lazily builds the single instance; making the static method synchronized keeps concurrent
     * first callers from creating two.
     */
    public static synchronized CRDecoderMgr getInstance() {
        if (mInstance == null)
        {
            mInstance = new CRDecoderMgr();
        }

        return mInstance;
    }

    /**
     * The three factories differ only in the type constant, which later picks the native callback
     * that receives frames; the decoder registers itself, not the factory.
     */
    public CRH264Decoder createVideoDecoder(long handlerPtr) {
        return new CRH264Decoder(handlerPtr, CRH264Decoder.TYPE_VIDEO);
    }

    public CRH264Decoder createMediaDecoder(long handlerPtr) {
        return new CRH264Decoder(handlerPtr, CRH264Decoder.TYPE_MEDIA);
    }

    public CRH264Decoder createScreenShareDecoder(long handlerPtr) {
        return new CRH264Decoder(handlerPtr, CRH264Decoder.TYPE_SCREENSHARE);
    }

    private HashMap<Integer, CRH264Decoder> mH264Decoders = new HashMap<>();

    /**
     * Returns null when no decoder uses that texture id.
     */
    public synchronized CRH264Decoder getDecoder(Integer key) {
        return mH264Decoders.get(key);
    }

    protected synchronized void addDecoder(int textureID, CRH264Decoder decoder) {
        mH264Decoders.put(textureID ,decoder);
        CRLog.i(TAG + " addDecoder:" + mH264Decoders.size());
    }

    /**
     * An unknown key releases nothing and leaves the map unchanged.
     */
    protected synchronized void removeDecoder(Integer key) {
        CRH264Decoder decoder = mH264Decoders.get(key);
        if (decoder != null)
        {
            decoder.release();
        }
        
        mH264Decoders.remove(key);
        CRLog.i(TAG + " removeDecoder:" + mH264Decoders.size());
    }

    protected synchronized void removeDecoder(CRH264Decoder decoder) {
        if (decoder == null) return;
        decoder.release();
        // the map is keyed by texture id, so remove the entry by its value
        mH264Decoders.values().remove(decoder);
        CRLog.i(TAG + " removeDecoder:" + mH264Decoders.size());
    }

    public synchronized void removeAllDecoder() {
        Collection<CRH264Decoder> values = mH264Decoders.values();
        for (CRH264Decoder decoder : values) {
            if (decoder == null) continue;
            decoder.release();
        }
        // The size is logged before clear, so it reports how many entries are being dropped.
        CRLog.i(TAG + " removeAllDecoder:" + mH264Decoders.size());
        mH264Decoders.clear();
    }
}
