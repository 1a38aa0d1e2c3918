/*
 * Starts the app as the launcher would, then plays Android's part by handling each service the
 * activity started, and reads the titles from the first list on screen. The test launches twice,
 * the second time with the in-memory playlist cleared, so the titles must come back from what the
 * first launch saved.
 */
package com.telvirix.imam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, from the manifest's launcher entry, and prints the tracks it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@SuppressWarnings("unchecked")
	private List<String> launch() throws Exception
	{
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(app.getPackageName());
		// The first activity answering MAIN with LAUNCHER is taken, as a launcher would.
		final ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(app, info.activityInfo.name);
		final Activity activity = Robolectric.buildActivity(
			(Class<Activity>) Class.forName(info.activityInfo.name), launcher).setup().get();
		// Android's part: run each service that the activity starts.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
		{
			// The loop polls again after each intent, so services started while handling another
			// run too; every one is handled as the playlist service.
			Robolectric.buildIntentService(Audio490986_PlaylistManager.class, started).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
		final ListView list = findList(activity.getWindow().getDecorView());
		final List<String> shown = new ArrayList<>();
		// Items are read from the adapter rather than the visible rows, so tracks off screen count
		// too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(String.valueOf(list.getAdapter().getItem(i)));
		System.out.println("Audio490986 shows: " + shown);
		return shown;
	}

	private static ListView findList(final View view)
	{
		// Depth first, so the first ListView in child order wins; null when the tree holds none.
		if (view instanceof ListView) return (ListView) view;
		if (!(view instanceof ViewGroup)) return null;
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
		{
			final ListView found = findList(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void showsTheBuiltInTracksThenTheSavedPlaylist() throws Exception
	{
		final List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.track_titles));
		assertEquals(titles, launch());
		// The first launch is expected to end SAVED, the second, loading back what was saved,
		// FRESH.
		assertEquals(PlaylistStatus.SAVED, Audio490986_PlaylistManager.getStatus(app));

		Audio490986_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(titles, launch());
		assertEquals(PlaylistStatus.FRESH, Audio490986_PlaylistManager.getStatus(app));
	}
}
