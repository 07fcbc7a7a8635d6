/*
 * Stand-in for the Matisse media picker, which no registry serves: only what MediaChooserAction
 * calls. from(..).choose(..) records the selection settings that MatisseActivity then reads, and
 * obtainResult reads the URIs the activity returns.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {
    public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";

    /** The settings of the last choose call, read by MatisseActivity. */
    public static Set<MimeType> mimeTypes = MimeType.ofAll();
    public static int maxSelectable = 1;

    public static Matisse from(Activity activity) {
        return new Matisse();
    }

    public static List<Uri> obtainResult(Intent data) {
        List<Uri> uris = data == null ? null : data.getParcelableArrayListExtra(EXTRA_RESULT_SELECTION);
        return uris == null ? new ArrayList<>() : uris;
    }

    public Matisse choose(Set<MimeType> mimeTypes) {
        Matisse.mimeTypes = mimeTypes;
        return this;
    }

    public Matisse countable(boolean countable) {
        return this;
    }

    public Matisse maxSelectable(int maxSelectable) {
        Matisse.maxSelectable = maxSelectable;
        return this;
    }

    public Matisse restrictOrientation(int orientation) {
        return this;
    }

    public Matisse thumbnailScale(float scale) {
        return this;
    }

    public Matisse capture(boolean enable) {
        return this;
    }

    public Matisse captureStrategy(CaptureStrategy captureStrategy) {
        return this;
    }

    public Matisse imageEngine(GlideEngine imageEngine) {
        return this;
    }
}
