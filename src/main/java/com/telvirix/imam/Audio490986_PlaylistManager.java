/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, which handles
 * queued intents one at a time. Each stage is recorded as a PlaylistStatus in a field and in
 * private shared preferences, so other components can poll it through the static helpers.
 * onHandleIntent dispatches on the action: LOAD goes through loadPlaylist, EXPAND merges
 * string-array resources into the current playlist with Playlist.Expander, and SAVE writes the
 * current playlist with savePlaylist. Results go out as local broadcasts carrying file name,
 * playlist id or status extras, and the loaded or expanded playlist is kept in a static field.
 * CANCEL is acted on in onStartCommand, which sets volatile flags that the worker checks after
 * each task.
 */
package com.telvirix.imam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio490986_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives this service instance for as long as the process lives. EXPAND and
	 * SAVE read it, and LOAD and EXPAND replace it.
	 */
	private static Playlist  currentPlaylist = null;

    /**
     * Holds the last value passed to setStatus. The STATUS extras of error and not-loaded
     * broadcasts are read from here.
     */
    private volatile PlaylistStatus          status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand. Nothing in this class clears it, so it holds for the rest of the
     * requests this instance handles.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcaster;
    /**
     * Kept as fields so onDestroy and a CANCEL on another thread can mark the running file or
     * expand task cancelled.
     */
    private volatile Playlist.PlaylistFile   playlistTask;
    private volatile Playlist.Expander       expandTask;

    public Audio490986_PlaylistManager()
    {
        super("Audio490986_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent. A max age of 0 turns off the staleness check in
     * loadPlaylist. When the extra is absent, onHandleIntent defaults it to one day instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName)
    {
        final Intent i = new Intent("com.telvirix.imam.Audio490986.PlaylistManager.action.LOAD",
			null, context, Audio490986_PlaylistManager.class);
        i.putExtra("com.telvirix.imam.PlaylistManager.extra.FILENAME", fileName);
        i.putExtra("com.telvirix.imam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or left in the ERROR
     * state. On the cancelled and ERROR paths no status is written, so LOADING stays in place.
     * Example: with a max age of 86,400,000 ms and a file saved two days earlier, the age is
     * 172,800,000 ms, so the result is STALE. A negative age, from a save time in the future, is
     * also treated as stale.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis)
    {
        Playlist result = null;
        PlaylistStatus errorStatus = null;

        playlistTask = new Playlist.PlaylistFile();

        try
        {
            // The clock is read before loading, so time spent reading the file does not add to the
            // measured age.
            final long nowMillis = System.currentTimeMillis();
            playlistTask.load(this, fileName);
            if (playlistTask.isCancelled() ||
                (playlistTask.state == Playlist.PlaylistFile.State.ERROR)) return result;
            final long savedAgeMillis = nowMillis - playlistTask.savedAt;
            if (maxAgeMillis > 0 && (savedAgeMillis < 0 || savedAgeMillis > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return result;
            }

            result = new Playlist(playlistTask, this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, but currentPlaylist is only set later by
            // onHandleIntent, after its cancel check passes.
            AudioService.onPlaylistLoaded(result);
        }
        catch (FileNotFoundException fofe)
        {
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        if (errorStatus != null) setStatus(errorStatus);

        return result;
    }

    /**
     * Reads the status written by setStatus. Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences appSharedPrefs = contextWrapper.getSharedPreferences("com.telvirix.imam.Audio490986.PlaylistManager", Context.MODE_PRIVATE);
        if (appSharedPrefs == null || !appSharedPrefs.contains("STATUS")) return result;

        return PlaylistStatus.valueOf(appSharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix()
    {
        // Matches the action and broadcast names. Extras use "com.telvirix.imam.PlaylistManager."
        // without "Audio490986".
        return "com.telvirix.imam.Audio490986.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
		Audio490986_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty name, fails at once with ERROR_SAVING and an error
     * broadcast. IOExceptions from writing, flushing or closing all reach the outer catch, which
     * reports ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
    	if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    	{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
    	}

        setStatus(PlaylistStatus.SAVING);
        playlistTask = new Playlist.PlaylistFile(playlist);

        try
        {
            playlistTask.state = Playlist.PlaylistFile.State.SAVING;
            DataOutputStream dos = null;
            try
            {
                // openFileOutput with MODE_PRIVATE writes into the app's internal files directory
                // and replaces any existing file of that name.
                dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                playlistTask.write(dos);
                playlistTask.state = Playlist.PlaylistFile.State.SAVED;
            }
            catch (IOException ioe)
            {
                playlistTask.state = Playlist.PlaylistFile.State.ERROR;
                // The exception is rethrown after the task is marked ERROR, so the outer catch
                // still reports the failure.
                throw ioe;
            }
            finally
            {
                if (dos != null)
                {
                    try
                    {
                        // Flush and close sit in a nested try/finally, so the stream is closed
                        // even when flush throws.
                        dos.flush();
                    }
                    finally
                    {
                        dos.close();
                    }
                }
            }

            setStatus(PlaylistStatus.SAVED);

            final Intent intent = new Intent();
            intent.setAction("com.telvirix.imam.Audio490986.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.telvirix.imam.PlaylistManager.extra.FILENAME", fileName);
            broadcaster.sendBroadcast(intent);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        // commit() writes synchronously, so a getStatus call made after this returns sees the new
        // value.
        final SharedPreferences appSharedPrefs = getSharedPreferences("com.telvirix.imam.Audio490986.PlaylistManager", Context.MODE_PRIVATE);
        if (appSharedPrefs == null) return;
        final SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        if (prefsEditor == null) return;
        prefsEditor.putString("STATUS", newStatus.name());
        prefsEditor.commit();
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status before calling this.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
		final Intent intent = new Intent();
		intent.setAction("com.telvirix.imam.Audio490986.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telvirix.imam.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) intent.putExtra("com.telvirix.imam.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) intent.putExtra("com.telvirix.imam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
    }

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcaster is created here. onHandleIntent only runs after onCreate, so the
        // broadcasts can rely on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A file task still LOADING or SAVING is marked cancelled unless the service status is
        // SAVING. An expander that is STARTING or RUNNING is cancelled.
        if (status != PlaylistStatus.SAVING &&
        	playlistTask != null &&
            (playlistTask.state == Playlist.PlaylistFile.State.LOADING ||
                playlistTask.state == Playlist.PlaylistFile.State.SAVING))
        {
            playlistTask.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expandTask != null &&
            (expandTask.state == Playlist.Expander.State.RUNNING ||
                expandTask.state == Playlist.Expander.State.STARTING))
        {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // A null intent returns without touching the stored status.
        if (intent == null) return;

        final String action = intent.getAction();
        if ("com.telvirix.imam.Audio490986.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.telvirix.imam.PlaylistManager.extra.FILENAME");
            // Defaults to one day
            final long maxAgeMillis = intent.getLongExtra("com.telvirix.imam.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty file name fails before any load is attempted.
            if (fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            final Playlist result = loadPlaylist(fileName, maxAgeMillis);

            // Cancellation is checked after the load returns. A cancelled expander left over from
            // an earlier EXPAND also makes this load report CANCELLED_LOADING.
            if (cancelRequested || (playlistTask != null && playlistTask.isCancelled()) ||
            		(expandTask != null && expandTask.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (result != null)
            {
                final Intent intentLoaded = new Intent();
                intentLoaded.setAction("com.telvirix.imam.Audio490986.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is set before the broadcast is sent, so receivers calling
                // getCurrentPlaylist see the new one.
                setCurrentPlaylist(result);
                intentLoaded.putExtra("com.telvirix.imam.PlaylistManager.extra.FILENAME", fileName);
                intentLoaded.putExtra("com.telvirix.imam.PlaylistManager.extra.PLAYLIST_ID", result.id);
                broadcaster.sendBroadcast(intentLoaded);
            }
            else
            {
                final Intent intentNotLoaded = new Intent();
                intentNotLoaded.setAction("com.telvirix.imam.Audio490986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING, or LOADING when the file task ended without an exception.
                intentNotLoaded.putExtra("com.telvirix.imam.PlaylistManager.extra.STATUS", status.name());
                intentNotLoaded.putExtra("com.telvirix.imam.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(intentNotLoaded);
            }
        }

        else if ("com.telvirix.imam.Audio490986.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlistSource = getCurrentPlaylist();
            if (playlistSource == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final int filesRes = intent.getIntExtra("com.telvirix.imam.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesRes = intent.getIntExtra("com.telvirix.imam.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsRes = intent.getIntExtra("com.telvirix.imam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesRes = intent.getIntExtra("com.telvirix.imam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String fileName = intent.getStringExtra("com.telvirix.imam.PlaylistManager.extra.FILENAME");
            // An empty file name turns saving off. A null name passes this test, and savePlaylist
            // then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(fileName) &&
				intent.getBooleanExtra("com.telvirix.imam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist result = null;

            if (cancelRequested)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistSource.id);
                return;
            }
            else if (playlistSource != null)
            {
                final Resources res = getResources();
                if (res != null)
                {
                    // The expander is built with the source playlist's id and type.
                    expandTask = new Playlist.Expander(playlistSource.id, playlistSource.type);
                    final String[] files = res.getStringArray(filesRes);
                    final String[] titles = res.getStringArray(titlesRes);
                    final String[] descriptions = res.getStringArray(descriptionsRes);
                    final String[] trackTypes = res.getStringArray(trackTypesRes);

                    // The expander is seeded with the source playlist's track arrays. populate
                    // then receives the four resource arrays, and build() produces the new
                    // playlist.
                    expandTask.files = playlistSource.trackFiles;
                    expandTask.titles = playlistSource.trackTitles;
                    expandTask.descriptions = playlistSource.trackDescriptions;
                    expandTask.types = playlistSource.trackTypes;

                    result = expandTask.populate(files, titles, descriptions, trackTypes).build();
                }
            }

            if (expandTask != null && expandTask.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistSource.id);
                return;
            }

            if (result != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the source playlist, not the expanded result.
                AudioService.onPlaylistExpanded(playlistSource);

                final Intent intentExpanded = new Intent();
                intentExpanded.setAction("com.telvirix.imam.Audio490986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(result);
                intentExpanded.putExtra("com.telvirix.imam.PlaylistManager.extra.PLAYLIST_ID", result.id);
                broadcaster.sendBroadcast(intentExpanded);
                // Saving runs after the expanded broadcast, so listeners get PLAYLIST_EXPANDED
                // before PLAYLIST_SAVED or an error.
                if (saveAfterExpanding)
                	savePlaylist(result, fileName);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistSource.id);
            }
        }

        else if ("com.telvirix.imam.Audio490986.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again, or ERROR_SAVING for a null playlist or an empty
            // name.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.telvirix.imam.PlaylistManager.extra.FILENAME"));
        }

        else if ("com.telvirix.imam.Audio490986.PlaylistManager.action.CANCEL".equals(action))
        {
        	// Cancel is handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead of
     * waiting behind the queued work. The intent is still passed to super, which queues it, and
     * onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.telvirix.imam.Audio490986.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelRequested = true;
                if (playlistTask != null) playlistTask.state = Playlist.PlaylistFile.State.CANCELLED;
                if (expandTask != null) expandTask.cancel();
                // Asks the service to stop after the flags and running tasks have been marked
                // cancelled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
