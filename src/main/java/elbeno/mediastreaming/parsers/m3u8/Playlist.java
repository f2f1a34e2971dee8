/*
 * Reads a playlist stream line by line into a list of entry URIs. parse picks the charset from the
 * type and checks the header for M3U8 only. It then skips blank and '#' lines, so tags such as
 * #EXT-X-STREAM-INF are dropped and only the lines after them are kept.
 */
package elbeno.mediastreaming.parsers.m3u8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An M3U or M3U8 playlist: its entries are the lines that are neither blank nor start with '#'.
 */
public class Playlist {
	private static final String HEADER = "#EXTM3U";

	private final List<Element> elements;

	private Playlist(List<Element> elements) {
		this.elements = elements;
	}

	public static Playlist parse(InputStream is, PlaylistType type) throws IOException, ParseException {
		// A null type falls to ISO-8859-1 and, like M3U, skips the header check.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is,
				type == PlaylistType.M3U8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1));
		List<Element> elements = new ArrayList<Element>();
		String line = reader.readLine();
		// The first line stays in line and is fed to the loop, so a plain M3U may open with an
		// entry; for M3U8 it is the header, which the loop then skips.
		if (type == PlaylistType.M3U8 && (line == null || !line.trim().startsWith(HEADER))) {
			throw new ParseException("M3U8 playlist does not open with " + HEADER);
		}
		for (; line != null; line = reader.readLine()) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			try {
				// Entries are not resolved here: "low.aac" stays relative, and a line with a space
				// fails as no URI.
				elements.add(new Element(new URI(line)));
			} catch (URISyntaxException e) {
				throw new ParseException("Playlist entry is no URI: " + line);
			}
		}
		return new Playlist(elements);
	}

	public List<Element> getElements() {
		return elements;
	}
}
