/*
 * Handles only the SET_DOWNLOADED action. It takes the map that AudioCacheService has registered
 * under the filename, or reads the file into a new map, then sets the key's path, saved flag and
 * DOWNLOADED status and writes the whole map back. It then broadcasts SAVED with the path and the
 * autoplay extras passed through, or ERROR, and both carry the key.
 */
package com.telvirix.imam;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

//The foreground service that records a finished download in a cache file that is no longer the current one.
public class AudioCacheUpdater extends IntentService {

    //Apart from the download and saver notifications
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Each start by startForegroundService must be answered by startForeground
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without sending a broadcast.
        if (!"com.telvirix.imam.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.telvirix.imam.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.telvirix.imam.extra.KEY");
        String path = intent.getStringExtra("com.telvirix.imam.extra.PATH");
        Intent broadcast;
        try {
            //Use the map registered under the filename, else the file's own
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                map.read(this, filename);
            }
            // setPath deletes the file at the key's earlier path when that differs from the new
            // one; each setter copies the item's other fields, so the old progress is kept.
            map.setPath(key, path);
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(this, filename);
            broadcast = new Intent("com.telvirix.imam.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.telvirix.imam.extra.PATH", path);
            broadcast.putExtra("com.telvirix.imam.extra.AUTOPLAY", intent.getBooleanExtra("com.telvirix.imam.extra.AUTOPLAY", false));
            broadcast.putExtra("com.telvirix.imam.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.telvirix.imam.extra.AUTOPLAY_INTENT"));
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcast = new Intent("com.telvirix.imam.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telvirix.imam.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
