package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/**
 * The parameters of the PBM, PGM, PPM and PNM encoders: raw (binary)
 * samples, the default, or ASCII samples.
 */
public class PNMEncodeParam implements ImageEncodeParam, Cloneable
{
  private boolean raw = true;

  public void setRaw(boolean raw)
  {
    this.raw = raw;
  }

  public boolean getRaw()
  {
    return raw;
  }

  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
