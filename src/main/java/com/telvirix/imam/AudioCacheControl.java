package com.telvirix.imam;

import android.app.PendingIntent;

//The calls through which components control the audio cache, as AudioCacheService implements them.
public interface AudioCacheControl {

    //Told of each status set on a cached key
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean requestDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    void setProgress(String key, int percent);

    void setSaved(String key, boolean saved);

    void setStatus(String key, CacheItem.CacheStatus status);
}
