package com.telvirix.imam;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A playlist: its id, its type and its tracks, kept as four arrays of the same length. PlaylistFile
 * loads and saves one, and Expander makes a longer one from it.
 */
final class Playlist
{
	final String id;
	final String type;
	final String[] trackFiles;
	final String[] trackTitles;
	final String[] trackDescriptions;
	final String[] trackTypes;

	//
	// Constructors
	//

	Playlist(final String id, final String type, final String[] trackFiles, final String[] trackTitles,
		final String[] trackDescriptions, final String[] trackTypes)
	{
		this.id = id;
		this.type = type;
		this.trackFiles = trackFiles;
		this.trackTitles = trackTitles;
		this.trackDescriptions = trackDescriptions;
		this.trackTypes = trackTypes;
	}

	/**
	 * Makes a playlist from a loaded file.
	 */
	Playlist(final PlaylistFile file, final Context context)
	{
		this(file.id, file.type, file.files, file.titles, file.descriptions, file.types);
	}

	/**
	 * Loads a playlist from, or saves one to, an app-private file. The file holds the time it was
	 * written, the id, the type, the number of tracks and then each track's file, title, description
	 * and type.
	 */
	static final class PlaylistFile
	{
		enum State { LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

		/**
		 * Set from the main thread to CANCELLED while the worker thread loads or saves.
		 */
		volatile State state;
		long savedAt;
		private String id;
		private String type;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;

		PlaylistFile()
		{
		}

		PlaylistFile(final Playlist playlist)
		{
			id = playlist.id;
			type = playlist.type;
			files = playlist.trackFiles;
			titles = playlist.trackTitles;
			descriptions = playlist.trackDescriptions;
			types = playlist.trackTypes;
		}

		boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/**
		 * Reads the app-private file fileName. A cancel stops the reading between two tracks.
		 */
		void load(final Context context, final String fileName) throws IOException
		{
			state = State.LOADING;
			DataInputStream dis = null;
			try
			{
				dis = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
				savedAt = dis.readLong();
				id = dis.readUTF();
				type = dis.readUTF();
				final int count = dis.readInt();
				files = new String[count];
				titles = new String[count];
				descriptions = new String[count];
				types = new String[count];
				for (int i = 0; i < count; i++)
				{
					if (isCancelled()) return;
					files[i] = dis.readUTF();
					titles[i] = dis.readUTF();
					descriptions[i] = dis.readUTF();
					types[i] = dis.readUTF();
				}
				if (!isCancelled()) state = State.LOADED;
			}
			catch (IOException ioe)
			{
				state = State.ERROR;
				throw ioe;
			}
			finally
			{
				if (dis != null) dis.close();
			}
		}

		/**
		 * Writes the playlist and the time it is written.
		 */
		void write(final DataOutputStream dos) throws IOException
		{
			savedAt = System.currentTimeMillis();
			dos.writeLong(savedAt);
			dos.writeUTF(id);
			dos.writeUTF(type);
			dos.writeInt(files.length);
			for (int i = 0; i < files.length; i++)
			{
				dos.writeUTF(files[i]);
				dos.writeUTF(titles[i]);
				dos.writeUTF(descriptions[i]);
				dos.writeUTF(types[i]);
			}
		}
	}

	/**
	 * Makes a playlist of the source's tracks (files, titles, descriptions, types) followed by more
	 * tracks. A cancelled expander builds nothing.
	 */
	static final class Expander
	{
		enum State { STARTING, RUNNING, DONE, CANCELLED }

		/**
		 * Set from the main thread by cancel while the worker thread expands.
		 */
		volatile State state = State.STARTING;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] types;
		private final String id;
		private final String type;

		Expander(final String id, final String type)
		{
			this.id = id;
			this.type = type;
		}

		void cancel()
		{
			state = State.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/**
		 * Adds the given tracks after the ones already held.
		 */
		Expander populate(final String[] moreFiles, final String[] moreTitles, final String[] moreDescriptions,
			final String[] moreTypes)
		{
			if (isCancelled()) return this;
			state = State.RUNNING;
			files = join(files, moreFiles);
			titles = join(titles, moreTitles);
			descriptions = join(descriptions, moreDescriptions);
			types = join(types, moreTypes);
			return this;
		}

		Playlist build()
		{
			if (isCancelled()) return null;
			final Playlist result = new Playlist(id, type, files, titles, descriptions, types);
			state = State.DONE;
			return result;
		}

		private static String[] join(final String[] first, final String[] second)
		{
			final String[] result = new String[first.length + second.length];
			System.arraycopy(first, 0, result, 0, first.length);
			System.arraycopy(second, 0, result, first.length, second.length);
			return result;
		}
	}
}
