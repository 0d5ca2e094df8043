package oracle.xclient.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JNIStream and JNIOutputStream over the native library xclient: URLs map to
 * files under the directory of the setting xclient.root.
 */
public class JNIStreamTest {

  @ClassRule
  public static TemporaryFolder root = new TemporaryFolder();

  @BeforeClass
  public static void load() {
    // Every URL in these tests resolves to a path under this temporary root.
    System.setProperty("xclient.root", root.getRoot().getPath());
    System.loadLibrary("xclient");
  }

  private static String readAll(JNIStream in) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int c = in.read(); c != -1; c = in.read())
      b.write(c);
    in.close();
    return b.toString("UTF-8");
  }

  /** What is written to a URL is read back from another URL of the same path. */
  @Test
  public void roundTrip() throws Exception {
    // 3006 bytes, written below in two calls of 2000 and 1006.
    String text = "<doc>" + "x".repeat(3000) + "</doc>";
    JNIOutputStream out = new JNIOutputStream("omc://forms-host.example/app/doc.xml");
    out.write("stale".getBytes(StandardCharsets.UTF_8));
    out.close();
    // Another host with the same path reaches the same file. empty() discards "stale", so the file
    // holds only the new text.
    out = new JNIOutputStream("http://any.example/app/doc.xml");
    out.empty();
    out.write(text.getBytes(StandardCharsets.UTF_8), 0, 2000);
    out.write(text.getBytes(StandardCharsets.UTF_8), 2000, text.length() - 2000);
    out.close();
    assertEquals(text, new String(Files.readAllBytes(new File(root.getRoot(), "app/doc.xml").toPath()),
                                  StandardCharsets.UTF_8));

    JNIStream in = new JNIStream("http://files.example/app/doc.xml");
    // A URL without a query is not one-time-read; the query in the relative URL below makes it
    // one.
    assertFalse(in.isOneTimeRead());
    assertEquals("http://files.example/app/doc.xml", in.getURL());
    assertEquals(text, readAll(in));

    in = new JNIStream("app/doc.xml?id=7");
    assertTrue(in.isOneTimeRead());
    byte[] b = new byte[10];
    assertEquals(10, in.read(b));
    assertEquals("<doc>xxxxx", new String(b, StandardCharsets.UTF_8));
    in.close();
  }

  /** A URL with no file under the root fails as an HTTP 404. */
  @Test
  public void missingFile() throws Exception {
    try {
      new JNIStream("omc://forms-host.example/none.xml");
      fail();
    } catch (JNIIOException e) {
      // m_code carries the HTTP status of the failed lookup.
      assertEquals(404, e.m_code);
    }
  }
}
