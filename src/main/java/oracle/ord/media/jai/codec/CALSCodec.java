package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.io.OutputStream;

/**
 * The CALS raster (type 1) codec ("cals"): CALSImage and CALSImageEncoder
 * convert through the database's multimedia toolkit. Recognized by its first
 * header record, srcdocid:.
 */
public final class CALSCodec extends ImageIOCodec
{
  public CALSCodec()
  {
    super("cals", null, 9, null, null);
  }

  public boolean isFormatRecognized(byte[] header)
  {
    byte[] magic = "srcdocid:".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    for (int i = 0; i < magic.length; i++)
      if (header[i] != magic[i])
        return false;
    return true;
  }

  /** Byte images, with no param or one of the codec's class. */
  public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param)
  {
    return im.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE &&
           (param == null || (getEncodeParamClass() != null && getEncodeParamClass().isInstance(param)));
  }

  RenderedImage decode(SeekableStream in, ImageDecodeParam param)
  {
    return new CALSImage(in);
  }

  protected ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param)
  {
    return new CALSImageEncoder(dst, param);
  }
}
