/*
 * New items start READY with the empty path, which AudioCacheMap.purge treats as having no file to
 * delete.
 */
package com.norlevia.app;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap. Serializable, since the map is saved with its items.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int value;
    public boolean downloaded;   // True once the file at filePath holds the download
    public String filePath = "";

    // A placeholder for a key that has no entry
    public static CacheItem empty() {
        return new CacheItem();
    }
}
