/*
 * Reports a playlist that breaks the format, carrying only a message.
 */
package elbeno.mediastreaming.parsers.m3u8;

public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
