/*
 * Holds app-wide values: the shared strings manager, a debug flag and the version.
 */
package renmenia;

import java.util.Locale;

public class Constants {
	public final static StringsManager STRINGS_MANAGER = StringsManager.getInstance("lang", Locale.FRENCH);
	public final static boolean DEBUG = false;
	public final static Version VERSION = new Version(1, 9);
}
