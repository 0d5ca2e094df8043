package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;

/**
 * The GIF decoder: the decoded image is a GIFImage read from the stream.
 */
public class GIFImageDecoder extends ImageDecoderImpl
{
  public GIFImageDecoder(SeekableStream input, ImageDecodeParam param)
  {
    super(input, param);
  }

  public RenderedImage decodeAsRenderedImage(int page) throws IOException
  {
    if (page != 0)
      throw new IOException("GIF: illegal page requested: " + page);
    return new GIFImage(input, (GIFDecodeParam) param);
  }
}
