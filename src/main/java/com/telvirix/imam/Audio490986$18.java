package com.telvirix.imam;

/**
 * Shows track info for val$a with only its title and description; all the other fields are empty.
 */
final class Audio490986$18 implements Runnable
{
	final Audio490986 this$0;
	final AudioItem val$a;

	//
	// Constructor
	//

	Audio490986$18(final Audio490986 audio490986, final AudioItem audioitem)
	{
		this$0 = audio490986;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio490986.resetTrackInfo(this$0);
		// Here prepareTrackInfo runs before the fields are filled, unlike the TrackInfoCallback
		// path.
		Audio490986.prepareTrackInfo(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio490986.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
