package com.telvirix.imam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The app's main screen: the tracks of the current playlist. A tap on a track fetches its playlist
 * entry and shows its track info in dialog 2, with dialog 3 up while it is fetched.
 */
public class Audio490986 extends Activity
{
	/**
	 * The app's playlist file. When it is not found, the built-in tracks are expanded into an empty
	 * playlist and saved to it.
	 */
	static final String PLAYLIST_FILE = "playlist";

	private static final String EXTRA_PREFIX = "com.telvirix.imam.PlaylistManager.extra.";

	/**
	 * The last HTML page or unreadable answer that a track's fetch got.
	 */
	String lastHtml;

	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;

	/**
	 * The view of dialog 2, made once by prepareTrackInfo.
	 */
	private View trackInfoView;
	private ListView tracks;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ((Audio490986_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				// Only a missing file is made anew; the next start loads the saved one.
				if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(EXTRA_PREFIX + "STATUS")))
				{
					Audio490986_PlaylistManager.setCurrentPlaylist(new Playlist("imam", "audio",
						new String[0], new String[0], new String[0], new String[0]));
					final Intent expand = new Intent(Audio490986_PlaylistManager.getActionPrefix() + "action.EXPAND",
						null, Audio490986.this, Audio490986_PlaylistManager.class);
					expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
					expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
					expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
					expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
					expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
					expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
					startService(expand);
				}
			}
			else
			{
				showTracks();
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio490986);
		tracks = (ListView) findViewById(R.id.tracks);
		tracks.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				final AudioItem item = (AudioItem) parent.getItemAtPosition(position);
				showDialog(3);
				PlaylistItemFetcher.fetch(item.file, new TrackEntryCallback(Audio490986.this, item));
			}
		});

		final IntentFilter filter = new IntentFilter();
		filter.addAction(Audio490986_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(Audio490986_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(Audio490986_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		startService(Audio490986_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * Lists the tracks of the current playlist.
	 */
	private void showTracks()
	{
		final Playlist playlist = Audio490986_PlaylistManager.getCurrentPlaylist();
		final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < playlist.trackFiles.length; i++)
		{
			items.add(new AudioItem(playlist.trackTitles[i], playlist.trackDescriptions[i], playlist.trackFiles[i],
				playlist.trackTypes[i]));
		}
		tracks.setAdapter(new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1, items));
	}

	/**
	 * Shows the track info of a, whose playlist entry is item (null when none could be had).
	 */
	void showTrackInfo(final AudioItem a, final PlaylistItem item)
	{
		if (item == null)
		{
			runOnUiThread(new TrackInfoFailure(this));
		}
		else if ("live".equals(a.type))
		{
			// A live stream has no tags to read.
			runOnUiThread(new ShowTrackInfoWithoutTags(this, a));
		}
		else
		{
			TrackInfo.read(item.url, new ShowTrackInfo(this, a), new TrackInfoFailure(this));
		}
	}

	/**
	 * Empties the track info fields.
	 */
	static void resetTrackInfo(final Audio490986 a)
	{
		a.trackInfoTitle = "";
		a.trackInfoArtist = "";
		a.trackInfoAlbum = "";
		a.trackInfoYear = "";
		a.trackInfoShoutcast = "";
		a.trackInfoDescription = "";
		a.showingTrackInfo = false;
	}

	/**
	 * Copies the track info fields into the view of dialog 2, once it is made. Empty fields are
	 * hidden.
	 */
	static void updateTrackInfoViews(final Audio490986 a)
	{
		if (a.trackInfoView == null) return;
		setTrackInfoText(a, R.id.track_info_title, 0, a.trackInfoTitle);
		setTrackInfoText(a, R.id.track_info_artist, R.string.track_info_artist, a.trackInfoArtist);
		setTrackInfoText(a, R.id.track_info_album, R.string.track_info_album, a.trackInfoAlbum);
		setTrackInfoText(a, R.id.track_info_year, R.string.track_info_year, a.trackInfoYear);
		setTrackInfoText(a, R.id.track_info_shoutcast, R.string.track_info_shoutcast, a.trackInfoShoutcast);
		setTrackInfoText(a, R.id.track_info_description, 0, a.trackInfoDescription);
	}

	private static void setTrackInfoText(final Audio490986 a, final int viewId, final int formatId, final String value)
	{
		final TextView view = (TextView) a.trackInfoView.findViewById(viewId);
		final boolean empty = (value == null || value.length() == 0);
		view.setVisibility(empty ? View.GONE : View.VISIBLE);
		if (!empty) view.setText(formatId == 0 ? value : a.getString(formatId, value));
	}

	/**
	 * Makes the view of dialog 2 the first time and fills it with the track info fields.
	 */
	static void prepareTrackInfo(final Audio490986 a)
	{
		if (a.trackInfoView == null) a.trackInfoView = a.getLayoutInflater().inflate(R.layout.track_info, null);
		updateTrackInfoViews(a);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		switch (id)
		{
			case 2:
				prepareTrackInfo(this);
				final AlertDialog trackInfo = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null)
					.create();
				trackInfo.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(final DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				return trackInfo;

			case 3:
				final ProgressDialog wait = new ProgressDialog(this);
				wait.setMessage(getString(R.string.getting_track_info));
				wait.setIndeterminate(true);
				return wait;

			default:
				return super.onCreateDialog(id);
		}
	}
}
