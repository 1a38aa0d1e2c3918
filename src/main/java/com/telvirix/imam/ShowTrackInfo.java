/*
 * Shows the tags read for one audio item: it closes dialog 3, clears the activity's track-info
 * state, takes title and description from the item and artist, album and year from the tags, then
 * refreshes the views and opens dialog 2.
 */
package com.telvirix.imam;

/**
 * Fills the track-info fields for audioItem from the fetched TrackInfo, then shows dialog 2 in place
 * of dialog 3.
 */
final class ShowTrackInfo implements TrackInfoCallback
{
	final Audio490986 activity;
	final AudioItem audioItem;

	//
	// Constructor
	//

	ShowTrackInfo(final Audio490986 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audio490986.resetTrackInfo(activity);
		activity.trackInfoTitle = audioItem.title;
		// TrackInfo.read passes null when the media has no artist, album or year, so those fields
		// become empty strings instead of null.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio490986.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio490986.prepareTrackInfo(activity);
		activity.showDialog(2);
	}
}
