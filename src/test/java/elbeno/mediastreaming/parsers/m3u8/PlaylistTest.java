/*
 * Unit tests for Playlist.parse, fed from UTF-8 strings. M3U8 input must begin with the #EXTM3U
 * header, while M3U input need not. Every line that is neither blank nor starts with # becomes an
 * element whose URI keeps its text as written, whether relative or absolute. A line that is no
 * valid URI makes parsing throw ParseException.
 */
package elbeno.mediastreaming.parsers.m3u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class PlaylistTest {

	private static Playlist parse(String text, PlaylistType type) throws Exception {
		return Playlist.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), type);
	}

	@Test
	public void entriesInOrderWithCommentsAndTagsSkipped() throws Exception {
		// Only two entry lines are present, so a count of 2 shows that the header, the version
		// tag, the blank line and the # comment give no element.
		List<Element> elements = parse("#EXTM3U\n#EXT-X-VERSION:3\n\nlow/index.m3u8\n# a comment\n"
				+ "http://radio.example/high/index.m3u8\n", PlaylistType.M3U8).getElements();
		assertEquals(2, elements.size());
		assertEquals("low/index.m3u8", elements.get(0).getURI().toString());
		assertEquals("http://radio.example/high/index.m3u8", elements.get(1).getURI().toString());
	}

	@Test
	public void headerIsRequiredForM3u8Only() throws Exception {
		assertThrows(ParseException.class, () -> parse("stream.aac\n", PlaylistType.M3U8));
		// The same headerless text that fails as M3U8 parses as M3U.
		assertEquals("stream.aac", parse("stream.aac\n", PlaylistType.M3U).getElements().get(0).getURI().toString());
	}

	@Test
	public void entryThatIsNoUriFails() {
		// The space inside the path is what makes this line no valid URI.
		assertThrows(ParseException.class, () -> parse("#EXTM3U\nhttp://radio.example/a b.ts\n", PlaylistType.M3U8));
	}
}
