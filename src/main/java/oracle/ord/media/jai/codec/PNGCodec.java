/*
 * Reads and writes PNG through the ImageIOCodec base and adds two encoding steps. encode repacks
 * an indexed image to the bit depth a PNGEncodeParam asks for, when the palette fits, and then
 * hands the image to the base encoder. setup builds writer metadata holding a pHYs chunk when the
 * param gives physical dimensions, and returns null otherwise.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

/**
 * The PNG codec ("png"), on the JDK's PNG reader and writer. The decoded
 * image has its resolution in pixels per metre and "interlace_method"
 * Adam7 for interlaced files.
 */
public final class PNGCodec extends ImageIOCodec
{
  private static final String NATIVE = "javax_imageio_png_1.0";

  public PNGCodec()
  {
    super("png", "png", 8, PNGEncodeParam.class, "meter");
  }

  public boolean isFormatRecognized(byte[] header)
  {
    // The eight-byte PNG signature; the header must hold at least eight bytes, or the loop throws
    // ArrayIndexOutOfBoundsException.
    byte[] magic = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
    for (int i = 0; i < magic.length; i++)
      if (header[i] != magic[i])
        return false;
    return true;
  }

  /** Writes an indexed image with the bit depth asked, when its colours fit. */
  void encode(RenderedImage im, OutputStream out, ImageEncodeParam param) throws IOException
  {
    int depth = param == null ? 0 : ((PNGEncodeParam) param).getBitDepth();
    // Repacks only when a depth from 1 to 8 is asked, it differs from the current pixel size, and
    // the palette fits: 200 entries fit depth 8 (256 slots) but not depth 4 (16 slots), so a 4-bit
    // request writes that image unchanged.
    if (depth > 0 && depth <= 8 && depth != im.getColorModel().getPixelSize() &&
        im.getColorModel() instanceof IndexColorModel &&
        ((IndexColorModel) im.getColorModel()).getMapSize() <= (1 << depth))
    {
      IndexColorModel icm = (IndexColorModel) im.getColorModel();
      // Copies the palette, alpha included, into a new colour model of the asked depth.
      byte[][] map = new byte[4][icm.getMapSize()];
      icm.getReds(map[0]);
      icm.getGreens(map[1]);
      icm.getBlues(map[2]);
      icm.getAlphas(map[3]);
      IndexColorModel cm = new IndexColorModel(depth, map[0].length, map[0], map[1], map[2], map[3]);
      // Depth 8 uses a standard indexed image; lower depths need a one-band packed raster with
      // depth bits per pixel.
      BufferedImage packed = depth == 8 ?
        new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm) :
        new BufferedImage(cm, Raster.createPackedRaster(DataBuffer.TYPE_BYTE, im.getWidth(), im.getHeight(),
                                                        1, depth, null), false, null);
      // Shifts by the minimum coordinates so that a source whose origin is not zero lands at the
      // packed image's origin.
      packed.getRaster().setRect(-im.getMinX(), -im.getMinY(), im.getData());
      im = packed;
    }
    super.encode(im, out, param);
  }

  /** Writes the physical pixel dimensions. */
  IIOMetadata setup(ImageWriter writer, ImageWriteParam wp, RenderedImage im, ImageEncodeParam param)
    throws IOException
  {
    int[] dim = param == null ? null : ((PNGEncodeParam) param).getPhysicalDimension();
    if (dim == null)
      return null;
    IIOMetadata meta = metadata(writer, wp, im);
    IIOMetadataNode tree = new IIOMetadataNode(NATIVE);
    IIOMetadataNode phys = new IIOMetadataNode("pHYs");
    phys.setAttribute("pixelsPerUnitXAxis", Integer.toString(dim[0]));
    phys.setAttribute("pixelsPerUnitYAxis", Integer.toString(dim[1]));
    // Unit 1 is written as metre; any other value is written as unknown.
    phys.setAttribute("unitSpecifier", dim[2] == 1 ? "meter" : "unknown");
    tree.appendChild(phys);
    meta.mergeTree(NATIVE, tree);
    return meta;
  }
}
