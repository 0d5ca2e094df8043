/*
 * Describes a headerless raw image: its size, byte offset of the data, compression, pixel and
 * scanline order, interleave, band count, and which 1-based bands feed red, green and blue. Each
 * setter checks its value against the allowed constants or range and throws ImgException
 * otherwise. Defaults are uncompressed, normal order, BIP, three bands, with bands 1, 2 and 3 as
 * red, green and blue. A gray image is recorded as green and blue set to BAND_DISABLE, with the
 * gray band kept in the red slot. These band fields are separate from the redChannel family
 * inherited from RPIXDecodeParam.
 */
package oracle.ord.media.jai.codec;

import oracle.ord.media.img.ImgException;

public class RAWDecodeParam extends RPIXDecodeParam
{
  int rHeight;
  int rWidth;
  long rDataOffset;
  int rCompType;
  /**
   * These are the only compression values setRawCompression accepts.
   */
  public static final int COMPRESSION_NONE = 1;
  public static final int COMPRESSION_CCITTG3 = 2;
  public static final int COMPRESSION_CCITTG4 = 3;
  int rPixelOrder;
  public static final int PIXEL_ORDER_NORMAL = 1;
  public static final int PIXEL_ORDER_REVERSE = 2;
  int rScanlineOrder;
  public static final int SCANLINE_ORDER_NORMAL = 1;
  public static final int SCANLINE_ORDER_INVERSE = 2;
  int rInterleave;
  /**
   * Band interleave by pixel, by line, and band sequential, in the usual raster sense.
   */
  public static final int INTERLEAVE_BIP = 1;
  public static final int INTERLEAVE_BIL = 2;
  public static final int INTERLEAVE_BSQ = 3;
  /**
   * Band indexes are 1-based. A value of BAND_DISABLE in both green and blue marks the image as
   * gray.
   */
  int rNumBands;
  int rRedChannel;
  int rGreenChannel;
  int rBlueChannel;
  public static final int BAND_DISABLE = 0;

  public RAWDecodeParam(int rHeight, int rWidth)
    throws ImgException
  {
    // Zero dimensions are accepted; only negative ones are rejected.
    if ((rHeight < 0) || (rWidth < 0))
    {
      throw new ImgException(518);
    }

    this.rHeight = rHeight;
    this.rWidth = rWidth;
    this.rCompType = COMPRESSION_NONE;

    this.rDataOffset = 0L;
    this.rPixelOrder = PIXEL_ORDER_NORMAL;
    this.rScanlineOrder = SCANLINE_ORDER_NORMAL;
    this.rInterleave = INTERLEAVE_BIP;
    this.rNumBands = 3;
    this.rRedChannel = 1;
    this.rGreenChannel = 2;
    this.rBlueChannel = 3;
  }

  public int getRawHeight()
  {
    return this.rHeight;
  }

  public int getRawWidth()
  {
    return this.rWidth;
  }

  public long getRawDataOffset()
  {
    return this.rDataOffset;
  }

  public void setRawDataOffset(long rDataOffset)
    throws ImgException
  {
    // Zero is allowed, meaning the data starts at the first byte.
    if (rDataOffset < 0L) {
      throw new ImgException(521);
    }
    this.rDataOffset = rDataOffset;
  }

  public int getRawCompression()
  {
    return this.rCompType;
  }

  public void setRawCompression(int rCompType)
    throws ImgException
  {
    // Accepts only the three COMPRESSION constants; anything else throws with code 599 and leaves
    // the old value.
    switch (rCompType) {
    case COMPRESSION_NONE:
    case COMPRESSION_CCITTG3:
    case COMPRESSION_CCITTG4:
      this.rCompType = rCompType;
      break;
    default:
      throw new ImgException("Illegal value set for RAW image compression type", 599);
    }
  }

  public int getRawPixelOrder()
  {
    return this.rPixelOrder;
  }

  public void setRawPixelOrder(int rPixelOrder)
    throws ImgException
  {
    switch (rPixelOrder) {
    case PIXEL_ORDER_NORMAL:
    case PIXEL_ORDER_REVERSE:
      this.rPixelOrder = rPixelOrder;
      break;
    default:
      throw new ImgException("Illegal value set for RAW image pixel order", 599);
    }
  }

  public int getRawScanlineOrder()
  {
    return this.rScanlineOrder;
  }

  public void setRawScanlineOrder(int rScanlineOrder)
    throws ImgException
  {
    switch (rScanlineOrder) {
    case SCANLINE_ORDER_NORMAL:
    case SCANLINE_ORDER_INVERSE:
      this.rScanlineOrder = rScanlineOrder;
      break;
    default:
      throw new ImgException("Illegal value set for RAW image scanline order", 599);
    }
  }

  public int getRawInterleave()
  {
    return this.rInterleave;
  }

  public void setRawInterleave(int rInterleave)
    throws ImgException
  {
    switch (rInterleave) {
    case INTERLEAVE_BIP:
    case INTERLEAVE_BIL:
    case INTERLEAVE_BSQ:
      this.rInterleave = rInterleave;
      break;
    default:
      throw new ImgException("Illegal value set for RAW image interleave", 599);
    }
  }

  public int getRawNumBands()
  {
    return this.rNumBands;
  }

  public void setRawNumBands(int rNumBands)
    throws ImgException
  {
    // The band count must lie in 1..255.
    if ((rNumBands < 1) || (rNumBands > 255)) {
      throw new ImgException(520);
    }
    this.rNumBands = rNumBands;
  }

  public void setRawGray(int rRedChannel)
    throws ImgException
  {
    // The check uses the current band count, so call setRawNumBands first. With the default of 3
    // bands, setRawGray(4) fails until the count is raised to 4. Lowering the count later does not
    // recheck bands already set.
    if ((rRedChannel < 1) || (rRedChannel > this.rNumBands)) {
      throw new ImgException("Band value specified for RAW description is out of range.", 599);
    }

    // The gray band is stored in the red slot, and disabling green and blue makes isRawGray true.
    this.rRedChannel = rRedChannel;
    this.rGreenChannel = BAND_DISABLE;
    this.rBlueChannel = BAND_DISABLE;
  }

  public void setRawRGB(int rRedChannel, int rGreenChannel, int rBlueChannel)
    throws ImgException
  {
    // Each band must be in 1..rNumBands. Repeats are allowed, so (1,1,1) passes.
    if ((rRedChannel < 1) || (rRedChannel > this.rNumBands) || (rGreenChannel < 1) || (rGreenChannel > this.rNumBands) || (rBlueChannel < 1) || (rBlueChannel > this.rNumBands))
    {
      throw new ImgException("Band value specified for RAW description is out of range.", 599);
    }

    this.rRedChannel = rRedChannel;
    this.rGreenChannel = rGreenChannel;
    this.rBlueChannel = rBlueChannel;
  }

  public int getRawGrayBand()
    throws ImgException
  {
    // Fails in the default RGB state; only setRawGray makes this return.
    if (!isRawGray()) {
      throw new ImgException("RAW image is not gray", 599);
    }
    return this.rRedChannel;
  }

  public int getRawRedBand()
  {
    // In gray mode this returns the gray band, since it shares the red slot.
    return this.rRedChannel;
  }

  public int getRawGreenBand()
  {
    return this.rGreenChannel;
  }

  public int getRawBlueBand()
  {
    return this.rBlueChannel;
  }

  public boolean isRawGray()
  {
    return (BAND_DISABLE == this.rGreenChannel) && (BAND_DISABLE == this.rBlueChannel);
  }
}
