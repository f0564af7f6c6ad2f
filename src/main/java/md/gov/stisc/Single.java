/*
 * Reads the OS name, user home and optional system properties into shared static fields. Updater
 * uses them to pick the platform version file and the download folder. init must run before those
 * fields are read; otherwise every OS flag stays false and appTempDir is null.
 */
package md.gov.stisc;

import java.io.File;

public final class Single {
  private Single() {
  }

  static public boolean isWindows = false;
  static public boolean isLinux = false;
  static public boolean isMac = false;
  static public String appDataDirectory = ".moldsign/Server";
  static public String appTempDir;
  static public boolean noServerDialog = false;

  public static void init() {
    System.err.println("version=" + SetupVersion.localVersion);
    System.err.println("localTimestamp=" + SetupVersion.localTimeStamp);

    String os = System.getProperty("os.name");
    System.err.println("os=" + os);
    String userHomeDir = System.getProperty("user.home");
    System.err.println("userHomeDir=" + userHomeDir);
    if (os != null && !os.isEmpty()) {
      os = os.toLowerCase();
      // Only the first matching prefix sets a flag, so at most one flag is true; "Windows 11"
      // lower-cases to "windows 11" and sets isWindows.
      if (os.startsWith("windows")) {
        isWindows = true;
      }
      else if (os.startsWith("linux")) {
        isLinux = true;
      }
      else if (os.startsWith("mac")) {
        isMac = true;
      }
    }

    appTempDir = System.getProperty("MoldSign.TempDir");
    System.err.println("appTempDir=" + appTempDir);
    // Falls back to the user home when the property is missing or empty.
    if (appTempDir == null || appTempDir.isEmpty()) {
      appTempDir = userHomeDir;
    }

    final String noServerDialogProp = System.getProperty("MoldSign.noServerDialog");
    System.err.println("noServerDialog=" + noServerDialogProp);
    if ("yes".equals(noServerDialogProp)) {
      noServerDialog = true;
    }

    final String homeDir = System.getProperty("md.cts.moldsign.home_dir");
    System.err.println("homeDir=" + homeDir);
    // An explicit home-dir property wins; otherwise the folder is built under the user home; if
    // both are empty, the relative default stays.
    if (homeDir != null && !homeDir.isEmpty()) {
      Single.appDataDirectory = homeDir;
    }
    else if (userHomeDir != null && !userHomeDir.isEmpty()) {
      Single.appDataDirectory = userHomeDir + File.separator + ".moldsign" + File.separator + "Server";
    }
    System.err.println("appDataDirectory=" + Single.appDataDirectory);

    final String loggingPath = System.getProperty("java.util.logging.config.file");
    System.err.println("loggingPath=" + loggingPath);
    // Points the logging config into the data directory only when none was given, so this step
    // must follow the directory choice above.
    if (loggingPath == null || loggingPath.isEmpty()) {
      System.setProperty("java.util.logging.config.file", Single.appDataDirectory + File.separator + "logging.properties");
    }
  }
};
