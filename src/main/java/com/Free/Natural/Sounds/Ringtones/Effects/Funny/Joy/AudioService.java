package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

/**
 * Stand-in for the app's audio player, which is not in these sources: it only keeps the playlist
 * the playlist manager hands it as the current one. No playback.
 */
public class AudioService {
	static volatile Playlist currentPlaylist;

	static void onPlaylistLoaded(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
