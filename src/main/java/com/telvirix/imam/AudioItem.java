package com.telvirix.imam;

/**
 * One track of the list on the main screen: its title and description, and the file and type that
 * fetching its track info needs.
 */
final class AudioItem
{
	final String title;
	final String description;
	final String file;
	final String type;

	//
	// Constructor
	//

	AudioItem(final String title, final String description, final String file, final String type)
	{
		this.title = title;
		this.description = description;
		this.file = file;
		this.type = type;
	}

	/**
	 * The list shows a track by its title.
	 */
	@Override
	public final String toString()
	{
		return title;
	}
}
