package com.telvirix.imam;

//One key's entry in an AudioCacheMap: the path of its file, whether the file was saved, its status and download progress.
public class CacheItem {

    //The states a cached key goes through
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    //Items are not changed once made: the map puts a new one for each change
    public final String path;
    public final boolean saved;
    public final CacheStatus status;
    public final int progress;

    CacheItem(String path, boolean saved, CacheStatus status, int progress) {
        this.path = path;
        this.saved = saved;
        this.status = status;
        this.progress = progress;
    }

    //The item for a key that a map lacks: no path, not saved and ready
    public static CacheItem empty() {
        return new CacheItem("", false, CacheStatus.READY, 0);
    }
}
