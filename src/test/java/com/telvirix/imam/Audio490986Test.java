/*
 * Checks Audio490986's track-info path end to end against a local HttpServer. Tapping a track
 * shows dialog 3 while the fetch and the tag read run off the main thread. The callbacks they post
 * then remove dialog 3 and either fill dialog 2 or show a toast. Each test idles the main looper
 * in a sleep loop so those posted callbacks run. The last test calls PlaylistItemFetcher.fetch
 * directly and records every answer in the order it arrives.
 */
package com.telvirix.imam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info on the main screen, fetched from a 127.0.0.1 server, and the fetch's statuses.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio490986Test
{
	/**
	 * Served at /page and compared exactly with lastHtml and with the -1 answer, so readText must
	 * return the body unchanged.
	 */
	private static final String HTML = "<html>down</html>";
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port; base is built from the port it got, after
		// start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/song.mp3", "audio/mpeg", "ID3");
		// File1 is an absolute address on port 1, where nothing serves; the fetcher returns it
		// without connecting to it, and File2 is never reached.
		serve("/live.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:1/live\nFile2=x.mp3\n");
		// Both #-lines are skipped, so the first entry is untagged.mp3, resolved against the
		// list's address to base + "/untagged.mp3".
		serve("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:1,Untagged\nuntagged.mp3\nsong.mp3\n");
		serve("/page", "text/html", HTML);
		// One line with spaces and with neither "://" nor a dotted name, so firstEntry returns
		// null and the fetch answers -3.
		serve("/junk", "text/plain", "no entry here");
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private void serve(final String path, final String type, final String body)
	{
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
	}

	/** Lists the tracks (file, type) as a loaded playlist does. */
	private Audio490986 start(final String... filesAndTypes)
	{
		// Arguments come in pairs, so "/song.mp3", "audio" is one track; the titles and
		// descriptions T0, D0, T1, D1 and so on are what tap later reads back.
		final int n = filesAndTypes.length / 2;
		final String[] files = new String[n], types = new String[n], titles = new String[n], descriptions = new String[n];
		for (int i = 0; i < n; i++)
		{
			files[i] = base + filesAndTypes[2 * i];
			types[i] = filesAndTypes[2 * i + 1];
			titles[i] = "T" + i;
			descriptions[i] = "D" + i;
		}
		Audio490986_PlaylistManager.setCurrentPlaylist(new Playlist("p", "audio", files, titles, descriptions, types));
		final Audio490986 a = Robolectric.setupActivity(Audio490986.class);
		// The PLAYLIST_LOADED broadcast and the idle after it let the activity take up the
		// playlist set above before any track is tapped.
		LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(
			"com.telvirix.imam.Audio490986.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Taps track i, waits for dialog 3 to go and returns the fields dialog 2 shows, | after each. */
	private static String tap(final Audio490986 a, final int i) throws Exception
	{
		((ListView) a.findViewById(R.id.tracks)).performItemClick(null, i, i);
		// Dialog 3 must be showing right after the click, before any posted callback has run.
		assertTrue(shadowOf(a).getDialogById(3).isShowing());
		// Up to 500 rounds of 10 ms, about 5 s; each idle runs the callbacks that the worker
		// threads posted to the main looper.
		for (int n = 0; n < 500 && shadowOf(a).getDialogById(3) != null; n++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(shadowOf(a).getDialogById(3));
		final Dialog info = shadowOf(a).getDialogById(2);
		// null means no track info was shown, as on the failure path.
		if (info == null || !info.isShowing()) return null;
		final StringBuilder shown = new StringBuilder();
		for (final int id : new int[] { R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album,
			R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description })
		{
			final TextView view = info.findViewById(id);
			// A hidden view counts as empty, so "||" marks a field that is hidden or blank.
			shown.append(view.getVisibility() == View.VISIBLE ? view.getText() : "").append('|');
		}
		return shown.toString();
	}

	@Test
	public void trackInfoShowsTagsOrJustTitleAndDescription() throws Exception
	{
		ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ar");
		ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Al");
		ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// A live stream's tags are not read.
		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:1/live", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ar");
		final Audio490986 a = start("/song.mp3", "audio", "/live.pls", "live", "/list.m3u", "audio");
		// song.mp3 is served as audio/mpeg, so its address is the entry itself, and the three tags
		// registered above fill dialog 2.
		assertEquals("T0|Artist: Ar|Album: Al|Year: 1999||D0|", tap(a, 0));
		assertEquals("T1|||||D1|", tap(a, 1));
		// The M3U's first entry has no tags: null, so title and description only.
		assertEquals("T2|||||D2|", tap(a, 2));
	}

	@Test
	public void trackInfoFailureKeepsTheHtmlAndToasts() throws Exception
	{
		// /page is listed as audio but served as text/html, so the fetcher answers -1 with the
		// page and then null.
		final Audio490986 a = start("/page", "audio", "/song.mp3", "audio");
		assertNull(tap(a, 0));
		assertEquals(HTML, a.lastHtml);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		// Cleared so that the next assertion can only see a toast from the second tap.
		ShadowToast.reset();
		// Now the address does not answer.
		server.stop(0);
		// With the server stopped, the connection fails; TrackEntryCallback ignores the -2, and
		// the null entry still leads to the toast.
		assertNull(tap(a, 1));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fetchReportsStatusThenFirstEntry() throws Exception
	{
		assertEquals("-1 " + HTML + ", null", fetch("/page"));
		// No context serves /none, so HttpServer answers 404, and the code/100 != 2 branch reports
		// the status line with -2.
		assertEquals("-2 404 Not Found, null", fetch("/none"));
		assertEquals("-3 no entry here, null", fetch("/junk"));
		// PLS and M3U answers give only the entry, with no status call before it.
		assertEquals("http://127.0.0.1:1/live", fetch("/live.pls"));
		assertEquals(base + "/untagged.mp3", fetch("/list.m3u"));
	}

	private String fetch(final String path) throws Exception
	{
		final List<String> answers = new ArrayList<>();
		// An array so that the anonymous callback can set it; only onResult(item), which always
		// comes last, ends the wait.
		final boolean[] ended = { false };
		PlaylistItemFetcher.fetch(base + path, new PlaylistItemFetcher.PlaylistCallback()
		{
			@Override
			public void onResult(final PlaylistItem item)
			{
				answers.add(item == null ? "null" : item.url);
				ended[0] = true;
			}

			@Override
			public void onResult(final String s, final int statusCode)
			{
				answers.add(statusCode + " " + s);
			}
		});
		for (int n = 0; n < 500 && !ended[0]; n++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return String.join(", ", answers);
	}
}
