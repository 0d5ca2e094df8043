/*
 * Carries a single flag for the Sun raster encoder, off unless set. The shallow clone copies it
 * fully, since the only field is a boolean.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/**
 * The parameters of the Sun raster encoder: RLE compression.
 */
public class RASFEncodeParam implements ImageEncodeParam, Cloneable
{
  private boolean compressed = false;

  public void setCompressed(boolean compressed)
  {
    this.compressed = compressed;
  }

  public boolean isCompressed()
  {
    return compressed;
  }

  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
