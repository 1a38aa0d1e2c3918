package com.telvirix.imam;

/**
 * Callback for fetching the playlist entry of val$a. A successful fetch shows its track info.
 */
final class Audio490986$16 implements PlaylistItemFetcher.PlaylistCallback
{
	final Audio490986 this$0;
	final AudioItem val$a;

	//
	// Constructor
	//

	Audio490986$16(final Audio490986 audio490986, final AudioItem audioitem)
	{
		this$0 = audio490986;
		val$a = audioitem;
	}

	@Override
	public final void onResult(final PlaylistItem item)
	{
		this$0.showTrackInfo(val$a, item);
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
				this$0.lastHtml = s;
			break;

			case -2:
			default:
			break;

		}
	}

}
