package oracle.ord.media.jai.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;

import org.junit.Test;

/**
 * Median cut quantization: the palette size each method names, sampled
 * histograms (periodicity above 1) and ARGB images without opaque pixels.
 */
public class MedianCutQuantizerTest
{
  /** An image of the given type whose row y holds the ARGB colours given. */
  static BufferedImage image(int type, int[]... rows)
  {
    // The width comes from the first row, so no later row may be longer.
    BufferedImage im = new BufferedImage(rows[0].length, rows.length, type);
    for (int y = 0; y < rows.length; y++)
      for (int x = 0; x < rows[y].length; x++)
        im.setRGB(x, y, rows[y][x]);
    return im;
  }

  /** The ARGB colour of pixel (x, y) of an indexed image. */
  static int rgb(RenderedImage im, int x, int y)
  {
    // Band 0 of an indexed image holds the palette index.
    return im.getColorModel().getRGB(im.getData().getSample(x, y, 0));
  }

  @Test
  public void quantizeRGB()
  {
    BufferedImage src = image(BufferedImage.TYPE_INT_RGB,
      new int[] {0, 0xf0f0f0, 0xffffff, 0xf0f0f0},
      new int[] {0, 0xf0f0f0, 0xffffff, 0xf0f0f0});
    // rgb24to4 makes a 16-colour palette
    assertEquals(16, ((IndexColorModel) MedianCutQuantizer.rgb24to4(src)
      .getColorModel()).getMapSize());
    // the light gray of the columns not sampled takes the near white
    assertEquals(0xffffffff, rgb(MedianCutQuantizer.rgb24to8(src, 2), 1, 0));
  }

  @Test
  public void quantizeARGB()
  {
    // no opaque pixel: each keeps its own colour
    RenderedImage q = MedianCutQuantizer.rgb32to8(image(
      BufferedImage.TYPE_INT_ARGB, new int[] {0x80ff0000, 0x800000ff}));
    // Two distinct translucent colours must stay distinct in the palette.
    assertTrue(rgb(q, 0, 0) != rgb(q, 1, 0));
    // every pixel opaque, every other one sampled
    int[] row = {0xffff0000, 0xff0000ff, 0xffff0000, 0xff0000ff};
    q = MedianCutQuantizer.rgb32to8(
      image(BufferedImage.TYPE_INT_ARGB, row, row, row, row), 2);
    // Red at (0,0) is among the sampled pixels and must come back unchanged.
    assertEquals(0xffff0000, rgb(q, 0, 0));
  }
}
