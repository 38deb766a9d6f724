package net.garsator.utils;

public class LogUtils {

	/**
	 * The exception's own text, followed by at most maxFrames frames of its stack trace.
	 */
	public static String stackTraceToString(Throwable throwable, int maxFrames) {
		StringBuilder builder = new StringBuilder();
		builder.append(throwable);
		StackTraceElement[] frames = throwable.getStackTrace();
		for (int i = 0; i < frames.length && i < maxFrames; i++) {
			builder.append("\n\tat ");
			builder.append(frames[i]);
		}
		return builder.toString();
	}
}
