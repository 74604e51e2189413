/*
 * Defines the listener a bound client of the audio cache hands the service to hear of item status
 * changes.
 */
package com.norlevia.app;

/**
 * What a bound client of the audio cache can hand to the service.
 */
public interface AudioCacheController {

    // Told of every status change of an item in the current cache map
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    // A null listener stops the updates
    void setStatusListener(StatusListener listener);
}
