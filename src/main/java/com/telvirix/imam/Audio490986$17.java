package com.telvirix.imam;

/**
 * Fills the track-info fields for val$a from the fetched TrackInfo, then shows dialog 2 in place
 * of dialog 3.
 */
final class Audio490986$17 implements TrackInfoCallback
{
	final Audio490986 this$0;
	final AudioItem val$a;

	//
	// Constructor
	//

	Audio490986$17(final Audio490986 audio490986, final AudioItem audioitem)
	{
		this$0 = audio490986;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio490986.resetTrackInfo(this$0);
		this$0.trackInfoTitle = val$a.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio490986.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		// Runs after the fields and views are filled and before the dialog is shown.
		Audio490986.prepareTrackInfo(this$0);
		this$0.showDialog(2);
	}
}
