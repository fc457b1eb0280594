/*
 * Builds Android log tags with an "openrec_" prefix capped at 23 characters; the LOGD and LOGE
 * methods have empty bodies, so calls to them write nothing.
 */
package jp.co.dalrizo.openrec.util;

public class LogUtils {

	private static final String LOG_PREFIX = "openrec_";
	private static final int MAX_LOG_TAG_LENGTH = 23;
	private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();

	public static String makeLogTag(String str) {
		// The prefix is 8 characters, leaving room for 15. A 20-character name keeps its first 14,
		// giving 22; a 15-character name passes whole, giving 23.
		if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
			return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
		}

		return LOG_PREFIX + str;
	}

	public static String makeLogTag(Class cls) {
		return makeLogTag(cls.getSimpleName());
	}

	public static void LOGD(final String tag, String message) {
	}

	public static void LOGD(final String tag, String message, Throwable cause) {
	}

	public static void LOGE(final String tag, final String message) {
	}

	public static void LOGE(final String tag, final String message, final Throwable cause) {
	}

	public static void LOGE(final String tag, final Exception e) {
	}
}
