package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

/**
 * The Truevision TGA codec ("tga"), on TwelveMonkeys ImageIO's TGA reader
 * and writer. The decoded image has the "compression" property TARGARLE
 * or NONE.
 */
public final class TGAFCodec extends ImageIOCodec
{
  public TGAFCodec()
  {
    super("tga", "tga", 18, TGAFEncodeParam.class, null);
  }

  /**
   * TGA has no magic number: the colour map type, the image type, the
   * colour map specification and the pixel depth must be consistent.
   */
  public boolean isFormatRecognized(byte[] header)
  {
    int mapType = header[1];
    int type = header[2] & 0xf7;
    int depth = header[16] & 0xff;
    boolean noMap = header[3] == 0 && header[4] == 0 && header[5] == 0 &&
                    header[6] == 0 && header[7] == 0;
    return (mapType == 1 || (mapType == 0 && noMap)) &&
           (type == 2 || type == 3 || (type == 1 && mapType == 1)) &&
           (depth == 8 || depth == 15 || depth == 16 || depth == 24 || depth == 32) &&
           (header[17] & 0xc0) == 0;
  }

  String compression(byte[] header, IIOMetadata meta, IIOMetadataNode std)
  {
    return (header[2] & 0x08) != 0 ? "TARGARLE" : "NONE";
  }

  IIOMetadata setup(ImageWriter writer, ImageWriteParam wp, RenderedImage im, ImageEncodeParam param)
    throws IOException
  {
    if (param != null)
    {
      wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      wp.setCompressionType(((TGAFEncodeParam) param).isCompressed() ? "RLE" : "None");
    }
    return null;
  }
}
