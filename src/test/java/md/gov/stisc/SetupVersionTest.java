/*
 * Tests SetupVersion's parsing of key=value version text into its static fields, and its hashing
 * of a stream. Each test feeds an in-memory UTF-8 stream built by text(). The fields are static
 * and shared by all tests, so a value left by one parse stays visible to the next test unless it
 * is set first.
 */
package md.gov.stisc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SetupVersionTest {
  private static InputStream text(String s) {
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void parsesAllKeysTrimmedAndCaseInsensitive() {
    // The input checks several rules at once: keys match whatever their case, spaces around a key
    // are dropped (" size "), only the first '=' splits a line ("message=new=features" keeps
    // "new=features"), and a line without '=' is ignored.
    SetupVersion.parseServerVersion(text("TimeStamp=1800000000\n size =1234\nFileName=setup.sh\n"
        + "B3SUM=ab12\nversion=2.3.0\nmessage=new=features\nunknown line\n"));
    assertEquals(1800000000L, SetupVersion.timestamp);
    assertEquals(1234L, SetupVersion.fileSize);
    assertEquals("setup.sh", SetupVersion.fileName);
    assertEquals("ab12", SetupVersion.b3sum);
    assertEquals("2.3.0", SetupVersion.version);
    assertEquals("new=features", SetupVersion.message);
  }

  @Test
  void badNumberKeepsFieldAndParsesTheRest() {
    // Preset to 7 so that an unchanged value proves the unparsable "soon" was skipped rather than
    // turned into 0.
    SetupVersion.timestamp = 7L;
    SetupVersion.parseServerVersion(text("timestamp=soon\nsize=99\nversion=9.9\n"));
    assertEquals(7L, SetupVersion.timestamp);
    assertEquals(99L, SetupVersion.fileSize);
    assertEquals("9.9", SetupVersion.version);
  }

  @Test
  void hashIsBlake3() {
    // Expects a fixed lower-case hex digest for the three bytes "abc".
    assertEquals("6437b3ac38465133ffb63b75273a8db548c558465d79db03fd359c6cd5bd9d85",
                 SetupVersion.calculateHash(text("abc")));
  }

  @Test
  void hashOfFailingStreamIsNull() {
    // Every read throws, so calculateHash must catch the IOException and return null instead of
    // passing it on.
    assertNull(SetupVersion.calculateHash(new InputStream() {
      @Override
      public int read() throws IOException {
        throw new IOException("broken");
      }
    }));
  }
}
