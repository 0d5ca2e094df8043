/*
 * Chooses which source bands become red, green and blue, or a single gray band, when an RPIX image
 * is decoded, and carries a truncateBands flag. All three channels start at BAND_DEFAULT, meaning
 * no explicit choice. Gray is marked by green and blue set to BAND_DISABLE.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;

public class RPIXDecodeParam
  implements ImageDecodeParam, Cloneable
{
  public static final int BAND_DEFAULT = -1;
  public static final int BAND_DISABLE = 0;
  int redChannel = BAND_DEFAULT;
  int greenChannel = BAND_DEFAULT;
  int blueChannel = BAND_DEFAULT;

  /**
   * Starts true; setDefault does not reset it.
   */
  boolean truncateBands = true;

  public void setDefault()
  {
    this.redChannel = BAND_DEFAULT;
    this.greenChannel = BAND_DEFAULT;
    this.blueChannel = BAND_DEFAULT;
  }

  public void setGray(int redChannel)
  {
    // Bands are 1-based and capped at 255. Out-of-range values throw IndexOutOfBoundsException and
    // leave the fields unchanged.
    if ((redChannel < 1) || (redChannel > 255)) {
      throw new IndexOutOfBoundsException("Band value specified for RPIX decode is out of range.");
    }

    this.redChannel = redChannel;
    this.greenChannel = BAND_DISABLE;
    this.blueChannel = BAND_DISABLE;
  }

  public void setRGB(int redChannel, int greenChannel, int blueChannel)
  {
    if ((redChannel < 1) || (redChannel > 255) || (greenChannel < 1) || (greenChannel > 255) || (blueChannel < 1) || (blueChannel > 255))
    {
      throw new IndexOutOfBoundsException("Band value specified for RPIX decode is out of range.");
    }

    this.redChannel = redChannel;
    this.greenChannel = greenChannel;
    this.blueChannel = blueChannel;
  }

  public void setTruncateBands(boolean truncateBands)
  {
    this.truncateBands = truncateBands;
  }

  public boolean getTruncateBands()
  {
    return this.truncateBands;
  }

  public Object clone()
    throws CloneNotSupportedException
  {
    // Every field is primitive, so Object.clone's shallow copy is fully independent.
    return super.clone();
  }

  public int getGrayChannel()
  {
    // In the default state the channels are -1, so isGray is false and this throws until setGray
    // is called.
    if (!isGray()) {
      throw new IllegalArgumentException("RPIX image is not gray");
    }
    return this.redChannel;
  }

  public int getRedChannel()
  {
    return this.redChannel;
  }

  public int getGreenChannel()
  {
    return this.greenChannel;
  }

  public int getBlueChannel()
  {
    return this.blueChannel;
  }

  public boolean isGray()
  {
    return (BAND_DISABLE == this.greenChannel) && (BAND_DISABLE == this.blueChannel);
  }
}
