package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/**
 * The parameters of the JPEG encoder: the quality (0 to 1) and the JFIF
 * density with its unit (0 none, 1 dots per inch, 2 dots per centimetre).
 */
public class JPEGEncodeParam implements ImageEncodeParam, Cloneable
{
  private float quality = -1f;
  private int xDensity = 1;
  private int yDensity = 1;
  private int densityUnit = -1;

  public void setQuality(float quality)
  {
    this.quality = quality;
  }

  /** The quality, or -1 for the writer's default. */
  public float getQuality()
  {
    return quality;
  }

  public void setDensity(int xDensity, int yDensity)
  {
    this.xDensity = xDensity;
    this.yDensity = yDensity;
  }

  public int getXDensity()
  {
    return xDensity;
  }

  public int getYDensity()
  {
    return yDensity;
  }

  public void setDensityUnit(int densityUnit)
  {
    this.densityUnit = densityUnit;
  }

  /** The density unit, or -1 if no density was set. */
  public int getDensityUnit()
  {
    return densityUnit;
  }

  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
