/*
 * While enabled, appends each message with a trailing caret to an in-memory buffer and echoes it
 * to standard output; errors also print their stack trace.
 */
package unnamed;

public final class Log {
	private static StringBuffer logBuffer = new StringBuffer("");
	private static boolean enabled = true;
	
	public static void logError(final Exception e, final String location) {
		if (!Log.enabled) {
			return;
		}
		// The stored error text ends in two carets, because logMessage adds another.
		logMessage(new StringBuffer().append(location).append("^").append(e.getMessage()).append("^").toString());
		System.out.println(new StringBuffer().append("debug :").append(location).toString());
		e.printStackTrace();
	}
	public static void logMessage(final String message) {
		if (!Log.enabled) {
			return;
		}
		Log.logBuffer.append(new StringBuffer().append(message).append("^").toString());
		System.out.println(new StringBuffer().append("debug :").append(message).toString());
	}
}
