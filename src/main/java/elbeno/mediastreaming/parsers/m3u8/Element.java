/*
 * Holds the URI of one playlist entry exactly as read, so relative entries stay relative.
 */
package elbeno.mediastreaming.parsers.m3u8;

import java.net.URI;

/**
 * One entry of a playlist.
 */
public class Element {
	private final URI uri;

	Element(URI uri) {
		this.uri = uri;
	}

	public URI getURI() {
		return uri;
	}
}
