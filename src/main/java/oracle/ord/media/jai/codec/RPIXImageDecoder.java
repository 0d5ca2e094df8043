package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;

/**
 * The RPIX decoder: the decoded image is an RPIXImage read from the
 * stream, or from headerless raw data that a RAWDecodeParam describes.
 */
public class RPIXImageDecoder extends ImageDecoderImpl
{
  public RPIXImageDecoder(SeekableStream input, ImageDecodeParam param)
  {
    super(input, param);
  }

  public RenderedImage decodeAsRenderedImage(int page) throws IOException
  {
    if (page != 0)
      throw new IOException("RPIX: illegal page requested: " + page);
    return new RPIXImage(input, (RPIXDecodeParam) param);
  }
}
