package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;

/**
 * The parameters of the GIF decoder; it has none of its own.
 */
public class GIFDecodeParam implements ImageDecodeParam, Cloneable
{
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
