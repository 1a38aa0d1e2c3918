package com.telvirix.imam;

/**
 * The app's resources under the names that the views read them by.
 */
final class AppResources
{
	static final class Styleable
	{
		/**
		 * Indices: 0 fit sides (flags width 1, height 2), 1 height ratio, 2 target ancestor, 3 width
		 * ratio.
		 */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
