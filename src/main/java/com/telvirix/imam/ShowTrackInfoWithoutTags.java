package com.telvirix.imam;

/**
 * Shows track info for audioItem with only its title and description; all the other fields are empty.
 */
final class ShowTrackInfoWithoutTags implements Runnable
{
	final Audio490986 activity;
	final AudioItem audioItem;

	//
	// Constructor
	//

	ShowTrackInfoWithoutTags(final Audio490986 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio490986.resetTrackInfo(activity);
		// Here prepareTrackInfo runs before the fields are filled, unlike the TrackInfoCallback
		// path.
		Audio490986.prepareTrackInfo(activity);
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio490986.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
