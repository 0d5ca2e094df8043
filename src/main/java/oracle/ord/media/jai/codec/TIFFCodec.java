package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;

import java.io.OutputStream;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.NodeList;

/**
 * The TIFF codec ("tiff"): decodes with the JDK's TIFF reader and encodes
 * with TIFFImageEncoder. The decoded image has its resolution in pixels
 * per inch and the "compression" property that PropsCore maps (NONE,
 * CCITT_G3_1D, CCITT_G3_2D, CCITT_G4_2D, LZW, LZWHDIFF, PACKBITS, JPEG,
 * DEFLATE, or UNKNOWN).
 */
public final class TIFFCodec extends ImageIOCodec
{
  public TIFFCodec()
  {
    super("tiff", "tiff", 4, TIFFEncodeParam.class, "inch");
  }

  /** II*0 (little-endian) or MM0* (big-endian). */
  public boolean isFormatRecognized(byte[] header)
  {
    return (header[0] == 'I' && header[1] == 'I' && header[2] == 42 && header[3] == 0) ||
           (header[0] == 'M' && header[1] == 'M' && header[2] == 0 && header[3] == 42);
  }

  protected ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param)
  {
    return new TIFFImageEncoder(dst, param);
  }

  String compression(byte[] header, IIOMetadata meta, IIOMetadataNode std)
  {
    IIOMetadataNode tree = (IIOMetadataNode) meta.getAsTree(meta.getNativeMetadataFormatName());
    switch (field(tree, 259, 1))
    {
    case 1: return "NONE";
    case 2: return "CCITT_G3_1D";
    case 3: return (field(tree, 292, 0) & 1) != 0 ? "CCITT_G3_2D" : "CCITT_G3_1D";
    case 4: return "CCITT_G4_2D";
    case 5: return field(tree, 317, 1) == 2 ? "LZWHDIFF" : "LZW";
    case 6:
    case 7: return "JPEG";
    case 8:
    case 32946: return "DEFLATE";
    case 32773: return "PACKBITS";
    default: return "UNKNOWN";
    }
  }

  /** The first value of a TIFF field in the native metadata tree, or the default. */
  private static int field(IIOMetadataNode tree, int tag, int dflt)
  {
    NodeList fields = tree.getElementsByTagName("TIFFField");
    for (int i = 0; i < fields.getLength(); i++)
    {
      IIOMetadataNode f = (IIOMetadataNode) fields.item(i);
      if (f.getAttribute("number").equals(Integer.toString(tag)))
        return Integer.parseInt(((IIOMetadataNode) f.getFirstChild().getFirstChild()).getAttribute("value"));
    }
    return dflt;
  }
}
