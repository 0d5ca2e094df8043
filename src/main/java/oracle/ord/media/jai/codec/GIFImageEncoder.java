/*
 * Encodes a rendered image as GIF with the first GIF writer that ImageIO lists, writing to the
 * encoder's output stream.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

/**
 * The GIF encoder, on the JDK's GIF writer: LZW-compressed, interlaced
 * when the GIFEncodeParam asks for it.
 */
public class GIFImageEncoder extends ImageEncoderImpl
{
  public GIFImageEncoder(OutputStream output, ImageEncodeParam param)
  {
    super(output, param);
  }

  public void encode(RenderedImage im) throws IOException
  {
    ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
    ImageWriteParam wp = writer.getDefaultWriteParam();
    boolean interlaced = param instanceof GIFEncodeParam && ((GIFEncodeParam) param).isInterlaced();
    // For GIF, progressive mode means interlacing. Any param other than a GIFEncodeParam that asks
    // for it, null included, writes the rows in plain order.
    wp.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
    ImageIOCodec.write(writer, wp, null, im, output);
  }
}
