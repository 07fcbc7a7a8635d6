/*
 * Stand-in for the Matisse media picker, which no registry serves: only what MediaChooserAction
 * calls. The kinds of media that the picker lists.
 */
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

public enum MimeType {
    IMAGE("image/"), VIDEO("video/");

    public final String prefix;

    MimeType(String prefix) {
        this.prefix = prefix;
    }

    public static Set<MimeType> ofAll() {
        return EnumSet.allOf(MimeType.class);
    }

    public static Set<MimeType> ofImage() {
        return EnumSet.of(IMAGE);
    }

    public static Set<MimeType> ofVideo() {
        return EnumSet.of(VIDEO);
    }
}
