package com.telvirix.imam;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AspectRatioImageView inflated with its attributes, measuring a 200x100 drawable.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	@Test
	public void measuresToTheDrawableAspectRatio()
	{
		final ViewGroup target = LayoutInflater.from(RuntimeEnvironment.getApplication())
			.inflate(R.layout.aspect_ratio_images, null).findViewById(R.id.aspect_ratio_target);
		// Per view of the layout: width spec, height spec, the size it measures to.
		final int[][] cases = {
			{ 300, EXACTLY, 100, EXACTLY, 300, 150 }, // fit width
			{ 100, EXACTLY, 100, EXACTLY, 200, 100 }, // fit height
			{ 300, AT_MOST, 200, AT_MOST, 300, 150 }, // both: the smaller scale
			{ 320, AT_MOST, 220, AT_MOST, 320, 170 }, // both, 10px padding
			{ 1000, AT_MOST, 1000, AT_MOST, 150, 75 }, // both, within 400x300 times 0.5 and 0.25
		};
		for (int i = 0; i < cases.length; i++)
		{
			final int[] c = cases[i];
			final ImageView view = (ImageView) target.getChildAt(i);
			final GradientDrawable drawable = new GradientDrawable();
			drawable.setSize(200, 100);
			view.setImageDrawable(drawable);
			view.measure(makeMeasureSpec(c[0], c[1]), makeMeasureSpec(c[2], c[3]));
			assertEquals("view " + i, c[4] + "x" + c[5], view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
		}
		// In a window without its target ancestor, the last view is not capped
		final ImageView view = (ImageView) target.getChildAt(4);
		target.removeView(view);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
		view.measure(makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(1000, AT_MOST));
		assertEquals("1000x500", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}
}
