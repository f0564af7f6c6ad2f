/*
 * Checks a server version file for a newer build and, if there is one, shows a Swing window that
 * can download, verify and run the installer. main runs Single.init and marks standalone mode.
 * checkVersion runs on its own thread, fetches the OS-specific file into SetupVersion and, when
 * the server timestamp is newer, queues openWindow on the event thread. The Update button runs
 * update on another thread, which downloads into appTempDir, checks size and hash, then either
 * launches the file and exits or posts the fin callback to show an error.
 */
package md.gov.stisc;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Updater {
  private Updater() {
  }

  private final static Logger logger = LoggerFactory.getLogger(Updater.class);
  /**
   * True only when started through main; then closing the window exits the JVM, the look-and-feel
   * is set up, and Update is offered on every OS.
   */
  private static boolean asApp = false;
  /**
   * Set by openWindow so the worker thread in update can report a failure on that window's label.
   */
  private static Runnable fin = null;

  public static void main(String[] args) {
    Single.init();
    asApp = true;
    startCheckVersion();
  }

  /**
   * Callers other than main must have run Single.init first, or checkVersion finds no OS flag and
   * returns at once.
   */
  public static void startCheckVersion() {
    new Thread(Updater::checkVersion).start();
  }

  private static void checkVersion() {
    String os;
    if (Single.isWindows) {
      os = "windows";
    }
    else if (Single.isLinux) {
      os = "linux";
    }
    else if (Single.isMac) {
      os = "mac";
    }
    else {
      System.err.println("Error: not supported os");
      return;
    }

    HttpURLConnection con = null;
    try {
      try {
        // Makes a TLSv1.2 context with default managers the JVM-wide default; if that fails, the
        // check goes on with the existing default.
        final SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init(null, null, null);
        SSLContext.setDefault(ctx);
      }
      catch (NoSuchAlgorithmException | KeyManagementException ex) {
        logger.info("", ex);
      }

      // On Linux, for example, this requests updateBaseUrl followed by "linux.version".
      final URL url = new URL(ConstStore.updateBaseUrl + os + ".version");
      con = (HttpURLConnection) url.openConnection();
      con.setUseCaches(false);
      final int status = con.getResponseCode();
      if (status == HttpURLConnection.HTTP_OK) {
        SetupVersion.parseServerVersion(con.getInputStream());
      }
      else {
        System.err.println("version status: " + status);
      }
    }
    catch (IOException ex) {
      logger.info("", ex);
    }
    finally {
      if (con != null) {
        con.disconnect();
      }
    }

    // On a first check, a failed request leaves timestamp at 0, so no window opens.
    if (SetupVersion.timestamp > SetupVersion.localTimeStamp) {
      if (asApp) {
        FlatLightLaf.setup();
      }
      SwingUtilities.invokeLater(Updater::openWindow); // register in awt-event thread
    }
  }

  private static void openWindow() {
    final JFrame frame = new JFrame("MoldSign version update");
    if (asApp) {
      // Otherwise the default close operation applies, and the host process keeps running.
      frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }
    final URL url = Updater.class.getResource("/applogo.png");
    if (url != null) {
      frame.setIconImage(Toolkit.getDefaultToolkit().getImage(url));
    }
    frame.setMinimumSize(new Dimension(200, 100));
    frame.setPreferredSize(new Dimension(420, 220));

    final Container pane = frame.getContentPane();

    final JPanel versionPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    versionPanel.setBorder(BorderFactory.createTitledBorder(null, "Version update",
                                                            TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, Color.GRAY));
    pane.add(versionPanel, BorderLayout.CENTER);
    final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    pane.add(buttonPanel, BorderLayout.PAGE_END);

    String txt = "<html><b>There is no new version of MoldSign.</b>";
    if (SetupVersion.localTimeStamp < SetupVersion.timestamp) {
      txt = "<html><b>There is new version of MoldSign.</b><br>";
    }
    txt += "<br>Current version: " + SetupVersion.localVersion;
    if (SetupVersion.localTimeStamp < SetupVersion.timestamp) {
      txt += "<br>New version: " + SetupVersion.version;
    }
    final JLabel label = new JLabel(txt);
    versionPanel.add(label);
    final JButton detailsButton = new JButton("Details...");
    buttonPanel.add(detailsButton);
    final JButton updateButton = new JButton("Update");
    // Update is offered only for a newer build, and only on Windows or in standalone mode.
    if (SetupVersion.localTimeStamp < SetupVersion.timestamp && (Single.isWindows || asApp)) {
      buttonPanel.add(updateButton);
    }
    final JButton closeButton = new JButton("Close");
    buttonPanel.add(closeButton);

    frame.pack();
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);

    frame.getRootPane().registerKeyboardAction((ev) -> frame.dispose(), // ESC button
                                               KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    detailsButton.addActionListener((ev) -> {
      try {
        Desktop.getDesktop().browse(new URI(ConstStore.homeUrl));
      }
      catch (Exception ex) {
        logger.info("", ex);
      }
    });
    closeButton.addActionListener((ev) -> frame.dispose()); // close button

    updateButton.addActionListener((ev) -> {
      new Thread(Updater::update).start();
      // Disabling the button stops a second click from starting another download into the same
      // file.
      updateButton.setEnabled(false);
      label.setText(label.getText() + "<br><br><b color=\"blue\">Downloading...</b>");
    });

    // Replaced on each openWindow call, so an error is shown on the most recent window.
    fin = () -> {
      label.setText("<html><b color=\"red\">Error on downloading new version");
    };

  }

  private static void update() {
    // Deleting any old copy first means a failed download leaves no file, and Files.size below
    // then throws instead of checking stale data.
    final String setup = Single.appTempDir + File.separator + SetupVersion.fileName;

    final Path setupPath = Paths.get(setup);
    try {
      Files.deleteIfExists(setupPath);
    }
    catch (Exception ex) {
      logger.info("", ex);
    }

    HttpURLConnection con = null;
    try {
      final URL url = new URL(ConstStore.updateBaseUrl + SetupVersion.fileName);
      con = (HttpURLConnection) url.openConnection();
      final int status = con.getResponseCode();
      if (status == HttpURLConnection.HTTP_OK) {
        Files.copy(con.getInputStream(), setupPath, StandardCopyOption.REPLACE_EXISTING);
      }
      else {
        System.err.println("download status: " + status);
      }
    }
    catch (IOException ex) {
      logger.info("", ex);
    }
    finally {
      if (con != null) {
        con.disconnect();
      }
    }

    boolean ok = false;
    try {
      // Size and hash must both match the version file; any exception is logged and leaves ok
      // false.
      if (Files.size(setupPath) == SetupVersion.fileSize) {
        final InputStream input = Files.newInputStream(setupPath);
        final String hash = SetupVersion.calculateHash(input);
        input.close();
        if (hash != null && hash.equals(SetupVersion.b3sum)) {
          ok = true;
        }
      }
    }
    catch (Exception ex) {
      logger.info("", ex);
    }

    if (ok) {
      ok = false;
      try {
        // Marks the file executable, then starts it by its full path; exec returns once the
        // process starts, not when it ends.
        setupPath.toFile().setExecutable(true);
        Runtime.getRuntime().exec(new String[] {setup});
        ok = true;
      }
      catch (IOException ex) {
        logger.info("", ex);
      }
    }
    if (ok) {
      System.err.println("setup ok");
      System.exit(0);
    }
    else {
      System.err.println("setup error");
      if (fin != null) {
        // The label is changed on the event thread because this is a worker thread.
        SwingUtilities.invokeLater(() -> {
          fin.run();
        }); // register in awt-event thread
      }
    }
  }
}
