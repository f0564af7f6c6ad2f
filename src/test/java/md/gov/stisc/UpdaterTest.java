/*
 * Drives the updater end to end. An HTTP server on a free loopback port, set as the HTTP proxy,
 * answers from served by the last path segment. Tests put a version file and a setup script into
 * served, start the updater, then poll the Swing windows for a label or button by its text. served
 * and user.home are shared by all tests, and windows are disposed after each one.
 */
package md.gov.stisc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Window tests: run under a display (xvfb-run). The update server is an in-process HTTP server
// reached through the standard proxy settings, as the stand-in in stubs/ is.
class UpdaterTest {
  /**
   * Keyed by file name. It is filled by a test before the updater asks for that file, and read by
   * the server's handler thread.
   */
  private static final Map<String, byte[]> served = new HashMap<>();
  /**
   * One folder for the whole class, also set as user.home, so a downloaded setup.sh lands here.
   */
  @TempDir
  static Path home;

  @BeforeAll
  static void startServer() throws Exception {
    // Port 0 takes any free port, which is read back for http.proxyPort.
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", (ex) -> {
      final String path = ex.getRequestURI().getPath();
      final byte[] body = served.get(path.substring(path.lastIndexOf('/') + 1));
      // A length of -1 sends a 404 with no body; a 200 announces the exact body length.
      ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) {
        ex.getResponseBody().write(body);
      }
      ex.close();
    });
    server.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    System.setProperty("user.home", home.toString());
  }

  @AfterEach
  void closeWindows() throws Exception {
    // Runs on the event thread and waits, so no window from this test remains for the next test's
    // find to match by text.
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) {
        w.dispose();
      }
    });
  }

  private static void serveVersion(String version, String extra) {
    // Only timestamp and version are fixed; extra appends further key lines.
    served.put("linux.version", ("timestamp=1900000000\nversion=" + version + "\n" + extra).getBytes(StandardCharsets.UTF_8));
  }

  // waits for a showing component of the type whose text contains the given text
  private static <T extends Component> T find(Class<T> type, String text) throws Exception {
    // Set by the event thread inside invokeAndWait and read on the test thread.
    final AtomicReference<T> found = new AtomicReference<>();
    // Up to 100 tries 100 ms apart, about 10 s, stopping as soon as a match is found. If several
    // components match, the last one visited wins.
    for (int i = 0; i < 100 && found.get() == null; i++) {
      Thread.sleep(100);
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) {
          search(w, type, text, found);
        }
      });
    }
    assertTrue(found.get() != null, "no " + type.getSimpleName() + " with " + text);
    return found.get();
  }

  private static <T extends Component> void search(Component c, Class<T> type, String text, AtomicReference<T> found) {
    // Only labels and buttons carry text here. Other components never match but are still searched
    // for children.
    final String t = c instanceof JLabel ? ((JLabel) c).getText() : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null;
    // isShowing skips hidden or disposed windows.
    if (c.isShowing() && type.isInstance(c) && t != null && t.contains(text)) {
      found.set(type.cast(c));
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        search(child, type, text, found);
      }
    }
  }

  // serves a setup script that touches the marker, with its size and the right or a wrong sum,
  // starts the program and returns the window's Update button
  private static JButton openWindowWithSetup(String version, Path marker, boolean rightSum) throws Exception {
    // The script's only effect is creating the marker, so the marker's existence proves the script
    // ran.
    final byte[] setup = ("#!/bin/sh\ntouch " + marker + "\n").getBytes(StandardCharsets.UTF_8);
    served.put("setup.sh", setup);
    // "00" cannot equal the calculated hex digest, so the size check passes and only the sum
    // fails.
    final String b3sum = rightSum ? SetupVersion.calculateHash(new ByteArrayInputStream(setup)) : "00";
    serveVersion(version, "filename=setup.sh\nsize=" + setup.length + "\nb3sum=" + b3sum + "\n");
    // main reads the served version and opens the window. find waits up to about 10 s for its
    // Update button.
    Updater.main(new String[0]);
    return find(JButton.class, "Update");
  }

  @Test
  void hostCheckOpensWindowWithBothVersions() throws Exception {
    serveVersion("9.1", "");
    // This test calls startCheckVersion instead of main, so it calls init itself first.
    Single.init();
    Updater.startCheckVersion();
    final String text = find(JLabel.class, "New version").getText();
    assertTrue(text.contains("Current version: " + SetupVersion.localVersion));
    assertTrue(text.contains("New version: 9.1"));
  }

  @Test
  void updateWithBadSumShowsErrorAndRunsNothing() throws Exception {
    final Path marker = home.resolve("setup-ran");
    final JButton update = openWindowWithSetup("9.2", marker, false);
    // Clicks on the event thread, as Swing requires.
    SwingUtilities.invokeAndWait(update::doClick);
    find(JLabel.class, "Error on downloading new version");
    // The whole file was downloaded into home, yet the marker is absent, so the sum check alone
    // stopped the script from running.
    assertEquals(served.get("setup.sh").length, Files.size(home.resolve("setup.sh")));
    assertFalse(Files.exists(marker));
  }

  @Test
  void updateRunsCheckedSetupAndExits() throws Exception {
    final Path marker = home.resolve("setup-checked-ran");
    final JButton update = openWindowWithSetup("9.3", marker, true);
    final CountDownLatch exit = new CountDownLatch(1);
    // checkPermission allows everything else. checkExit signals the latch and then throws, so the
    // JVM running the tests keeps going.
    System.setSecurityManager(new SecurityManager() { // turns the updater's System.exit into a signal
      @Override
      public void checkPermission(Permission perm) {
      }

      @Override
      public void checkExit(int status) {
        exit.countDown();
        throw new SecurityException("exit " + status);
      }
    });
    try {
      SwingUtilities.invokeAndWait(update::doClick);
      assertTrue(exit.await(10, TimeUnit.SECONDS), "no exit after update");
    }
    finally {
      // Removed even if the wait fails, so later tests can exit normally.
      System.setSecurityManager(null);
    }
    // The script may finish after the exit call, so the marker is polled for up to about 10 s.
    for (int i = 0; i < 100 && !Files.exists(marker); i++) {
      Thread.sleep(100);
    }
    assertTrue(Files.exists(marker));
  }
}
