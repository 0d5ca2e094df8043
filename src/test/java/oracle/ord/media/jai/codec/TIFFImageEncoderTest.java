/*
 * Writes images with TIFFImageEncoder into an in-memory BLOB through BlobOutputStream, then reads
 * the bytes back with javax.imageio. A reader apart from the encoder thus checks each compression,
 * tiling and predictor setting. assertSamePixels compares exactly, or by mean error for JPEG.
 */
package oracle.ord.media.jai.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import oracle.ord.media.jai.io.BlobOutputStream;
import oracle.sql.BLOB;

import org.junit.Test;

public class TIFFImageEncoderTest {

  /** Writes the image as TIFF into a BLOB and reads it back with javax.imageio. */
  static BufferedImage roundTrip(BufferedImage img, int compression,
      boolean tiled, boolean predictor) throws Exception {
    TIFFEncodeParam p = new TIFFEncodeParam();
    p.setCompression(compression);
    p.setWriteTiled(tiled);
    p.setHDiffPredictor(predictor);
    BLOB blob = new BLOB();
    BlobOutputStream out = new BlobOutputStream(blob);
    new TIFFImageEncoder(out, p).encode(img);
    // Closed before reading so that the buffered bytes are written to the BLOB.
    out.close();
    // BLOB positions start at 1.
    byte[] tiff = blob.getBytes(1, (int) blob.length());
    return ImageIO.read(new ByteArrayInputStream(tiff));
  }

  /** Gradients, with sharp white blocks unless smooth (for JPEG). */
  static BufferedImage image(BufferedImage img, boolean smooth) {
    int w = img.getWidth(), h = img.getHeight();
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        img.setRGB(x, y, !smooth && (x / 7 + y / 5) % 3 == 0 ? 0xffffff
            : (x * 255 / w) << 16 | (y * 255 / h) << 8 | (smooth ? 60 : (x + y) % 256));
    return img;
  }

  static void assertSamePixels(String what, BufferedImage a, BufferedImage b, double tolerance) {
    assertEquals(what, a.getWidth(), b.getWidth());
    assertEquals(what, a.getHeight(), b.getHeight());
    long diff = 0;
    for (int y = 0; y < a.getHeight(); y++)
      for (int x = 0; x < a.getWidth(); x++)
        for (int s = 0; s < 24; s += 8) {
          int d = Math.abs((a.getRGB(x, y) >> s & 255) - (b.getRGB(x, y) >> s & 255));
          // With zero tolerance the first differing channel fails at once and names its position.
          if (tolerance == 0 && d != 0)
            throw new AssertionError(what + " differs at " + x + "," + y);
          diff += d;
        }
    // Otherwise the summed error may average at most the tolerance per channel: for 150x140 at
    // tolerance 3 the sum may reach 189000.
    assertTrue(what + " mean error " + diff / (3.0 * a.getWidth() * a.getHeight()),
        diff <= tolerance * 3 * a.getWidth() * a.getHeight());
  }

  @Test
  public void bilevelReadsBackThroughEachCompression() throws Exception {
    BufferedImage img = image(new BufferedImage(300, 450, BufferedImage.TYPE_BYTE_BINARY), false);
    // These are TIFF compression codes: 1 none, 2 to 4 the CCITT schemes, 5 LZW, 32773 PackBits
    // and 32946 Deflate, each tried in strips and in tiles.
    for (int c : new int[] { 1, 2, 3, 4, 5, 32773, 32946 })
      for (boolean tiled : new boolean[] { false, true })
        assertSamePixels(c + " tiled " + tiled, img, roundTrip(img, c, tiled, false), 0);
  }

  @Test
  public void rgbReadsBackThroughEachCompression() throws Exception {
    BufferedImage img = image(new BufferedImage(150, 140, BufferedImage.TYPE_3BYTE_BGR), false);
    // RGB leaves out the CCITT codes, which the TIFF standard defines for one-bit images.
    for (int c : new int[] { 1, 5, 32773, 32946 })
      for (boolean tiled : new boolean[] { false, true })
        assertSamePixels(c + " tiled " + tiled, img, roundTrip(img, c, tiled, false), 0);
    assertSamePixels("lzw predictor", img, roundTrip(img, 5, false, true), 0);
    assertSamePixels("lzw predictor tiled", img, roundTrip(img, 5, true, true), 0);
  }

  @Test
  public void jpegTilesReadBackClose() throws Exception {
    for (int type : new int[] { BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_BYTE_GRAY }) {
      BufferedImage img = image(new BufferedImage(150, 140, type), true);
      // Code 7 is JPEG, and the smooth image without hard edges must stay within a mean error of
      // 3.
      assertSamePixels("jpeg " + type, img, roundTrip(img, 7, false, false), 3);
    }
  }

  @Test
  public void paletteAndSixteenBitSamplesReadBack() throws Exception {
    byte[] r = new byte[16], g = new byte[16], b = new byte[16];
    for (int i = 0; i < 16; i++) {
      r[i] = (byte) (i * 17);
      g[i] = (byte) (255 - i * 17);
      b[i] = (byte) (i * 50);
    }
    // 8-bit indices of a 16 colour map are written as 4-bit samples
    BufferedImage pal = image(new BufferedImage(150, 140, BufferedImage.TYPE_BYTE_INDEXED,
        new IndexColorModel(8, 16, r, g, b)), false);
    BufferedImage gray = image(new BufferedImage(150, 140, BufferedImage.TYPE_USHORT_GRAY), false);
    for (BufferedImage img : new BufferedImage[] { pal, gray }) {
      // The palette image is written tiled and the 16-bit gray in strips, both with LZW and the
      // predictor. Raw samples are compared, so palette indices and full 16-bit values must both
      // survive.
      BufferedImage back = roundTrip(img, 5, img == pal, true);
      assertArrayEquals(img.getRaster().getPixels(0, 0, 150, 140, (int[]) null),
          back.getRaster().getPixels(0, 0, 150, 140, (int[]) null));
    }
  }
}
