package com.telvirix.imam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

//The service that reads a private cache file into a new map and registers it with AudioCacheService under the filename.
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telvirix.imam.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(this, filename);
            //Registered before the broadcast, so that receivers find the map
            AudioCacheService.registerCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            //A file that cannot be read, or holds a status that does not exist
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.telvirix.imam.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telvirix.imam.extra.FILENAME", filename);
        //Carried back, so that the service knows whether to merge the map and delete the file
        broadcast.putExtra("com.telvirix.imam.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.telvirix.imam.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
