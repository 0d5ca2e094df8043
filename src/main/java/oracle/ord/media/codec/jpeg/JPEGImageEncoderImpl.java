package oracle.ord.media.codec.jpeg;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.w3c.dom.Node;

/**
 * JPEGImageEncoderImpl writes JPEG streams through the JDK's JPEG ImageIO
 * writer, with the tables, table mappings and sampling factors of a
 * JPEGParam.
 */
public class JPEGImageEncoderImpl implements JPEGImageEncoder
{
  private static final String FORMAT = "javax_imageio_jpeg_image_1.0";

  private OutputStream output;

  public JPEGImageEncoderImpl(OutputStream os)
  {
    output = os;
  }

  /**
   * Writes the 8-bit interleaved samples of an image of param's width,
   * height and number of components as a JPEG stream to os (to the
   * encoder's stream if os is null). The stream is abbreviated (no tables)
   * when param's table info is not valid: the tables are then written
   * apart, e.g. by JPEGHeader.writeTables.
   *
   * @param data the samples, the first at offset off.
   * @param scanlineStride the bytes from one row to the next, 0 for
   *        width * components.
   * @return the number of bytes written.
   */
  public int writeJPEGStream(JPEGParam param, ColorModel cm, OutputStream os,
                             byte[] data, long off, int scanlineStride)
    throws ImageFormatException
  {
    int w = param.getWidth();
    int h = param.getHeight();
    int n = param.getNumComponents();
    int[] bandOffsets = new int[n];
    for (int i = 0; i < n; i++)
      bandOffsets[i] = i;
    WritableRaster raster = Raster.createInterleavedRaster(
      new DataBufferByte(data, data.length - (int)off, (int)off), w, h,
      scanlineStride == 0 ? w * n : scanlineStride, n, bandOffsets, null);
    BufferedImage image = new BufferedImage(cm, raster, false, null);

    // the tables in use, indexed as in the param
    int numQ = 0, numH = 0;
    while (numQ < 4 && param.getQTable(numQ) != null)
      numQ++;
    while (numH < 4 && param.getDCHuffmanTable(numH) != null)
      numH++;
    javax.imageio.plugins.jpeg.JPEGQTable[] qTables =
      new javax.imageio.plugins.jpeg.JPEGQTable[numQ];
    for (int i = 0; i < numQ; i++) {
      int[] zigzag = param.getQTable(i).getTable();
      int[] natural = new int[64];
      for (int k = 0; k < 64; k++)
        natural[JPEGQTable.ZIGZAG[k]] = zigzag[k];
      qTables[i] = new javax.imageio.plugins.jpeg.JPEGQTable(natural);
    }
    javax.imageio.plugins.jpeg.JPEGHuffmanTable[] dc =
      new javax.imageio.plugins.jpeg.JPEGHuffmanTable[numH];
    javax.imageio.plugins.jpeg.JPEGHuffmanTable[] ac =
      new javax.imageio.plugins.jpeg.JPEGHuffmanTable[numH];
    for (int i = 0; i < numH; i++) {
      dc[i] = toTable(param.getDCHuffmanTable(i));
      ac[i] = toTable(param.getACHuffmanTable(i));
    }

    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    try
    {
      JPEGImageWriteParam wp = new JPEGImageWriteParam(null);
      wp.setEncodeTables(qTables, dc, ac);
      IIOMetadata md = writer.getDefaultImageMetadata(
        new ImageTypeSpecifier(image), wp);
      IIOMetadataNode tree = (IIOMetadataNode)md.getAsTree(FORMAT);
      IIOMetadataNode seq =
        (IIOMetadataNode)tree.getElementsByTagName("markerSequence").item(0);
      for (Node m = seq.getFirstChild(); m != null; ) {
        Node next = m.getNextSibling();
        if (!param.isTableInfoValid()
            && (m.getNodeName().equals("dqt") || m.getNodeName().equals("dht")))
          seq.removeChild(m);
        m = next;
      }
      for (int i = 0; i < n; i++) {
        IIOMetadataNode c =
          (IIOMetadataNode)tree.getElementsByTagName("componentSpec").item(i);
        c.setAttribute("HsamplingFactor", "" + param.getHorizontalSubsampling(i));
        c.setAttribute("VsamplingFactor", "" + param.getVerticalSubsampling(i));
        c.setAttribute("QtableSelector", "" + param.getQTableComponentMapping(i));
        IIOMetadataNode s =
          (IIOMetadataNode)tree.getElementsByTagName("scanComponentSpec").item(i);
        s.setAttribute("dcHuffTable", "" + param.getDCHuffmanComponentMapping(i));
        s.setAttribute("acHuffTable", "" + param.getACHuffmanComponentMapping(i));
      }
      md.setFromTree(FORMAT, tree);

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(bytes);
      writer.setOutput(ios);
      writer.write(null, new IIOImage(image, null, md), wp);
      ios.close();
      bytes.writeTo(os == null ? output : os);
      return bytes.size();
    }
    catch (IOException e)
    {
      throw new ImageFormatException(e.getMessage());
    }
    finally
    {
      writer.dispose();
    }
  }

  private static javax.imageio.plugins.jpeg.JPEGHuffmanTable toTable(JPEGHuffmanTable t)
  {
    short[] lengths = new short[16];
    System.arraycopy(t.getLengths(), 1, lengths, 0, 16);
    int size = 0;
    for (int i = 0; i < 16; i++)
      size += lengths[i];
    short[] symbols = new short[size];
    System.arraycopy(t.getSymbols(), 0, symbols, 0, size);
    return new javax.imageio.plugins.jpeg.JPEGHuffmanTable(lengths, symbols);
  }
}
