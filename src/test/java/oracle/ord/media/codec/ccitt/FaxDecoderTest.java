/*
 * Encodes a made-up bilevel image with the T.4 two-dimensional encoder and with the T.6 encoder,
 * one strip at a time, and decodes each strip back with FaxDecoder. One encoder object writes all
 * four strips into a single stream, so each strip's code is cut out using the stream size before
 * and after compress. Each strip must then decode on its own with a fresh decoder. Besides the
 * pixels, the test checks the end codes that each coding writes after a strip.
 */
package oracle.ord.media.codec.ccitt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class FaxDecoderTest {
  /**
   * A width of 203 gives a stride of 26 bytes, so the last 5 bits of each row are padding; the
   * image never sets them, so the decoder must leave them zero.
   */
  static final int W = 203, ROWS = 7, STRIPS = 4, STRIDE = (W + 7) / 8;

  /** A disc, stripes, long runs and noise: all the T.4/T.6 modes and makeup codes. */
  static byte[] image() {
    // The fixed seed keeps the noise, and so the coded bytes, the same on every run.
    Random rnd = new Random(7);
    byte[] b = new byte[STRIDE * ROWS * STRIPS];
    for (int y = 0; y < ROWS * STRIPS; y++)
      for (int x = 0; x < W; x++) {
        boolean black = (x - 60) * (x - 60) + (y - 14) * (y - 14) < 150
            || (x > 120 && x < 190 && y % 9 < 3)
            || (x > 195 && rnd.nextInt(3) == 0) || (y == 20 && x < 150);
        if (black)
          b[y * STRIDE + x / 8] |= 0x80 >> (x % 8);
      }
    return b;
  }

  @Test
  public void decodesWhatFax3AndFax4EncoderWroteOverSeveralStrips() throws Exception {
    byte[] img = image();
    int len = STRIDE * ROWS;
    for (int t6 = 0; t6 < 2; t6++) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Fax3Encoder enc = t6 == 1 ? new Fax4Encoder(out, W) : new Fax3Encoder(out, W);
      for (int s = 0; s < STRIPS; s++) {
        byte[] strip = Arrays.copyOfRange(img, s * len, (s + 1) * len);
        int start = out.size();
        // compress must return exactly the number of bytes it appended to the shared stream.
        assertEquals(enc.compress(strip), out.size() - start);
        byte[] coded = Arrays.copyOfRange(out.toByteArray(), start, out.size());
        byte[] dst = new byte[len];
        if (t6 == 1) {
          new FaxDecoder(1, W).decodeT6(dst, coded, 0, ROWS);
          // the strip ends with EOFB (two EOLs) and fill bits
          long tail = 0;
          for (int i = coded.length - 4; i < coded.length; i++)
            tail = tail << 8 | (coded[i] & 0xff);
          // The trailing fill zeros are shifted out; the low 24 bits left must be two 12-bit EOLs,
          // 000000000001 twice.
          assertEquals(0x001001, (tail >>> Long.numberOfTrailingZeros(tail)) & 0xffffff);
        } else {
          new FaxDecoder(1, W).decode2D(dst, coded, 0, ROWS);
          // the strip ends with RTC (six EOLs, each with tag bit 1) and fill bits
          StringBuilder bits = new StringBuilder();
          for (byte c : coded)
            bits.append(Integer.toBinaryString(c & 0xff | 0x100).substring(1));
          assertTrue(bits.toString().replaceAll("0*$", "").endsWith("0000000000011".repeat(6)));
        }
        assertArrayEquals("t6=" + t6 + " strip " + s, strip, dst);
      }
    }
  }
}
