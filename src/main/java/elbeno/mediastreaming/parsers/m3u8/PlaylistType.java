/*
 * Chooses the charset and header rule that Playlist.parse applies.
 */
package elbeno.mediastreaming.parsers.m3u8;

public enum PlaylistType {
	/** Plain M3U: ISO-8859-1, the #EXTM3U header optional */
	M3U,
	/** M3U8: UTF-8, must open with #EXTM3U */
	M3U8
}
