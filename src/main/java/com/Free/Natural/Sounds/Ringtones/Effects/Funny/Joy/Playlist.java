/*
 * Models a playlist and its tracks, with two helpers that produce one. Expander fills a new
 * playlist from parallel string arrays, and Serializer stores a playlist in, or restores it from,
 * an app-private binary file stamped with the write time. Both helpers carry a volatile state that
 * another thread can flip to stop work between tracks. The public constructor copies a
 * Serializer's read result into a new Playlist.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Playlist {
	public String id;
	public String name;
	public String title;
	public String category;
	public String description;
	public int version;
	/**
	 * The list object is never replaced; tracks are only added to it.
	 */
	public final ArrayList<Track> tracks = new ArrayList<Track>();

	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		public Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * Only the helpers create empty playlists; other code gets one from Expander.build or the
	 * Serializer constructor.
	 */
	private Playlist() {
	}

	/**
	 * Makes a playlist from what the serializer read.
	 */
	public Playlist(Serializer serializer, Context context) {
		// serializer.read must have completed first. The tracks list is copied, but the Track
		// objects, whose fields are all final, are shared.
		Playlist read = serializer.playlist;
		this.id = read.id;
		this.name = read.name;
		this.title = read.title;
		this.category = read.category;
		this.description = read.description;
		this.version = read.version;
		this.tracks.addAll(read.tracks);
	}

	/**
	 * Builds a playlist with the tracks of parallel arrays. A cancel stops the adding.
	 */
	public static class Expander {
		public enum State {
			PENDING, RUNNING, CANCELLED
		}

		public volatile State state = State.PENDING;
		public String title;
		public String category;
		public String description;
		public int version;
		private final Playlist playlist = new Playlist();

		public Expander(String id, String name) {
			this.playlist.id = id;
			this.playlist.name = name;
		}

		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (this.state == State.PENDING)
				this.state = State.RUNNING;
			// Only files.length bounds the loop, so the other three arrays must be at least as
			// long. A cancel from another thread stops before the next track and keeps the tracks
			// already added.
			for (int i = 0; i < files.length && !isCancelled(); i++)
				this.playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			return this;
		}

		public Playlist build() {
			this.playlist.title = this.title;
			this.playlist.category = this.category;
			this.playlist.description = this.description;
			this.playlist.version = this.version;
			// Returns the same Playlist on each call, not a copy, so a later addTracks call
			// changes a playlist already handed out.
			return this.playlist;
		}

		public void cancel() {
			this.state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return this.state == State.CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist as an app-private file, with the time it was written.
	 */
	public static class Serializer {
		public enum State {
			PENDING, RUNNING, CANCELLING, CANCELLED
		}

		public volatile State state = State.PENDING;
		public long timestamp;
		private Playlist playlist;

		public Serializer() {
		}

		public Serializer(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return this.state == State.CANCELLING || this.state == State.CANCELLED;
		}

		public void read(Context context, String filename) throws IOException {
			// If a cancel is set before read runs, the file is skipped entirely and any earlier
			// result is kept.
			if (this.state == State.PENDING)
				this.state = State.RUNNING;
			if (!isCancelled()) {
				DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
				try {
					Playlist read = new Playlist();
					this.timestamp = in.readLong();
					read.id = in.readUTF();
					read.name = in.readUTF();
					read.title = in.readUTF();
					read.category = in.readUTF();
					read.description = in.readUTF();
					read.version = in.readInt();
					// The file holds a long timestamp, five UTF strings, an int version, an int
					// track count, then four UTF strings per track. Java evaluates the Track
					// arguments left to right, matching the write order of file, title,
					// description, type.
					for (int count = in.readInt(); count > 0 && !isCancelled(); count--)
						read.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
					// A cancel during the track loop still publishes the partly read playlist.
					this.playlist = read;
				} finally {
					in.close();
				}
			}
			// Turns CANCELLING into CANCELLED once reading has stopped.
			if (isCancelled())
				this.state = State.CANCELLED;
		}

		/**
		 * Never checks cancellation, so once started the whole playlist is written. The file is
		 * replaced, and the timestamp is the time of this write.
		 */
		public void write(Context context, String filename) throws IOException {
			if (this.state == State.PENDING)
				this.state = State.RUNNING;
			DataOutputStream out = new DataOutputStream(
					new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
			try {
				this.timestamp = System.currentTimeMillis();
				out.writeLong(this.timestamp);
				writeText(out, this.playlist.id);
				writeText(out, this.playlist.name);
				writeText(out, this.playlist.title);
				writeText(out, this.playlist.category);
				writeText(out, this.playlist.description);
				out.writeInt(this.playlist.version);
				out.writeInt(this.playlist.tracks.size());
				for (Track track : this.playlist.tracks) {
					writeText(out, track.file);
					writeText(out, track.title);
					writeText(out, track.description);
					writeText(out, track.type);
				}
			} finally {
				out.close();
			}
		}

		private static void writeText(DataOutputStream out, String text) throws IOException {
			// Null fields are written as empty strings, so they read back as empty strings, not
			// null.
			out.writeUTF(text != null ? text : "");
		}
	}
}
