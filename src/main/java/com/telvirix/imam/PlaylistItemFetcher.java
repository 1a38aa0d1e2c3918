package com.telvirix.imam;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a track's playlist entry over HTTP off the main thread and answers on the main thread. A
 * playlist answer (PLS or M3U) gives its first entry; an audio answer is the entry itself.
 */
final class PlaylistItemFetcher
{
	/**
	 * Gets the answers of a fetch. onResult(s, statusCode) may come first: -1 with the HTML page the
	 * server answered, -2 with the reason the request failed, -3 with an answer that holds no entry.
	 * onResult(item) always comes last, with null when no entry could be had.
	 */
	interface PlaylistCallback
	{
		void onResult(PlaylistItem item);

		void onResult(String s, int statusCode);
	}

	private PlaylistItemFetcher()
	{
	}

	static void fetch(final String address, final PlaylistCallback callback)
	{
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread("PlaylistItemFetcher")
		{
			@Override
			public void run()
			{
				PlaylistItem item = null;
				HttpURLConnection connection = null;
				try
				{
					connection = (HttpURLConnection) new URL(address).openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					final int code = connection.getResponseCode();
					if (code / 100 != 2)
					{
						post(mainHandler, callback, code + " " + connection.getResponseMessage(), -2);
					}
					else
					{
						final String contentType = connection.getContentType() == null ? ""
							: connection.getContentType().toLowerCase();
						// Playlist types start with audio/ too, so they are told apart first. The
						// media itself is not read: a live stream has no end.
						if (!contentType.contains("mpegurl") && !contentType.contains("scpls") &&
							(contentType.startsWith("audio/") || contentType.startsWith("video/") ||
								contentType.startsWith("application/ogg")))
						{
							item = new PlaylistItem(address);
						}
						else
						{
							final String text = readText(connection.getInputStream());
							if (contentType.startsWith("text/html"))
							{
								post(mainHandler, callback, text, -1);
							}
							else
							{
								final String entry = firstEntry(text);
								if (entry != null) item = new PlaylistItem(new URL(new URL(address), entry).toString());
								else post(mainHandler, callback, text, -3);
							}
						}
					}
				}
				catch (IOException ioe)
				{
					post(mainHandler, callback, ioe.toString(), -2);
				}
				finally
				{
					if (connection != null) connection.disconnect();
				}

				final PlaylistItem result = item;
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						callback.onResult(result);
					}
				});
			}
		}.start();
	}

	private static void post(final Handler mainHandler, final PlaylistCallback callback, final String s,
		final int statusCode)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onResult(s, statusCode);
			}
		});
	}

	private static String readText(final InputStream in) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			final byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) out.write(buffer, 0, n);
		}
		finally
		{
			in.close();
		}
		return out.toString("UTF-8");
	}

	/**
	 * The first entry of a PLS playlist (the first FileN= line) or of an M3U playlist (the first line
	 * that is neither empty nor a # comment), or null when text is neither.
	 */
	private static String firstEntry(final String text)
	{
		final String[] lines = text.split("\r?\n");
		final boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
		for (final String rawLine : lines)
		{
			final String line = rawLine.trim();
			if (pls)
			{
				if (line.toLowerCase().matches("file\\d+=.*")) return line.substring(line.indexOf('=') + 1).trim();
			}
			else if (line.length() > 0 && !line.startsWith("#"))
			{
				// An M3U entry is a media address; any other text is no playlist.
				return line.contains("://") || line.matches("[^\\s<>]+\\.\\w+") ? line : null;
			}
		}
		return null;
	}
}
