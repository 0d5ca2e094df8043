/*
 * Selects band 1 of a three-band BGR image through CopyBandDescriptor and checks that band 0 of
 * the result holds the green sample.
 */
package oracle.ord.media.jai.ops;

import static org.junit.Assert.assertEquals;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.PlanarImage;

import org.junit.Test;

/** CopyBand: the selected bands with a colour model that fits them. */
public class CopyBandOpImageTest
{
  @Test
  public void fewerBandsWithoutColorModel()
  {
    BufferedImage src = new BufferedImage(2, 2, BufferedImage.TYPE_3BYTE_BGR);
    src.setRGB(1, 0, 0x102030);
    PlanarImage im = (PlanarImage) new CopyBandDescriptor().create(
      new ParameterBlock().addSource(src).add(new int[] {1}),
      new RenderingHints(null));
    // Pixel (1, 0) was set to 0x102030, whose green byte 0x20 is band 1 of the raster.
    assertEquals(0x20, im.getAsBufferedImage().getRaster().getSample(1, 0, 0));
  }
}
