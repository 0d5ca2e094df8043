package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.bmp.BMPImageWriteParam;

/**
 * The BMP codec ("bmp"), on the JDK's BMP reader and writer. The decoded
 * image has the "compression" property (BI_RGB, BI_RLE8, BI_RLE4,
 * BI_BITFIELDS) and its resolution in pixels per metre.
 */
public final class BMPCodec extends ImageIOCodec
{
  public BMPCodec()
  {
    super("bmp", "bmp", 2, BMPEncodeParam.class, "meter");
  }

  public boolean isFormatRecognized(byte[] header)
  {
    return header[0] == 'B' && header[1] == 'M';
  }

  String compression(byte[] header, IIOMetadata meta, IIOMetadataNode std)
  {
    return attribute(std, "CompressionTypeName", "value");
  }

  /**
   * Writes RLE for 4 and 8 bit images when compression is asked, top-down
   * when asked, and puts the resolution into the info header.
   */
  void encode(RenderedImage im, OutputStream out, ImageEncodeParam param) throws IOException
  {
    BMPEncodeParam p = param == null ? new BMPEncodeParam() : (BMPEncodeParam) param;
    ImageWriter writer = ImageIO.getImageWritersByFormatName("bmp").next();
    BMPImageWriteParam wp = (BMPImageWriteParam) writer.getDefaultWriteParam();
    wp.setTopDown(p.isTopDown());
    int bits = im.getColorModel().getPixelSize();
    if (p.isCompressed() && (bits == 4 || bits == 8))
    {
      wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      wp.setCompressionType(bits == 4 ? "BI_RLE4" : "BI_RLE8");
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    write(writer, wp, null, im, bytes);
    byte[] bmp = bytes.toByteArray();
    if (p.getXResolution() > 0 || p.getYResolution() > 0)
    {
      // biXPelsPerMeter and biYPelsPerMeter, little-endian
      for (int i = 0; i < 4; i++)
      {
        bmp[38 + i] = (byte) (p.getXResolution() >> (8 * i));
        bmp[42 + i] = (byte) (p.getYResolution() >> (8 * i));
      }
    }
    out.write(bmp);
  }
}
