package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/**
 * The parameters of the BMP encoder: RLE compression (for 4 and 8 bit
 * images), top-down scanline order and the resolution in pixels per metre.
 */
public class BMPEncodeParam implements ImageEncodeParam, Cloneable
{
  private boolean compressed = false;
  private boolean topDown = false;
  private int xRes = 0;
  private int yRes = 0;

  public void setCompressed(boolean compressed)
  {
    this.compressed = compressed;
  }

  public boolean isCompressed()
  {
    return compressed;
  }

  public void setTopDown(boolean topDown)
  {
    this.topDown = topDown;
  }

  public boolean isTopDown()
  {
    return topDown;
  }

  /** Sets the resolution in pixels per metre. */
  public void setResolution(int xRes, int yRes)
  {
    this.xRes = xRes;
    this.yRes = yRes;
  }

  public int getXResolution()
  {
    return xRes;
  }

  public int getYResolution()
  {
    return yRes;
  }

  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
