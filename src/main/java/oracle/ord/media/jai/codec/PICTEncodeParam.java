package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/**
 * The parameters of the PICT encoder: the compression (1 packbits,
 * 2 JPEG) and the JPEG compression quality (MAXINTEGRITY, LOWCOMP, MEDCOMP,
 * HIGHCOMP or MAXCOMPRATIO).
 */
public class PICTEncodeParam implements ImageEncodeParam, Cloneable
{
  private int compression = 1;
  private String compressionQuality = null;

  public void setCompression(int compression)
  {
    this.compression = compression;
  }

  public int getCompression()
  {
    return compression;
  }

  public void setCompressionQuality(String compressionQuality)
  {
    this.compressionQuality = compressionQuality;
  }

  public String getCompressionQuality()
  {
    return compressionQuality;
  }

  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
