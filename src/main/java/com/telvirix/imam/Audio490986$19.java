package com.telvirix.imam;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that track info could not be fetched.
 */
final class Audio490986$19 implements Runnable
{
	final Audio490986 this$0;

	//
	// Constructor
	//

	Audio490986$19(final Audio490986 audio490986)
	{
		this$0 = audio490986;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
