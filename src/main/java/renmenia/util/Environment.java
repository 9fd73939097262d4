/*
 * Classifies the host operating system once, when the class initialises; getOS returns that cached
 * value.
 */
package renmenia.util;

public class Environment {

  public enum OperatingSystem {
    WINDOWS,
    MAC_OS,
    LINUX;
  }

  private static OperatingSystem OS;

  static {

    // Lowercasing and removing spaces turns Mac OS X into macosx. Any name not matched below, not
    // only Linux, falls back to LINUX.
    String os = System.getProperty("os.name").toLowerCase().replace(" ", "");

    if (os.contains("windows")) {
      OS = OperatingSystem.WINDOWS;
    } else if (os.equals("macosx") || os.equals("osx")) {
      OS = OperatingSystem.MAC_OS;
    } else {
      OS = OperatingSystem.LINUX;
    }
  }

  public static OperatingSystem getOS() {
    return OS;
  }
}
