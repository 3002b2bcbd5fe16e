/*
 * Holds a tag fixed at construction and hands it back; nothing else is kept.
 */
package com.melvadex.libsmileid.core;

/**
 * A job's configuration, saved under the job's tag.
 */
public class SIDConfigCache {
    private final String tag;

    public SIDConfigCache(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
