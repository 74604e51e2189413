/*
 * Setters create entries on demand, so changing any field of an unknown URL adds a new newest
 * entry and can push out the eldest. Status changes go to statusListener. writeTo and readFrom
 * save and restore only the items through Java serialization, and mergeFrom folds another map in.
 */
package com.norlevia.app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache file, keyed by the URL they are downloaded from, in the order they
 * were added. Past maxEntries the eldest item is purged and its file deleted.
 *
 * Its methods are synchronized, since the saver and updater services read and change a map on their
 * worker threads while the AudioCacheService uses it on the main thread.
 */
public class AudioCacheMap {

    // Told whether a purged item's file was deleted
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * With maxEntries 0, every entry added is purged at once. So setters leave EMPTY empty, and
     * getItem on it always returns a fresh placeholder.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheController.StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int maxEntries, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put, with the new entry already counted. Example: with
                // maxEntries 2 and keys a and b, adding c makes size 3, so a is purged and
                // removed.
                if (size() <= maxEntries)
                    return false;
                purge(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    private void purge(String key, String path) {
        // A placeholder that never got a path has no file to delete
        if (path != null && path.length() > 0) {
            File file = new File(path);
            // A file that is already gone counts as deleted, so the callback reports true for it.
            boolean deleted = !file.exists() || file.delete();
            if (deleteCallback != null)
                deleteCallback.onDeleted(key, path, deleted);
        }
    }

    // The entry for the key, made when there is none yet
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    // True for any entry, even a placeholder
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    // True for an entry whose file was downloaded
    public synchronized boolean containsItem(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    // The name is made from the whole key, so two URLs that end alike still get their own files
    public String createFilePath(String key) {
        // nameUUIDFromBytes is deterministic, so the same URL always maps to the same file name;
        // getBytes uses the platform default charset.
        String name = UUID.nameUUIDFromBytes(key.getBytes()).toString();
        return new File(getDirectory(), name).getPath();
    }

    public synchronized String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    // The map has no Context: java.io.tmpdir is the app's cache directory on Android
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        // The listener runs on the calling thread while this map's lock is held.
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setValue(String key, int value) {
        item(key).value = value;
    }

    public synchronized void setValueAndStatus(String key, int value, CacheItem.Status status) {
        // Both calls run under one hold of the reentrant lock, so the listener already sees the
        // new value.
        setValue(key, value);
        setStatus(key, status);
    }

    // The other map's items come into this one and replace those with the same key
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // putAll goes through put, so the size limit still applies and can purge entries. A
            // key already present keeps its old position but takes the other map's CacheItem,
            // which both maps then share.
            items.putAll(other.items);
        }
    }

    // Saves the items, not the callbacks
    public synchronized void writeTo(OutputStream out) throws IOException {
        ObjectOutputStream objects = new ObjectOutputStream(out);
        // A plain copy is written because the anonymous subclass refers to this map, which is not
        // Serializable and would make writeObject fail; the copy keeps the order.
        objects.writeObject(new LinkedHashMap<>(items));
        objects.flush();
    }

    @SuppressWarnings("unchecked")
    public synchronized void readFrom(InputStream in) throws IOException {
        try {
            // Read items are added to the present ones, not swapped in for them. If the file holds
            // more than maxEntries, the eldest are purged. The cast checks only that a Map was
            // read.
            items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Not an audio cache file", e);
        }
    }
}
