package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.io.OutputStream;

/**
 * The Sun raster codec ("ras"): RASFImage and RASFImageEncoder convert through
 * the database's multimedia toolkit. Recognized by its magic number.
 */
public final class RASFCodec extends ImageIOCodec
{
  public RASFCodec()
  {
    super("ras", null, 4, RASFEncodeParam.class, null);
  }

  public boolean isFormatRecognized(byte[] header)
  {
    return (header[0] & 0xff) == 0x59 && (header[1] & 0xff) == 0xa6 &&
           (header[2] & 0xff) == 0x6a && (header[3] & 0xff) == 0x95;
  }

  /** Byte images, with no param or one of the codec's class. */
  public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param)
  {
    return im.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE &&
           (param == null || (getEncodeParamClass() != null && getEncodeParamClass().isInstance(param)));
  }

  RenderedImage decode(SeekableStream in, ImageDecodeParam param)
  {
    return new RASFImage(in);
  }

  protected ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param)
  {
    return new RASFImageEncoder(dst, param);
  }
}
