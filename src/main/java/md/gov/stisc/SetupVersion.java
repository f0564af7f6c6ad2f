/*
 * Keeps the local build's version and timestamp next to fields read from a server version file,
 * and hashes data with BLAKE3. parseServerVersion fills the shared static fields from key=value
 * lines. Updater then compares timestamp with localTimeStamp to decide whether to offer an update,
 * and checks a downloaded file against fileSize and b3sum. Until parsing sets them, the numeric
 * fields are 0 and the strings are null.
 */
package md.gov.stisc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.Blake3Digest;
import org.bouncycastle.util.encoders.Hex;

public final class SetupVersion {
  private SetupVersion() {
  }

  public static final String localVersion = "2.2.4";
  public static final long localTimeStamp = 1721350000L;
  /**
   * Stays 0 until a version file sets it, so with no data the comparison against localTimeStamp
   * finds no newer build.
   */
  public static long timestamp = 0L;
  public static long fileSize = 0L;
  public static String fileName;
  public static String b3sum;
  public static String version;
  public static String message;

  public static void parseServerVersion(InputStream input) {
    try (final BufferedReader in = new BufferedReader(new InputStreamReader(input))) {
      String line, key, str;
      int idx;
      while ((line = in.readLine()) != null) {
        key = line;
        str = "";
        idx = line.indexOf('=');
        // Keys are trimmed and lower-cased, but values keep their spaces, so " Size =1024" sets
        // fileSize to 1024. A line without '=', or one that starts with it, becomes its own key
        // with an empty value; it matches no case and is ignored.
        if (idx > 0) {
          key = line.substring(0, idx).trim().toLowerCase();
          str = line.substring(idx + 1);
        }
        switch (key) {
          case "timestamp":
            try {
              // A malformed number is only logged, and timestamp keeps its earlier value.
              timestamp = Integer.parseInt(str);
            }
            catch (NumberFormatException ex) {
              System.err.println(ex.toString());
            }
            break;
          case "size":
            try {
              fileSize = Integer.parseInt(str);
            }
            catch (NumberFormatException ex) {
              System.err.println(ex.toString());
            }
            break;
          case "filename":
            fileName = str;
            break;
          case "b3sum":
            b3sum = str;
            break;
          case "version":
            version = str;
            break;
          case "message":
            message = str;
            break;
        }
      } // end of while
    }
    catch (IOException ex) {
      System.err.println(ex.toString());
      // Resetting to 0 means a read failure cannot lead to an update offer.
      timestamp = 0L;
    }
  }

  static public String calculateHash(InputStream input) {
    final Digest digest = new Blake3Digest();
    try {
      int len;
      final byte[] arr = new byte[8192];
      // Reads in 8 KB chunks until read signals end of stream, feeding only the bytes actually
      // read.
      while ((len = input.read(arr, 0, arr.length)) > 0) {
        digest.update(arr, 0, len);
      }
    }
    catch (IOException ex) {
      System.err.println(ex.toString());
      // A null result counts as a hash mismatch in Updater.
      return null;
    }
    final byte[] out = new byte[digest.getDigestSize()];
    digest.doFinal(out, 0);
    return Hex.toHexString(out);
  }
}
