package com.telvirix.imam;

/**
 * Callback for fetching the playlist entry of audioItem. A successful fetch shows its track info.
 */
final class TrackEntryCallback implements PlaylistItemFetcher.PlaylistCallback
{
	final Audio490986 activity;
	final AudioItem audioItem;

	//
	// Constructor
	//

	TrackEntryCallback(final Audio490986 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(final PlaylistItem item)
	{
		activity.showTrackInfo(audioItem, item);
	}

	@Override
	public final void onResult(final String s, final int statusCode)
	{
		// For status -1 and -3 the returned string is kept in lastHtml. -2 and any other status
		// are ignored.
		switch (statusCode)
		{
			case -1:
			case -3:
				activity.lastHtml = s;
			break;

			case -2:
			default:
			break;

		}
	}

}
