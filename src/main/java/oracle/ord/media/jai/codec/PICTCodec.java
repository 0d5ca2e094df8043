package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The Macintosh PICT codec ("pict"): PICTImage and PICTImageEncoder convert
 * through the database's multimedia toolkit.
 */
public final class PICTCodec extends ImageIOCodec
{
  public PICTCodec()
  {
    super("pict", null, 0, PICTEncodeParam.class, null);
  }

  /**
   * After the 512-byte application header, the picture size and the frame,
   * the version opcode 0x1101 (version 1) or 0x0011 0x02ff (version 2).
   * Read from the stream, as shorter files of other formats must not fail
   * the check.
   */
  public boolean isFormatRecognized(SeekableStream src) throws IOException
  {
    byte[] header = new byte[526];
    for (int n = 0, k; n < header.length; n += k)
      if ((k = src.read(header, n, header.length - n)) <= 0)
        return false;
    return (header[522] == 0x11 && header[523] == 0x01) ||
           (header[522] == 0 && header[523] == 0x11 && header[524] == 0x02 && (header[525] & 0xff) == 0xff);
  }

  /** Byte images, with no param or one of the codec's class. */
  public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param)
  {
    return im.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE &&
           (param == null || (getEncodeParamClass() != null && getEncodeParamClass().isInstance(param)));
  }

  RenderedImage decode(SeekableStream in, ImageDecodeParam param)
  {
    return new PICTImage(in);
  }

  protected ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param)
  {
    return new PICTImageEncoder(dst, param);
  }
}
