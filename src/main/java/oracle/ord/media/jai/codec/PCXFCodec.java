package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;

import java.awt.image.RenderedImage;
import java.io.OutputStream;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

/**
 * The PCX codec ("pcx"), read only, on TwelveMonkeys ImageIO's PCX reader.
 * The decoded image has the "compression" property PCXRLE or NONE.
 */
public final class PCXFCodec extends ImageIOCodec
{
  public PCXFCodec()
  {
    super("pcx", "pcx", 4, null, null);
  }

  /** Manufacturer 10, a known version, encoding 0 or 1, 1 to 8 bits per plane. */
  public boolean isFormatRecognized(byte[] header)
  {
    int version = header[1];
    int bits = header[3];
    return header[0] == 10 && (version == 0 || (version >= 2 && version <= 5)) &&
           (header[2] == 0 || header[2] == 1) &&
           (bits == 1 || bits == 2 || bits == 4 || bits == 8);
  }

  String compression(byte[] header, IIOMetadata meta, IIOMetadataNode std)
  {
    return header[2] == 1 ? "PCXRLE" : "NONE";
  }

  public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param)
  {
    return false;
  }

  protected ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param)
  {
    return null;
  }
}
