package com.telvirix.imam;

/**
 * The part of the app's playback service that the playlist manager calls: it keeps the playlist
 * that the service plays from. Playback itself is not in these files.
 */
final class AudioService
{
	/**
	 * The playlist that the service plays from.
	 */
	static volatile Playlist playlist = null;

	static void onPlaylistLoaded(final Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded)
	{
		playlist = expanded;
	}
}
