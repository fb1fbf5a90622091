/*
 * Holds a preview SurfaceTexture plus an overridable size-change hook.
 */
package com.qualerex.tool;

import android.graphics.SurfaceTexture;
import android.util.Size;

public class PreviewConfig {
    protected void onPreviewSizeChanged(Size previewSize) {

    }

    public SurfaceTexture previewTexture = null;
}
