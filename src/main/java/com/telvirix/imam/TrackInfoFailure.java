/*
 * Runs when a track's tags cannot be read: it closes dialog 3 and shows a long toast saying track
 * info is unavailable.
 */
package com.telvirix.imam;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable
{
	final Audio490986 activity;

	//
	// Constructor
	//

	TrackInfoFailure(final Audio490986 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
