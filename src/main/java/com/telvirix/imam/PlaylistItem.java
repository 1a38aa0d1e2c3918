package com.telvirix.imam;

/**
 * A track's playlist entry, as PlaylistItemFetcher gets it: the address of its media.
 */
final class PlaylistItem
{
	final String url;

	//
	// Constructor
	//

	PlaylistItem(final String url)
	{
		this.url = url;
	}
}
