package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import oracle.ord.media.img.CvtOps;

/**
 * The wireless bitmap codec ("wbmp", type 0), on the JDK's WBMP reader
 * and writer. WBMP has no magic number, so the whole stream is checked:
 * type 0, fixed header 0, the dimensions, and exactly the data they need.
 */
public final class WBMPCodec extends ImageIOCodec
{
  public WBMPCodec()
  {
    super("wbmp", "wbmp", 0, null, null);
  }

  /** Any image without a param: it is made monochrome. */
  public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param)
  {
    return param == null;
  }

  /** Writes the image made monochrome, as the TIFF encoder does for fax. */
  void encode(RenderedImage im, OutputStream out, ImageEncodeParam param) throws IOException
  {
    super.encode(CvtOps.enforceMonochrome(im), out, param);
  }

  public boolean isFormatRecognized(SeekableStream src) throws IOException
  {
    if (src.read() != 0 || src.read() != 0)
      return false;
    long width = readMultiByte(src);
    long height = readMultiByte(src);
    if (width <= 0 || height <= 0)
      return false;
    long length = 0;
    byte[] buf = new byte[4096];
    for (int n; (n = src.read(buf, 0, buf.length)) > 0; )
      length += n;
    return length == (width + 7) / 8 * height;
  }

  /** A WBMP multi-byte integer, or -1 if too long or at the end. */
  private static long readMultiByte(SeekableStream src) throws IOException
  {
    long value = 0;
    for (int i = 0; i < 5; i++)
    {
      int b = src.read();
      if (b < 0)
        return -1;
      value = (value << 7) | (b & 0x7f);
      if ((b & 0x80) == 0)
        return value;
    }
    return -1;
  }
}
