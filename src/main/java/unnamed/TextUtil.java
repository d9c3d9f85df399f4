package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtil {
	/**
	 * The appended delimiter flushes the last line. Each delimiter forces a break and is dropped.
	 * On an exception the error is logged and the lines so far are returned.
	 */
	public static String[] wrapText(final String text, final Font font, final int lineWidth, final char delimiter) {
		final Vector lines = new Vector();
		try {
			final StringBuffer padded = new StringBuffer().append(text).append(delimiter);
			final int length = padded.length();
			String line = "";
			String candidate = "";
			char currentChar = '\0';
			int lastValid = 0;
			int lastBreak = 0;
			for (var pos = 0; pos < length; ++pos) {
				line = padded.toString();
				currentChar = line.charAt(pos);
				final boolean isDelimiter = currentChar == delimiter;
				// Spaces, commas and every character from 255 up are allowed break points.
				if ((currentChar == ' ' || currentChar == ',') && isLatin1(currentChar) || isDelimiter || !isLatin1(currentChar)) {
					lastValid = pos;
				}
				final boolean overflow = font.stringWidth(line.substring(lastBreak, pos + 1)) > lineWidth;
				if (!overflow && !isDelimiter) {
					continue;
				}
				// With no break point since the last line, the line is cut where it overflows.
				if (overflow && lastValid <= lastBreak) {
					lastValid = pos;
				}
				candidate = line.substring(lastBreak, lastValid);
				lines.addElement(candidate);
				if (isDelimiter) {
					lastBreak = lastValid + 1;
				}
				else {
					// A space or comma at the break starts the next line.
					lastBreak = lastValid;
				}
			}
		}
		catch (Exception ex) {
			Log.logError(ex, "subS");
		}
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
	private static boolean isLatin1(final char ch) {
		return ch < 255;
	}
}
