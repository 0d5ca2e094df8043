/*
 * Checks that JPEGHeader.readHeader finds the frame size of a JPEG whose first segment after SOI
 * is a large APP1. The streams used either skip only part of what is asked or buffer less than the
 * segment. A second test checks that a stream cut short makes the reader fail rather than hang.
 * The test JPEGs are written by ImageIO from blank images, so only their sizes matter.
 */
package oracle.ord.media.codec.jpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

public class JPEGHeaderTest {

  static byte[] jpeg(int w, int h) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR), "jpeg", out);
    return out.toByteArray();
  }

  /** The JPEG with an APP1 (EXIF) segment of the given payload after SOI. */
  static byte[] withApp1(byte[] jpeg, byte[] payload) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(jpeg, 0, 2);
    out.write(0xff);
    out.write(0xe1);
    // The segment length counts its own two bytes and is big-endian; write keeps only the low 8
    // bits, so a 20000-byte payload gives 20002, written as 0x4E then 0x22.
    out.write((payload.length + 2) >> 8);
    out.write(payload.length + 2);
    out.write(payload, 0, payload.length);
    out.write(jpeg, 2, jpeg.length - 2);
    return out.toByteArray();
  }

  @Test
  public void readsTheFrameAfterLargeSegmentsAndResetsTheStream() throws Exception {
    byte[] photo = jpeg(40, 30);
    // an EXIF block holding a thumbnail, read through a stream that skips at most 100 bytes
    byte[] exif = withApp1(photo, jpeg(8, 6));
    InputStream shortSkips = new FilterInputStream(new ByteArrayInputStream(exif)) {
      public long skip(long n) throws IOException {
        // Each skip moves at most 100 bytes, so the read succeeds only if the reader keeps
        // skipping until the whole segment is passed.
        return super.skip(Math.min(n, 100));
      }
    };
    JPEGDecodeParam p = new JPEGHeader().readHeader(null, shortSkips);
    assertEquals(40, p.getWidth());
    assertEquals(30, p.getHeight());

    // an EXIF block larger than the buffer of a BufferedInputStream
    InputStream in = new BufferedInputStream(new ByteArrayInputStream(withApp1(photo, new byte[20000])));
    p = new JPEGHeader().readHeader(null, in);
    assertEquals(40, p.getWidth());
    // Reading SOI again shows that readHeader leaves the stream back at its start, even after
    // passing more bytes than the buffer holds.
    assertEquals(0xff, in.read());
    assertEquals(0xd8, in.read());
  }

  /**
   * The timeout turns a reader that loops at end of stream into a failure instead of a hang;
   * either kind of exception counts as the expected failure.
   */
  @Test(timeout = 10000)
  public void failsOnAStreamThatEndsBeforeTheScan() throws Exception {
    byte[] photo = jpeg(40, 30);
    try {
      new JPEGHeader().readHeader(null, new ByteArrayInputStream(Arrays.copyOf(photo, 100)));
      fail("a truncated JPEG was read");
    } catch (RuntimeException | IOException e) {
    }
  }
}
