/*
 * Loads one localized resource bundle of UI strings and answers key lookups from it through a
 * lazily created shared instance.
 */
package renmenia;

import renmenia.event.EventChannel;
import renmenia.event.EventManager;
import renmenia.event.EventType;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.ResourceBundle;

public class StringsManager {
	private static volatile StringsManager sInstance = null;
	private static Object __lock = new Object();

	public final static String BUNDLE_NAME = "lang";

	/**
	 * Only the first call's bundle name and locale take effect; every later call returns that same
	 * instance whatever it passes.
	 */
	public static StringsManager getInstance(String bundleName, Locale locale) {
		if (sInstance == null) {
			synchronized (__lock) {
				if (sInstance == null) {
					sInstance = new StringsManager(bundleName, locale);
				}
			}
		}
		return sInstance;
	}

	private ResourceBundle resources;

	public Locale currentLocale = Locale.FRENCH;

	private StringsManager(String bundleName, Locale locale) {
		try {
			// Bundle files are looked up under the /strings/ resource folder through a dedicated
			// class loader; on failure the error is published on the ERROR channel and resources
			// stays null, so getString then returns null.
			resources = ResourceBundle.getBundle(bundleName, locale,
					new URLClassLoader(new URL[] { StringsManager.class.getResource("/strings/") }));
			currentLocale = locale;
		} catch (Exception e) {
			EventManager.getInstance().publish(EventChannel.ERROR, EventType.EXCEPTION, e);
		}
	}

	public String getString(String key) {
		if (resources != null && resources.containsKey(key)) {
			try {
				return resources.getString(key);
			} catch (Exception e) {
				EventManager.getInstance().publish(EventChannel.ERROR, EventType.EXCEPTION, e);
			}
		}

		return null;
	}
}
