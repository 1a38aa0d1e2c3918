package com.telvirix.imam;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//The map of cached audio files, keyed by the URI each was downloaded from, which reads and writes itself as a cache file.
public class AudioCacheMap {

    //A shared map for callers that have none of their own
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    //Told of each cached file that the map deletes itself
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    //Listeners set by the service that uses the map
    DeleteListener deleteListener;
    AudioCacheControl.StatusListener statusListener;

    //The items by key: savers and loaders use the map on their worker threads
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    //Adds all the items of another map, which replace this map's items for the same keys
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    //Returns the item for a key, or an empty one if the map lacks it
    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    //A key is cached once its file was saved
    public boolean isCached(String key) {
        return getItem(key).saved;
    }

    //Returns the path of a key's file, or "" for none
    public String getPath(String key) {
        return getItem(key).path;
    }

    public void setPath(String key, String path) {
        CacheItem item = getItem(key);
        items.put(key, new CacheItem(path, item.saved, item.status, item.progress));
        //The file at a replaced path no longer belongs to the cache, so delete it
        if (item.path.length() > 0 && !item.path.equals(path)) {
            File file = new File(item.path);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(key, item.path, deleted);
                }
            }
        }
    }

    public void setSaved(String key, boolean saved) {
        CacheItem item = getItem(key);
        items.put(key, new CacheItem(item.path, saved, item.status, item.progress));
    }

    public void setProgress(String key, int percent) {
        CacheItem item = getItem(key);
        items.put(key, new CacheItem(item.path, item.saved, item.status, percent));
    }

    //Sets the status, adding the item if missing, and tells the status listener
    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = getItem(key);
        items.put(key, new CacheItem(item.path, item.saved, status, item.progress));
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    //The folder downloads go to: the app's cache folder, which Android gives as java.io.tmpdir
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    //Returns a new path in the cache folder, named after the key's file name, that no file and no other key holds
    public String createPath(String key) {
        String name = AudioCacheService.fileNameOf(key);
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || isHeldByOther(key, file.getPath()); n++) {
            file = new File(getDirectory(), n + "_" + name);
        }
        return file.getPath();
    }

    //Tests whether a key other than the given one holds a path
    private boolean isHeldByOther(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    //Reads the items of the app's private cache file into the map
    void read(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                String path = in.readUTF();
                boolean saved = in.readBoolean();
                CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(in.readUTF());
                items.put(key, new CacheItem(path, saved, status, in.readInt()));
            }
        } finally {
            in.close();
        }
    }

    //Writes all the items to the app's private cache file, replacing it
    void write(Context context, String filename) throws IOException {
        //A copy, so that the count written matches the items written
        Map<String, CacheItem> copy = new HashMap<String, CacheItem>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.saved);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
