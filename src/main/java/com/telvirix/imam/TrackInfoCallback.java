package com.telvirix.imam;

/**
 * Receives, on the main thread, the tags that TrackInfo.read got from a track's media, or null when
 * the media has none.
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo trackinfo);
}
