package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

/**
 * The JPEG (JFIF) codec ("jpeg"), on the JDK's JPEG reader and writer.
 * The decoded image has its density in pixels per inch and
 * "interlace_method" Progressive for progressive files.
 */
public final class JPEGCodec extends ImageIOCodec
{
  private static final String NATIVE = "javax_imageio_jpeg_image_1.0";

  public JPEGCodec()
  {
    super("jpeg", "jpeg", 3, JPEGEncodeParam.class, "inch");
  }

  public boolean isFormatRecognized(byte[] header)
  {
    return (header[0] & 0xff) == 0xff && (header[1] & 0xff) == 0xd8 && (header[2] & 0xff) == 0xff;
  }

  /** Sets the quality and the JFIF density. */
  IIOMetadata setup(ImageWriter writer, ImageWriteParam wp, RenderedImage im, ImageEncodeParam param)
    throws IOException
  {
    JPEGEncodeParam p = (JPEGEncodeParam) param;
    if (p == null)
      return null;
    if (p.getQuality() >= 0)
    {
      wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      wp.setCompressionQuality(p.getQuality());
    }
    if (p.getDensityUnit() < 0)
      return null;
    IIOMetadata meta = metadata(writer, wp, im);
    IIOMetadataNode tree = (IIOMetadataNode) meta.getAsTree(NATIVE);
    if (tree.getElementsByTagName("app0JFIF").getLength() == 0)
      return null;
    IIOMetadataNode jfif = (IIOMetadataNode) tree.getElementsByTagName("app0JFIF").item(0);
    jfif.setAttribute("resUnits", Integer.toString(p.getDensityUnit()));
    jfif.setAttribute("Xdensity", Integer.toString(p.getXDensity()));
    jfif.setAttribute("Ydensity", Integer.toString(p.getYDensity()));
    meta.setFromTree(NATIVE, tree);
    return meta;
  }
}
