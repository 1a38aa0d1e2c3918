/*
 * Drives the playlist service through Robolectric one intent at a time and checks the broadcasts
 * it sends and the status it reports afterwards. A local receiver registered in setUp collects
 * every outcome broadcast into a shared list. The run helper builds the service, handles one
 * intent, flushes the main looper so queued broadcasts arrive, then reduces and clears that list.
 * Files written by a SAVE request are read back by a later LOAD in the same test, so the order of
 * calls inside each test matters.
 */
package com.telvirix.imam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Request actions are this prefix plus the verb, e.g. ACTION + "SAVE"; the broadcasts listened
	 * for use the service's own getActionPrefix instead.
	 */
	private static final String ACTION = "com.telvirix.imam.Audio490986.PlaylistManager.action.";
	private static final String EXTRA = "com.telvirix.imam.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver from setUp and emptied by run, so each run reports only the
	 * broadcasts of its own request.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp()
	{
		// The current playlist is static, so without this reset one test's playlist would carry
		// over into the next.
		Audio490986_PlaylistManager.setCurrentPlaylist(null);
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(Audio490986_PlaylistManager.getActionPrefix() + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	private Intent intent(final String action, final String fileName)
	{
		return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", fileName);
	}

	/** Runs the intent as Android runs an IntentService, and returns the names of its broadcasts. */
	private String run(final Intent intent)
	{
		Robolectric.buildIntentService(Audio490986_PlaylistManager.class, intent).create().handleIntent();
		// Local broadcasts are posted to the main looper, so without this idle the list would
		// still be empty here.
		shadowOf(Looper.getMainLooper()).idle();
		final StringBuilder names = new StringBuilder();
		// The greedy pattern strips everything up to the last dot, e.g.
		// "...broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED"; several broadcasts come back
		// space separated in arrival order, and none gives an empty string.
		for (Intent b : broadcasts) names.append(b.getAction().replaceAll(".*\\.", "")).append(' ');
		broadcasts.clear();
		return names.toString().trim();
	}

	private Intent expand(final String fileName)
	{
		// With SAVE_AFTER_EXPANDING set, one EXPAND request is expected to append the four
		// resource arrays and then save, sending PLAYLIST_EXPANDED followed by PLAYLIST_SAVED.
		return intent("EXPAND", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
			.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
	}

	@Test
	public void saveThenLoadGivesTheTracksBack()
	{
		Audio490986_PlaylistManager.setCurrentPlaylist(new Playlist("id1", "t", new String[] {"f"},
			new String[] {"ti"}, new String[] {"d"}, new String[] {"audio"}));
		assertEquals("PLAYLIST_SAVED", run(intent("SAVE", "p.dat")));
		assertEquals(PlaylistStatus.SAVED, Audio490986_PlaylistManager.getStatus(app));
		Audio490986_PlaylistManager.setCurrentPlaylist(null);

		// Handled without run so the broadcasts stay in the list and their extras can be read
		// below.
		Robolectric.buildIntentService(Audio490986_PlaylistManager.class,
			Audio490986_PlaylistManager.createLoadIntent(app, "p.dat")).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlaylistStatus.FRESH, Audio490986_PlaylistManager.getStatus(app));
		assertEquals("p.dat", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertEquals("id1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		final Playlist loaded = Audio490986_PlaylistManager.getCurrentPlaylist();
		assertArrayEquals(new String[] {"ti"}, loaded.trackTitles);
		assertArrayEquals(new String[] {"audio"}, loaded.trackTypes);
		// Loading is expected to hand this same Playlist object to AudioService.
		assertSame(loaded, AudioService.playlist);
	}

	@Test
	public void expandAddsTheArraysAndSaves()
	{
		Audio490986_PlaylistManager.setCurrentPlaylist(new Playlist("id2", "t", new String[] {"f0"},
			new String[] {"t0"}, new String[] {"d0"}, new String[] {"audio"}));
		assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(expand("e.dat")));
		assertEquals(PlaylistStatus.SAVED, Audio490986_PlaylistManager.getStatus(app));
		final String[] titles = app.getResources().getStringArray(R.array.track_titles);
		final Playlist expanded = Audio490986_PlaylistManager.getCurrentPlaylist();
		// The existing track stays first and the resource tracks follow: with 3 resource titles
		// the result has 4, "t0" at index 0 and the last resource title at index 3.
		assertEquals(titles.length + 1, expanded.trackTitles.length);
		assertEquals("t0", expanded.trackTitles[0]);
		assertEquals(titles[titles.length - 1], expanded.trackTitles[titles.length]);

		assertEquals("PLAYLIST_LOADED", run(Audio490986_PlaylistManager.createLoadIntent(app, "e.dat")));
		final Playlist loaded = Audio490986_PlaylistManager.getCurrentPlaylist();
		assertArrayEquals(expanded.trackFiles, loaded.trackFiles);
		assertArrayEquals(expanded.trackTypes, loaded.trackTypes);
		assertEquals("id2", loaded.id);
	}

	@Test
	public void loadFailures() throws Exception
	{
		assertEquals("PLAYLIST_NOT_LOADED", run(Audio490986_PlaylistManager.createLoadIntent(app, "none.dat")));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio490986_PlaylistManager.getStatus(app));

		// An empty file name fails as an error rather than as a missing file.
		assertEquals("ERROR", run(intent("LOAD", "")));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio490986_PlaylistManager.getStatus(app));

		Audio490986_PlaylistManager.setCurrentPlaylist(new Playlist("i", "t", new String[0], new String[0],
			new String[0], new String[0]));
		run(intent("SAVE", "old.dat"));
		// Sleeping 20 ms before a load that allows at most 10 ms makes the saved file too old, so
		// it is reported STALE.
		Thread.sleep(20);
		assertEquals("PLAYLIST_NOT_LOADED", run(intent("LOAD", "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
		assertEquals(PlaylistStatus.STALE, Audio490986_PlaylistManager.getStatus(app));
	}

	@Test
	public void noCurrentPlaylistIsAnError()
	{
		// setUp left no current playlist, so expanding and saving each fail with their own error
		// status.
		assertEquals("ERROR", run(expand("x.dat")));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio490986_PlaylistManager.getStatus(app));
		assertEquals("ERROR", run(intent("SAVE", "x.dat")));
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio490986_PlaylistManager.getStatus(app));
	}

	@Test
	public void cancelStopsTheServiceAndCutsJobsShort()
	{
		Audio490986_PlaylistManager.setCurrentPlaylist(new Playlist("i", "t", new String[0], new String[0],
			new String[0], new String[0]));
		run(intent("SAVE", "c.dat"));
		final ServiceController<Audio490986_PlaylistManager> controller =
			Robolectric.buildService(Audio490986_PlaylistManager.class, intent("CANCEL", null)).create().startCommand(0, 1);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());

		// Jobs on the cancelled instance end early with a cancelled status and leave the current
		// playlist as it was, as the id check shows.
		controller.get().onHandleIntent(Audio490986_PlaylistManager.createLoadIntent(app, "c.dat"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio490986_PlaylistManager.getStatus(app));
		controller.get().onHandleIntent(expand("c.dat"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio490986_PlaylistManager.getStatus(app));
		assertEquals("i", Audio490986_PlaylistManager.getCurrentPlaylist().id);
	}
}
