/*
 * Lazily created, process-wide holder of the lang bundle, loaded through a class loader rooted at
 * the /strings/ classpath folder. Only the first getInstance call's locale is used, and later
 * calls return the same instance whatever they pass. Load and lookup failures are published on the
 * error event channel instead of thrown, and getString then returns null.
 */
package renmenia.util;

import renmenia.event.EventChannel;
import renmenia.event.EventManager;
import renmenia.event.EventType;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.ResourceBundle;

public class ResourcesManager {

  private static ResourcesManager sInstance = null;
  private static Object __lock = new Object();

  public static ResourcesManager getInstance(Locale locale) {
    if (ResourcesManager.sInstance == null) {
      // The outer test skips locking once the instance exists; the inner test stops two threads
      // that both saw null from each building one.
      synchronized (ResourcesManager.__lock) {
        if (ResourcesManager.sInstance == null) {
          ResourcesManager.sInstance = new ResourcesManager(locale);
        }
      }
    }
    return sInstance;
  }

  public static final String BUNDLE_NAME = "lang";

  /**
   * Stays FRENCH if loading fails, since it is overwritten only after getBundle succeeds.
   */
  public Locale currentLocale = Locale.FRENCH;
  private ResourceBundle resources;

  private ResourcesManager(Locale locale) {
    try {
      this.resources = ResourceBundle.getBundle(ResourcesManager.BUNDLE_NAME, locale,
                                                new URLClassLoader(new URL[] { ResourcesManager.class.getResource("/strings/") }));
      this.currentLocale = locale;
    } catch (Exception e) { //NOSONAR
      EventManager.getInstance().publish(EventChannel.ERROR, EventType.EXCEPTION, new ResourcesException(e));
    }
  }

  public String getString(String key) {
    // If the bundle failed to load or the key is absent, the method returns null rather than
    // throwing MissingResourceException.
    if (this.resources != null && this.resources.containsKey(key)) {
      try {
        return this.resources.getString(key);
      } catch (Exception e) { //NOSONAR
        EventManager.getInstance().publish(EventChannel.ERROR, EventType.EXCEPTION, new ResourcesException(e));
      }
    }
    return null;
  }
}
