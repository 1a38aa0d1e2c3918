package com.telvirix.imam;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track's media: artist, album and year. read gets them with MediaMetadataRetriever
 * off the main thread and answers on the main thread.
 */
final class TrackInfo
{
	final String artist;
	final String album;
	final String year;

	//
	// Constructor
	//

	TrackInfo(final String artist, final String album, final String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags of the media at url. The callback gets null when the media has no artist, album
	 * or year; a media that cannot be read runs failed instead.
	 */
	static void read(final String url, final TrackInfoCallback callback, final Runnable failed)
	{
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread("TrackInfo")
		{
			@Override
			public void run()
			{
				final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try
				{
					retriever.setDataSource(url, new HashMap<String, String>());
					final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
					final TrackInfo result = (artist == null && album == null && year == null) ? null
						: new TrackInfo(artist, album, year);
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onTrackInfo(result);
						}
					});
				}
				catch (RuntimeException re)
				{
					re.printStackTrace();
					mainHandler.post(failed);
				}
				finally
				{
					try
					{
						retriever.release();
					}
					catch (IOException ioe)
					{
						ioe.printStackTrace();
					}
				}
			}
		}.start();
	}
}
