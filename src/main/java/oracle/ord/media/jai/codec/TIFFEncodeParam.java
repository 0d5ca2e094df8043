package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/**
 * TIFFEncodeParam
 *
 * The parameters of the TIFF encoder: compression (a TIFF compression tag
 * value, 1 = none by default), tiles or strips, the horizontal differencing
 * predictor of LZW, the JPEG quality (0.75 by default) and the resolution.
 */
public class TIFFEncodeParam implements ImageEncodeParam, Cloneable
{
  private int compression = 1;
  private boolean writeTiled = false;
  private boolean hDiffPredictor = false;
  private float compressionQuality = 0.75f;
  private float xResolution = 0;
  private float yResolution = 0;
  private int resolutionUnit = 0;

  public TIFFEncodeParam()
  {
  }

  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }

  public void setCompression(int compression)
  {
    this.compression = compression;
  }

  public int getCompression()
  {
    return compression;
  }

  public void setWriteTiled(boolean writeTiled)
  {
    this.writeTiled = writeTiled;
  }

  public boolean getWriteTiled()
  {
    return writeTiled;
  }

  public void setHDiffPredictor(boolean hDiffPredictor)
  {
    this.hDiffPredictor = hDiffPredictor;
  }

  public boolean getHDiffPredictor()
  {
    return hDiffPredictor;
  }

  public void setCompressionQuality(float quality)
  {
    compressionQuality = quality;
  }

  public float getCompressionQuality()
  {
    return compressionQuality;
  }

  public void setResolution(float xResolution, float yResolution)
  {
    this.xResolution = xResolution;
    this.yResolution = yResolution;
  }

  public float getXResolution()
  {
    return xResolution;
  }

  public float getYResolution()
  {
    return yResolution;
  }

  /**
   * Sets the TIFF resolution unit: 1 none, 2 inch, 3 centimeter.
   */
  public void setResolutionUnit(int unit)
  {
    resolutionUnit = unit;
  }

  public int getResolutionUnit()
  {
    return resolutionUnit;
  }
}
