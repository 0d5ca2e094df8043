package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.image.RenderedImage;

/**
 * The parameters of the PNG encoder: the bit depth of indexed images and
 * the physical pixel dimensions (pHYs: pixels per unit, unit 1 metre or 0
 * unknown).
 */
public class PNGEncodeParam implements ImageEncodeParam, Cloneable
{
  private int bitDepth = 0;
  private int[] physicalDimension = null;

  /** The default parameters for the image. */
  public static PNGEncodeParam getDefaultEncodeParam(RenderedImage im)
  {
    return new PNGEncodeParam();
  }

  public void setBitDepth(int bitDepth)
  {
    this.bitDepth = bitDepth;
  }

  /** The bit depth, or 0 for that of the image. */
  public int getBitDepth()
  {
    return bitDepth;
  }

  public void setPhysicalDimension(int xPixelsPerUnit, int yPixelsPerUnit, int unitSpecifier)
  {
    this.physicalDimension = new int[] { xPixelsPerUnit, yPixelsPerUnit, unitSpecifier };
  }

  /** The pixels per unit in x and y and the unit, or null. */
  public int[] getPhysicalDimension()
  {
    return physicalDimension;
  }

  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
