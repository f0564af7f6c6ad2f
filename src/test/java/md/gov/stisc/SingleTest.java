/*
 * Checks that Single.init derives its folders from user.home and points java.util.logging at a
 * logging.properties file inside the data folder.
 */
package md.gov.stisc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SingleTest {
  @Test
  void initDerivesFoldersFromUserHome(@TempDir Path home) {
    System.setProperty("user.home", home.toString());
    // Cleared so the asserted value can only come from init.
    System.clearProperty("java.util.logging.config.file");
    Single.init();
    assertEquals(home.toString(), Single.appTempDir);
    assertTrue(Single.appDataDirectory.startsWith(home + File.separator));
    assertEquals(Single.appDataDirectory + File.separator + "logging.properties",
                 System.getProperty("java.util.logging.config.file"));
    // Asserts a Linux host, so this test fails elsewhere.
    assertTrue(Single.isLinux);
  }
}
