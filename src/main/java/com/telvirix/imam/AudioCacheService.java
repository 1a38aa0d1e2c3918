package com.telvirix.imam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

//The Service used to encapsulate a file cache, downloading, saving and loading the cache, and broadcasting the results.
public class AudioCacheService extends Service implements AudioCacheControl {

    //External status listener that is also told about status changes
    private AudioCacheControl.StatusListener externalListener;

    //The filename of the cache file currently being loaded or saved
    private String savingFilename;
    private String loadingFilename;

    //Receivers for the service's intents and parameters
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private ConnectivityChecker connectivityChecker;

    //Time and filename tracking variables
    private long lastChangeTime;
    private long lastSaveTime;
    private int downloadCount;
    /**
     * Saves and loads that arrive without a filename fall back to this value.
     */
    String currentFilename = "";
    /**
     * An empty value means no load is waiting.
     */
    private String queuedLoadFilename = ""; //A cache file to load once the running save has finished

    //The cache maps registered by filename
    private static Map<String, AudioCacheMap> cacheMaps;

    //A map listener that broadcasts deletes and errors
    private AudioCacheMap.DeleteListener mapDeleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public final void onDeleted(String filename, String path, boolean deleted) {
                    //Broadcast delete or error if unable to delete
                    if (deleted) {
                        //Broadcast the deletion
                        broadcastDeleted(filename, path);
                    } else {
                        //Broadcast an error to be shown to user (from a resource string)
                        broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    //The current map in use by the service
    AudioCacheMap currentMap = new AudioCacheMap(mapDeleteListener);

    /**
     * This is declared after currentMap, so the currentMap initializer does not attach it.
     * onCreate, setCurrent and the merge in the loader receiver attach it instead. It uses
     * broadcastManager, which is only set in onCreate, so it must not fire before then.
     */
    private AudioCacheControl.StatusListener statusListener =
            new AudioCacheControl.StatusListener() {
                @Override
                public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
                    // Stamping the change time here is what makes hasUnsavedChanges, and so
                    // saveIfChanged, treat the map as modified.
                    lastChangeTime = System.currentTimeMillis();
                    //Status changes are reported to local broadcast receivers
                    Intent intent = new Intent();
                    intent.setAction("com.telvirix.imam.AudioCache.broadcast.STATUS_CHANGE");
                    // Every broadcast from this service carries CATEGORY_DEFAULT. An intent only
                    // matches a filter that lists all of its categories, so receivers must include
                    // that category in their IntentFilter.
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.telvirix.imam.extra.STATUS", status.name());
                    intent.putExtra("com.telvirix.imam.extra.FILE", key);
                    broadcastManager.sendBroadcast(intent);
                    if (externalListener != null) {
                        // The external listener is called after the broadcast is queued, on the
                        // thread that changed the status.
                        externalListener.onStatusChanged(key, status);
                    }
                }
            };

    //Notification manager and builder for the download notification
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    //A set of keys being downloaded
    private Set<String> pendingDownloads;

    //Local broadcast manager
    LocalBroadcastManager broadcastManager;

    //Registers a CacheMap instance with the service under a filename key
    public static void registerCacheMap(String key, AudioCacheMap map) {
        // A null or empty key is ignored, and a null map unregisters the key. The registry is
        // static, so registrations outlive any single service instance.
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (map != null) {
                cacheMaps.put(key, map);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    //Static functions used mainly by external clients
    //Static function to get a registered cache map for a filename or return null if not registered
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    //Static function to test whether a filename is marked as not found in the SharedPreferences
    static boolean isNotFound(Context context, String filename) {
        // filename must not be null, and an empty filename is never reported as not found. The
        // flags are kept under "notfound_" plus the filename in the "AudioCacheService"
        // preferences, the same keys markNotFound writes.
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    //Save if the cache is newly modified
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            //Start a save service for it
            startSave(currentFilename, currentMap);
        }
    }

    //Start the AudioCacheSaver to save the contents of an AudioCacheMap to a cache file
    private void startSave(String filename, AudioCacheMap map) {
        // At most one save per filename is in flight. A repeat for the filename held in
        // savingFilename is dropped until the saver's SAVED, CANCELLED or ERROR broadcast clears
        // it. A null or empty filename, or a null map, is ignored.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            // The saver intent carries only the filename, so the map is put in the static registry
            // under that name before the saver starts.
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            //Register the map with the service under the filename
            registerCacheMap(filename, map);
            //Add the filename under the FILENAME extra
            intent.putExtra("com.telvirix.imam.extra.FILENAME", filename);
            //Remember the filename being saved
            savingFilename = filename;
            //Start the saver as a foreground service
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
            //Do not update the last save time until save completes
        }
    }

    //Static function to mark a filename as a known not found SharedPreference
    private static void markNotFound(Context context, String filename) {
        // apply() writes to disk asynchronously, but the in-memory preferences hold the flag at
        // once. An isNotFound call made right afterwards already sees true.
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    //Tests if the cache has newly modified and unsaved changes
    private boolean hasUnsavedChanges() {
        // Every status change stamps lastChangeTime, but lastSaveTime is stamped only when this
        // service's own save is confirmed. Both start at 0, so nothing counts as unsaved until the
        // first status change.
        return (lastChangeTime > lastSaveTime);
    }

    //Returns the foreground service notification
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is built once and reused, so text and progress set by earlier calls persist
        // until they are overwritten. download() resets the text to "" for each download it starts.
        if (notificationBuilder == null) {
            //Build the notification using compat Builder
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    //No ticker text
                    .setTicker("")
                    //Not necessary to distract again for every download...
                    .setOnlyAlertOnce(true)
                    //The service notification is not meant to be dismissed by users
                    .setOngoing(true)
                    //And it does not need the time
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    //Static function to pick the filename from a path
    static String fileNameOf(final String pathName) {
        // Returns the part after the last '/', or after the last '\' when there is no '/'. For
        // example, "/data/x/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives "b.mp3" and "a/b\c" gives
        // "b\c". A trailing separator gives "", and null gives "".
        String fileName = "";
        if (pathName != null) {
            //See if there is a UNIX separator in the filename/path
            int slashPos = pathName.lastIndexOf('/'); //UNIX
            if (slashPos < 0) {
                slashPos = pathName.lastIndexOf('\\'); //MS-DOS and WINDOWS
            }
            if (slashPos >= 0) {
                fileName = pathName.substring(slashPos + 1);
            } else {
                //There is none: simply use the name as the filename
                fileName = pathName;
            }
        }
        return fileName;
    }

    //Adds a key to the pending downloads set
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    //Broadcast a generic error message
    final void broadcastGenericError() {
        Intent intent = new Intent();
        //cause onReceive to be called on other receivers,
        intent.setAction("com.telvirix.imam.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //add the corresponding BUNDLE extras with relevant data
        intent.putExtra("com.telvirix.imam.extra.FILE", "");
        // and broadcast it
        broadcastManager.sendBroadcast(intent);
    }

    //Broadcast a message that a file is downloaded
    final void broadcastDownloaded(String fromuri, String topath) {
        Intent intent = new Intent();
        //cause onReceive to be called on other receivers,
        intent.setAction("com.telvirix.imam.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //add the corresponding BUNDLE extras with relevant data
        intent.putExtra("com.telvirix.imam.extra.FROM_URI", fromuri);
        intent.putExtra("com.telvirix.imam.extra.TO_PATH", topath);
        // and broadcast it
        broadcastManager.sendBroadcast(intent);
    }

    //Broadcast an error message for a key
    final void broadcastErrorFor(String key, String msg) {
        Intent intent = new Intent();
        //cause onReceive to be called on other receivers,
        intent.setAction("com.telvirix.imam.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //add the corresponding BUNDLE extras with relevant data
        intent.putExtra("com.telvirix.imam.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.telvirix.imam.extra.FILE", key);
        // and broadcast it
        broadcastManager.sendBroadcast(intent);
    }

    //Broadcast a message that a file is deleted
    final void broadcastDeleted(String fromuri, String topath) {
        Intent intent = new Intent();
        //cause onReceive to be called on other receivers,
        intent.setAction("com.telvirix.imam.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //add the corresponding BUNDLE extras with relevant data
        intent.putExtra("com.telvirix.imam.extra.FROM_URI", fromuri);
        intent.putExtra("com.telvirix.imam.extra.TO_PATH", topath);
        // and broadcast it
        broadcastManager.sendBroadcast(intent);
    }

    //Broadcast a cancellation occurred for a filename
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        //cause onReceive to be called on other receivers,
        intent.setAction("com.telvirix.imam.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //add the corresponding BUNDLE extras with relevant data
        intent.putExtra("com.telvirix.imam.extra.FILENAME", filename);
        // and broadcast it
        broadcastManager.sendBroadcast(intent);
    }

    //Broadcast a load action for a filename
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        //cause onReceive to be called on other receivers,
        intent.setAction("com.telvirix.imam.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //add the corresponding BUNDLE extras with relevant data
        intent.putExtra("com.telvirix.imam.extra.FILENAME", filename);
        // and broadcast it
        broadcastManager.sendBroadcast(intent);
    }

    //Remove a key from the pending downloads set, dropping the set once it is empty
    final void removePending(final String key) {
        // pendingDownloads is null whenever it would be empty, and isPending treats null as empty.
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    //Count one download as finished; when none are left, save and leave the foreground
    private void finishOne() {
        downloadCount--;
        // The count is clamped at 0, so surplus finish broadcasts cannot leave it negative.
        // stopForeground(true) also removes the download notification.
        if (downloadCount <= 0) {
            downloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    //Implementation of downloader for AudioCacheControl
    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A key already in pendingDownloads returns true without touching downloadCount or the
        // notification, so a repeated request is not counted twice.
        if (isPending(key)) {
            //File is already downloading or queued for downloading: do not enqueue twice or remove from queue!
            return true;
        }
        // Download the key to the map's preferred cache
        if (currentMap != null && key != null && key.length() > 0) {
            //Unless overwriting, check first - is this item cached already?
            if (!overwrite && currentMap.isCached(key)) {
                //Get the absolute path where the item is currently being cached
                String path = currentMap.getPath(key);
                //Does file exist?
                if (new File(path).exists()) {
                    //Mark this item as ready
                    currentMap.setStatus(key, CacheItem.CacheStatus.READY);
                    //Broadcast acknowledgement to listeners
                    Intent intent = new Intent();
                    //Set the action, which causes onReceive on receivers for that action
                    intent.setAction("com.telvirix.imam.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    //add the corresponding BUNDLE extras with relevant data
                    intent.putExtra("com.telvirix.imam.extra.FROM_URI", key);
                    intent.putExtra("com.telvirix.imam.extra.TO_PATH", path);
                    // and broadcast it
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Without connectivity nothing is queued and false is returned. The item's status is
            // left as it was.
            if (ConnectivityChecker.isAvailable()) {
                currentMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
                //Make sure the cache directory exists
                new File(currentMap.getDirectory()).mkdirs();
                // createPath picks the location and setPath records it. The TO_PATH extra below is
                // read back from the map, so it is the same path.
                String path = currentMap.createPath(key);
                currentMap.setPath(key, path);
                Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
                //Put the key in the FROM_URI extra
                i.putExtra("com.telvirix.imam.extra.FROM_URI", key);
                //Put the path where that item should be stored in the TO_PATH extra
                i.putExtra("com.telvirix.imam.extra.TO_PATH", currentMap.getPath(key));
                //Accept-Header
                i.putExtra("com.telvirix.imam.extra.ACCEPT_HEADER", "audio/*");
                //AUTOPLAY extra
                i.putExtra("com.telvirix.imam.extra.AUTOPLAY", autoplay);
                //Also send the cache filename in the AUDIO_CACHE_FILENAME extra
                i.putExtra("com.telvirix.imam.extra.AUDIO_CACHE_FILENAME", currentFilename);
                //Add timestamp for when the request was sent
                i.putExtra("com.telvirix.imam.extra.TIMESTAMP", System.currentTimeMillis());
                //May add pending intent to start playing after download
                if (pendingIntent != null) {
                    i.putExtra("com.telvirix.imam.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                //Do not overwrite an existing file
                i.putExtra("com.telvirix.imam.extra.OVERWRITE", false);
                // The downloader is handed this list of MIME types to refuse.
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                //We do not want text/html files downloaded.
                unacceptableTypes.add("text/html");
                //Pass these in the Intent.
                i.putStringArrayListExtra("com.telvirix.imam.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                //Put the service in the foreground, increase the number of downloads and update the notification
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Every download that is started adds one here. finishOne takes one off for each
                // finished, cancelled or failed download.
                ++downloadCount;
                //Always keep the service notification updated
                startForeground(R.id.audio_download_notification, notification);
                //Start the download service
                startService(i);
                //Add to the pending set
                addPending(key);
                // The key goes into pendingDownloads only after the downloader is started. The
                // DOWNLOADING broadcast adds it again, which the set ignores.
                return true;
            } else {
                //Return false to indicate failure: the activity should try again later.
                return false;
            }
        }
        return false;
    }

    @Override
    public final boolean requestDownload(String key) {
        //Request for a file to be downloaded as per a call from external code (so no auto-play).
        return(download(key, false, false, null));
    }

    //Start the AudioCacheLoader to load the contents of a cache file into an AudioCacheMap
    final void loadFile(String filename) {
        // Loads are deduplicated only against loadingFilename. A second request for the file
        // already loading is dropped until a loader result for it clears loadingFilename.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            //Add the filename under the FILENAME extra
            intent.putExtra("com.telvirix.imam.extra.FILENAME", filename);
            //Remember the filename being loaded
            loadingFilename = filename;
            startService(intent);
            //The queued filename is now being loaded
            if (filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }

    /**
     * Makes filename the current cache. An unregistered filename gets a fresh, empty map that is
     * registered at once and filled later by the loader. A registered filename reuses its map, and
     * with load set that map first absorbs the items of the map being replaced. Either way
     * currentFilename changes immediately, before any load finishes.
     */
    final void setCurrent(String filename, boolean load) {
        //Get a map for the filename
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            //Not found or null? We need to create and load it...
            currentMap = new AudioCacheMap(mapDeleteListener);
            //Attach the status listener to it
            currentMap.statusListener = statusListener;
            //Register it
            registerCacheMap(filename, currentMap);
            //Start loading
            loadFile(filename);
        } else {
            //Re-assign the listeners
            map.deleteListener = mapDeleteListener;
            // Listeners are reattached every time, so a map taken from the registry reports to
            // this service.
            map.statusListener = statusListener;
            //If desired, merge with the previous one before setting it to be active
            if (load && currentMap != null && map != currentMap) {
                //Add all items from the currently active one
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        currentFilename = filename;
    }

    @Override
    public final boolean deleteCachedFile(String key) {
        // Returns true whenever connectivity is available and the key is cached, even when the
        // path is empty or the file is already gone. Otherwise it returns false and changes
        // nothing.
        if (currentMap != null && key != null && key.length() > 0) {

            //Check if the map has the key cached
            if (ConnectivityChecker.isAvailable() && currentMap.isCached(key)) {
                //Get the absolute path to it
                String path = currentMap.getPath(key);
                if (path != null && path.length() > 0) {
                    File initialFile = new File(path);
                    //Does that file exist?
                    if (initialFile.exists()) {
                        // The callback reads currentMap when the deletion finishes. It therefore
                        // updates whichever map is current at that moment, which may not be the
                        // one checked here.
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean deleted) {
                                // After a successful delete the item stays in the map with saved
                                // false and status READY. The missing-file branch below sets the
                                // same state.
                                if (deleted) {
                                    //Mark the key as not saved
                                    currentMap.setSaved(key, false);
                                    //But we also need to change the status to ready.
                                    currentMap.setStatus(key, CacheItem.CacheStatus.READY);
                                    //Broadcast an intent to let other clients know the key was deleted
                                    broadcastDeleted(key, path);
                                } else {
                                    //Broadcast an error to be shown to user (from a resource string)
                                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        //Call the file deleter to delete off the main thread
                        deleter.execute(path);
                        //Return true
                        return true;
                    } else {
                        //The file is gone already: just update the map
                        currentMap.setSaved(key, false);
                        currentMap.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        // Callers get CacheItem.empty() rather than null when there is no map.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (currentMap != null) {
            return currentMap.hasItem(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (currentMap != null) {
            return currentMap.isCached(key);
        }
        return false;
    }

    @Override
    public final String getFilePath(String key) {
        if (currentMap != null) {
            return currentMap.getPath(key);
        }
        return "";
    }

    @Override
    public final void setProgress(String key, int percent) {
        if (currentMap != null) {
            currentMap.setProgress(key, percent);
        }
    }

    @Override
    public final void setSaved ( String key, boolean saved) {
        //Set the key saved on or off
        if (currentMap != null) {
            currentMap.setSaved(key, saved);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        //Set the status of the key
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    final void saveFile(String filename) {
        //Start saving the current map to the given file
        startSave(filename, currentMap);
    }

    //Returns true if the passed key is queued or being downloaded
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return(new ServiceBinder<AudioCacheService>(this));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Save local broadcast manager and notification manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        //For API level 26 (Android 8.0 or later) we must define a notification channel for the download progress
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // The id must match the "audio_cache" channel given to the notification builder. On
            // API 26 and later a notification for an unregistered channel is not shown. Low
            // importance means no sound.
            NotificationChannel channel = new NotificationChannel ( "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            //Register the channel
            notificationManager.createNotificationChannel(channel);
        }

        //Create a fresh map instead of a missing or default one
        if (currentMap == null || currentMap == AudioCacheMap.DEFAULT) {
            // AudioCacheMap.DEFAULT is a static instance, so it is replaced rather than having
            // this service's listeners attached to it.
            currentMap = new AudioCacheMap(mapDeleteListener);
        }

        //Attach a local listener to the map that:
        //1) Broadcasts all status changes
        //2) Forwards status changes to an external listener
        currentMap.statusListener = statusListener;

        //Create the downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telvirix.imam.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telvirix.imam.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telvirix.imam.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.telvirix.imam.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telvirix.imam.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        //Create the saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telvirix.imam.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.telvirix.imam.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.telvirix.imam.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // An empty savingFilename or loadingFilename means nothing is in flight, and the
            // receivers compare incoming filenames against these values.
            broadcastManager.registerReceiver(saverReceiver, filter);
            //Initialise the saving filename
            savingFilename = "";
        }

        //Create the loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telvirix.imam.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.telvirix.imam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.telvirix.imam.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.telvirix.imam.AudioCacheLoader.broadcast.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            //Initialise the loading filename
            loadingFilename = "";
        }

        //Create the updater receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telvirix.imam.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.telvirix.imam.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.telvirix.imam.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }

        //Create the connectivity receiver: the broadcast is sticky, so it is told the current state at once
        if (connectivityChecker == null) {
            connectivityChecker = new ConnectivityChecker();
            registerReceiver(connectivityChecker, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onDestroy() {
        //Stop listening to downloader broadcasts
        if (downloaderReceiver != null) {
            // The receivers are removed before the final save. The saver's result for that save is
            // therefore never handled by this instance, and lastSaveTime is not updated by it.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        //Stop listening to saver broadcasts
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // This is reset before the final saveIfChanged call below. Otherwise startSave would
            // refuse that save if an earlier save under the same filename were still recorded as
            // in flight.
            savingFilename = "";
        }
        //Stop listening to loader broadcasts
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        //Stop listening to updater broadcasts
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        //Stop listening to connectivity broadcasts
        if (connectivityChecker != null) {
            unregisterReceiver(connectivityChecker);
            connectivityChecker = null;
        }

        //Save the cache on destroy
        saveIfChanged();

        //Do not listen to the map any more
        if (currentMap != null) {
            // Detaching the listeners stops a map still held in the static registry from calling
            // back into a destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        //Do nothing
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. START only starts the service, and SET_ITEM is
        // accepted but does nothing. With START_NOT_STICKY the system does not restart the service
        // with a null intent.
        String action = intent.getAction();
        if (!action.equals("com.telvirix.imam.AudioCache.action.START")) {
            //Save the current map to file
            if (action.equals("com.telvirix.imam.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.telvirix.imam.extra.FILENAME");
                //If the filename is blank but a current filename was set...
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    //Set the filename to the current one
                    filename = currentFilename;
                }
                // Without ONLY_IF_CHANGED the save is unconditional. With it, the save runs only
                // if a status change came after the last confirmed save. An empty FILENAME falls
                // back to currentFilename, and if both are empty startSave ignores the request.
                if (!intent.getBooleanExtra("com.telvirix.imam.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    //Start saving the ( passed or the current file) filename
                    saveFile(filename);
                }
            } else if (action.equals("com.telvirix.imam.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.telvirix.imam.extra.FILENAME");
                //If the filename is blank but a current filename was set...
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    //Set the filename to the current one
                    filename = currentFilename;
                }
                // The same fallback to currentFilename applies, and loadFile ignores an empty
                // result.
                loadFile(filename);
            } else if (action.equals("com.telvirix.imam.AudioCache.action.SET_ITEM")) {
                //Nothing to do for this action
            } else if (action.equals("com.telvirix.imam.AudioCache.action.DOWNLOAD")) {
                String action_from_uri = intent.getStringExtra("com.telvirix.imam.extra.FROM_URI");
                boolean action_overwrite = intent.getBooleanExtra("com.telvirix.imam.extra.OVERWRITE", false);
                boolean action_autoplay = intent.getBooleanExtra("com.telvirix.imam.extra.AUTOPLAY", false);
                PendingIntent action_autoplay_intent = intent.getParcelableExtra("com.telvirix.imam.extra.AUTOPLAY_INTENT");
                download(action_from_uri, action_overwrite, action_autoplay, action_autoplay_intent);
            } else if (action.equals("com.telvirix.imam.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("com.telvirix.imam.extra.FROM_URI");
                deleteCachedFile(key);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

    //The Broadcast Receiver for AudioCacheUpdater broadcasts
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * These are results from AudioCacheUpdater. Only keys still pending change the download
         * count, but DOWNLOADED is broadcast either way.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telvirix.imam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                //Get the key provided: we will broadcast on the same action
                String key = intent.getStringExtra("com.telvirix.imam.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.telvirix.imam.extra.PATH");
                    //Start playback if requested
                    if (intent.getBooleanExtra("com.telvirix.imam.extra.AUTOPLAY", false)) {
                        // The autoplay intent is sent before the pending bookkeeping. A
                        // CanceledException means its target can no longer be started, and it is
                        // ignored.
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.telvirix.imam.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //Not an error
                            }
                        }
                    }
                    //Key is on the pending list?
                    if (isPending(key)) {
                        //Take it off the pending list
                        removePending(key);
                        //Broadcast a DOWNLOADED intent for this filename, regardless of AUTOPLAY
                        broadcastDownloaded(key, path);
                        //if no downloads are left, shut down
                        finishOne();
                    } else {
                        //Broadcast a DOWNLOADED intent for this filename, regardless of AUTOPLAY
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.telvirix.imam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                //Get the key provided
                String key = intent.getStringExtra("com.telvirix.imam.extra.KEY");
                // A cancelled update broadcasts nothing. It only releases the pending slot so the
                // count can reach 0.
                if (key != null && key.length() > 0) {
                    //If the key being saved is on the pending list?
                    if (isPending(key)) {
                        //Do not listen for any further changes to it
                        removePending(key);
                        //if no downloads are left, shut down
                        finishOne();
                    }
                }
            } else if ("com.telvirix.imam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                //Get the key provided
                String key = intent.getStringExtra("com.telvirix.imam.extra.KEY");
                if (key != null && key.length() > 0) {
                    //If the key being saved is on the pending list?
                    if (isPending(key)) {
                        //Do not listen for any further changes to it
                        removePending(key);
                        //if no downloads are left, shut down
                        finishOne();
                    }
                }
            }
        }
    }

    //The Broadcast Receiver for FileDownloader broadcasts
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * LocalBroadcastManager delivers these on the main thread. These handlers therefore never
         * run concurrently with the service callbacks that change the same fields.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //Whether the download belongs to the current cache file
            String filename = intent.getStringExtra("com.telvirix.imam.extra.AUDIO_CACHE_FILENAME");
            // download() stamps AUDIO_CACHE_FILENAME with currentFilename at request time. So
            // fileIsCurrent is true only when the download was requested while the same cache file
            // is still current. A missing extra counts as not current.
            boolean fileIsCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.telvirix.imam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromuri = intent.getStringExtra("com.telvirix.imam.extra.FROM_URI");
                // An event is applied only when its download was requested for the current cache
                // file or the key already exists in the current map. All others are ignored in
                // this branch.
                if (fromuri != null && fromuri.length() > 0) {
                    //Filename is current or the map contains the file
                    if (fileIsCurrent || currentMap.hasItem(fromuri)) {
                        //Get the to-path
                        String topath = intent.getStringExtra("com.telvirix.imam.extra.TO_PATH");
                        //Mark it as being downloaded
                        currentMap.setStatus(fromuri, CacheItem.CacheStatus.DOWNLOADING);
                        //Add the URI of the downloading item to the pending list
                        addPending(fromuri);
                        //Broadcast a DOWNLOADING intent
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.telvirix.imam.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.telvirix.imam.extra.FROM_URI", fromuri);
                        downloadingIntent.putExtra("com.telvirix.imam.extra.TO_PATH", topath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }

            }
            if ("com.telvirix.imam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                //Get the URI of downloaded item.
                String fromuri = intent.getStringExtra("com.telvirix.imam.extra.FROM_URI");
                //Test that it is not blank
                if (fromuri != null && fromuri.length() > 0) {
                    //Filename is current or the map contains the file
                    if (fileIsCurrent || currentMap.hasItem(fromuri)) {
                        //Get the to-path
                        String topath = intent.getStringExtra("com.telvirix.imam.extra.TO_PATH");
                        //Set the key saved to true on the map
                        currentMap.setSaved(fromuri, true);
                        //Set the status of the map entry to DOWNLOADED
                        currentMap.setStatus(fromuri, CacheItem.CacheStatus.DOWNLOADED);
                        //Start playback if requested
                        if (intent.getBooleanExtra("com.telvirix.imam.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.telvirix.imam.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //Not an error
                                }
                            }
                        }
                        //If the item is a current-map item or on the pending list...
                        boolean changePending = (fileIsCurrent || isPending(fromuri));
                        //Take it off the pending list
                        removePending(fromuri);
                        //Broadcast a DOWNLOADED intent for this filename, regardless of AUTOPLAY
                        broadcastDownloaded(fromuri, topath);
                        // changePending has to be read before removePending runs, because
                        // isPending is always false once the key is removed. Reading it afterwards
                        // would skip finishOne, and downloadCount would never reach 0.
                        if (changePending) {
                            //If no downloads are left, shut down
                            finishOne();
                        }
                    }
                    //If the filename of the downloaded file does not match the current cache, set the downloaded status using a separate AudioCacheUpdater Service
                    if (!fileIsCurrent) {
                        //Get the to-path
                        String topath = intent.getStringExtra("com.telvirix.imam.extra.TO_PATH");
                        //Make sure the fields are good
                        if (filename != null && filename.length() > 0 && fromuri != null && fromuri.length() > 0 && topath != null && topath.length() > 0) {
                            //Start the updater as a foreground service
                            Intent updaterStartIntent = new Intent("com.telvirix.imam.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            //Transfer the FileDownloaderReceiver bundle into the Updater intent
                            if (intent != null) {
                                // All the downloader's extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied first, and the three puts below then
                                // set the updater's own keys. This branch also runs when the
                                // branch above already updated the current map for the same key.
                                updaterStartIntent.putExtras(intent.getExtras());
                            }
                            //Add the cache filename, the key and the path
                            updaterStartIntent.putExtra("com.telvirix.imam.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterStartIntent.putExtra("com.telvirix.imam.extra.KEY", fromuri);
                            updaterStartIntent.putExtra("com.telvirix.imam.extra.PATH", topath);
                            // The updater's results come back to AudioCacheUpdaterReceiver, which
                            // matches them to pending downloads by the KEY extra.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterStartIntent);
                        }
                    }
                }
            } else if ("com.telvirix.imam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                //Test that the from-filename is not blank
                String from = intent.getStringExtra("com.telvirix.imam.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    //Filename is current or the map contains the file
                    if (fileIsCurrent || currentMap.hasItem(from)) {
                        //Get the bytes progress and total file bytes
                        long progress = intent.getLongExtra("com.telvirix.imam.extra.PROGRESS_BYTES", 0);
                        // Both byte counts are narrowed to int for setProgress. A count above
                        // 2,147,483,647 bytes wraps, and a missing TOTAL_BYTES gives a maximum of
                        // 0.
                        long total = intent.getLongExtra("com.telvirix.imam.extra.TOTAL_BYTES", 0);

                        //Extract the filename from the path
                        String pathName = intent.getStringExtra("com.telvirix.imam.extra.TO_PATH");
                        String fileName = "";
                        if (pathName != null) {
                            fileName = fileNameOf(pathName);
                        }
                        //Update the notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the same id passed to startForeground updates the
                        // foreground notification in place. setOnlyAlertOnce keeps the repeats
                        // quiet.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.telvirix.imam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                //Test that the from-filename is not blank
                String fromuri = intent.getStringExtra("com.telvirix.imam.extra.FROM_URI");
                // A cancelled download sets status CANCELLED and, like a finished one, counts
                // towards finishOne.
                if (fromuri != null && fromuri.length() > 0) {
                    //Filename is current or the map contains the file
                    if (fileIsCurrent || currentMap.hasItem(fromuri)) {
                        //Set the status of the map entry to CANCELLED
                        currentMap.setStatus(fromuri, CacheItem.CacheStatus.CANCELLED);
                        //If the item is a current-map item or on the pending list...
                        if (fileIsCurrent || isPending(fromuri)) {
                            //Take it off the pending list
                            removePending(fromuri);
                            //If no downloads are left, shut down
                            finishOne();
                        }
                    }
                }
            } else if ("com.telvirix.imam.FileDownloader.broadcast.ERROR".equals(action)) {
                //Test that the from-filename is not blank
                String fromuri = intent.getStringExtra("com.telvirix.imam.extra.FROM_URI");
                if (fromuri != null && fromuri.length() > 0) {
                    //Filename is current or the map contains the file
                    if (fileIsCurrent || currentMap.hasItem(fromuri)) {
                        //Set the status of the map entry to ERROR
                        currentMap.setStatus(fromuri, CacheItem.CacheStatus.ERROR);
                        //Pick out any error message
                        String message = intent.getStringExtra("com.telvirix.imam.extra.ERROR_MESSAGE");
                        // An empty or missing message falls back to the generic ERROR broadcast,
                        // whose FILE extra is empty.
                        if (message != null && message.length() > 0) {
                            //Broadcast the error message
                            broadcastErrorFor(fromuri, message);
                        } else {
                            //Broadcast a GENERIC_ERROR to indicate that an unknown error occurred
                            broadcastGenericError();
                        }
                        //If the downloading item is a current-map item or on the pending list...
                        if (fileIsCurrent || isPending(fromuri)) {
                            //Take it off the pending list
                            removePending(fromuri);
                            //If no downloads are left, shut down
                            finishOne();
                        }
                    }
                }
            }
        }
    }

    //The Broadcast Receiver for AudioCacheSaver broadcasts
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the result for the filename in savingFilename is applied. Results for any other
            // file, or results arriving after savingFilename was cleared, are ignored.
            if ("com.telvirix.imam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                //Get the filename provided
                String filename = intent.getStringExtra("com.telvirix.imam.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    //Remember when the cache was saved
                    lastSaveTime = System.currentTimeMillis();
                    //Broadcast a SAVED intent
                    Intent savedIntent = new Intent();
                    //cause onReceive to be called on other receivers,
                    savedIntent.setAction("com.telvirix.imam.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    //add the corresponding BUNDLE extras with relevant data
                    savedIntent.putExtra("com.telvirix.imam.extra.FILENAME", filename);
                    // and broadcast it
                    broadcastManager.sendBroadcast(savedIntent);
                    //No longer saving
                    savingFilename = "";
                    //If a load has been queued, process it now
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        //Load the currently queued filename and clear it
                        loadFile(queuedLoadFilename);
                        // loadFile clears queuedLoadFilename only when it actually starts the
                        // load. Clearing it here also covers the case where loadFile drops the
                        // request as a duplicate of the load already running.
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.telvirix.imam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                //Get the filename provided: we will broadcast on the same action
                String filename = intent.getStringExtra("com.telvirix.imam.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    //Broadcast a CANCELLED intent
                    broadcastCancelled(filename);
                    //No longer saving
                    savingFilename = "";
                    //If a load has been queued, process it now
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        //Load the currently queued filename and clear it
                        loadFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.telvirix.imam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                //Get the filename provided
                String filename = intent.getStringExtra("com.telvirix.imam.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    //Broadcast a GENERIC_ERROR intent
                    broadcastGenericError();

                    //No longer saving
                    savingFilename = "";
                    //If a load has been queued, process it now
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        //Load the currently queued filename and clear it
                        loadFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    //The Broadcast Receiver for AudioCacheLoader broadcasts
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telvirix.imam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                //Test that the filename is not blank
                String filename = intent.getStringExtra("com.telvirix.imam.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    //Merge the loaded map into the current one and delete its file
                    if (intent.getBooleanExtra("com.telvirix.imam.extra.MERGE_AND_DELETE", false)) {
                        // Merge-and-delete folds a secondary cache file into the current one. The
                        // loaded map takes in the current map's items and becomes current under
                        // currentFilename. The secondary file is then deleted, marked not found
                        // and unregistered. Nothing happens when filename equals currentFilename
                        // or no map is registered under it.
                        boolean mergeAllowed = false;
                        //Make sure that the received filename is not the current one
                        if (!filename.equals(currentFilename)) {
                            //Get the map the loader registered under the filename
                            AudioCacheMap alternateMap = getCacheMap(filename);
                            //If the map was loaded
                            if (alternateMap != null) {
                                //Attach the real listeners to it
                                alternateMap.deleteListener = mapDeleteListener;
                                alternateMap.statusListener = statusListener;
                                //Merge with the previous one before setting it to be active
                                if (alternateMap != currentMap && currentMap != null) {
                                    //Add all items from the currently active one
                                    alternateMap.mergeFrom(currentMap);
                                }
                                //Set the current map to be the loaded one
                                currentMap = alternateMap;
                                //Register the merged map under the current filename
                                registerCacheMap(currentFilename, currentMap);

                                //Delete the loaded file without waiting for the result
                                File toDelete = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. It throws IllegalArgumentException for a name
                                // containing a path separator, so cache filenames must be bare
                                // names.
                                String path = toDelete.getAbsolutePath();
                                if (toDelete.exists()) {
                                    // The delete result is ignored. The file is marked not found
                                    // below whether or not the delete succeeds.
                                    final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {

                                        }
                                    });
                                    deleter.execute(path);
                                }
                                //Mark it as Not Found in shared preferences for future reference
                                markNotFound(AudioCacheService.this, filename);

                                //Unregister the loaded map
                                if (cacheMaps != null) {
                                    // This removal comes after the merged map was registered under
                                    // currentFilename. The map therefore stays reachable under its
                                    // new name after its old name is dropped.
                                    cacheMaps.remove(filename);
                                }
                                mergeAllowed = true;
                            }
                        }

                        if (mergeAllowed) {
                            // Bumping lastChangeTime makes the merged map count as unsaved, so the
                            // next saveIfChanged writes it out under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            //Broadcast the LOADED intent
                            broadcastLoaded(filename);
                        }

                    } else {
                        //Only a load of the current filename is applied
                        if (filename.equals(currentFilename)) {
                            //Now set the current map but merging it with the loaded one
                            setCurrent(filename, true);
                            //Clear a queued load filename if it was equal
                            if (filename.equals(queuedLoadFilename)) {
                                queuedLoadFilename = "";
                            }
                            // As in the merge branch, the map produced by setCurrent counts as
                            // unsaved until the next confirmed save.
                            lastChangeTime = System.currentTimeMillis();
                            //Broadcast the LOADED intent
                            broadcastLoaded(filename);
                            //No longer loading
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.telvirix.imam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                //Get the filename provided: we will broadcast on the same action
                String filename = intent.getStringExtra("com.telvirix.imam.extra.FILENAME");
                // Cancelled loads are acted on only for the filename currently being loaded.
                if (filename != null && filename.equals(loadingFilename)) {
                    //Broadcast a CANCELLED intent
                    broadcastCancelled(filename);
                    //No longer loading
                    loadingFilename = "";
                }
            }else if ("com.telvirix.imam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                //Get the filename provided
                String filename = intent.getStringExtra("com.telvirix.imam.extra.FILENAME");
                // A file missing during merge-and-delete is recorded so that isNotFound reports it
                // later. No error is broadcast, and the current cache is left unchanged.
                if (intent.getBooleanExtra("com.telvirix.imam.extra.MERGE_AND_DELETE", false)) {
                    //Mark it as Not Found in shared preferences for future reference
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        //Broadcast a GENERIC_ERROR intent
                        broadcastGenericError();
                        //No longer loading
                        loadingFilename = "";
                    }
                }
            } else if ("com.telvirix.imam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                //Get the filename provided
                String filename = intent.getStringExtra("com.telvirix.imam.extra.FILENAME");
                // Merge-and-delete failures are silent, and loadingFilename is left as it is.
                if (intent.getBooleanExtra("com.telvirix.imam.extra.MERGE_AND_DELETE", false)) {
                    //Do nothing
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        //Broadcast a GENERIC_ERROR intent
                        broadcastGenericError();
                        //No longer loading
                        loadingFilename = "";
                    }
                }
            }
        }
    }

}
