package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.ImageEncoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.w3c.dom.NodeList;

/**
 * The common part of the codecs that hand on to a javax.imageio reader and
 * writer (the JDK's, or TwelveMonkeys ImageIO for PNM, PCX and TGA).
 * A subclass gives the format names, recognizes the header, sets the
 * properties that the callers read from the decoded image ("compression",
 * "interlace_method", "x_pixels_per_unit", "y_pixels_per_unit",
 * "pixel_units") and applies its encode param to the writer.
 * The codecs whose formats go through the database's multimedia toolkit
 * override decode and encode.
 */
abstract class ImageIOCodec extends ImageCodec
{
  private final String name;
  private final String ioName;
  private final int headerBytes;
  private final Class paramClass;
  private final String units;

  /**
   * @param name the codec's format name
   * @param ioName the javax.imageio format name
   * @param headerBytes the number of header bytes recognition needs
   * @param paramClass the encode param class, null if the codec has none
   * @param units the units of the resolution reported ("meter" or "inch"),
   *        null if the format has none
   */
  ImageIOCodec(String name, String ioName, int headerBytes, Class paramClass, String units)
  {
    this.name = name;
    this.ioName = ioName;
    this.headerBytes = headerBytes;
    this.paramClass = paramClass;
    this.units = units;
  }

  public String getFormatName()
  {
    return name;
  }

  public int getNumHeaderBytes()
  {
    return headerBytes;
  }

  public Class getDecodeParamClass()
  {
    // Any decode param is accepted; decode does not read it.
    return Object.class;
  }

  public Class getEncodeParamClass()
  {
    return paramClass;
  }

  /**
   * True if the param is of the codec's class (or null) and the writer
   * can write the image's layout.
   */
  public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param)
  {
    // A param of another class is refused, and so is any param when the codec has no param class.
    if (param != null && (paramClass == null || !paramClass.isInstance(param)))
      return false;
    // Asks for a writer of the layout actually written, so packed indexed images are checked as
    // packed.
    return ImageIO.getImageWriters(layout(im), ioName).hasNext();
  }

  protected ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param)
  {
    return new ImageDecoderImpl(src, param)
    {
      public RenderedImage decodeAsRenderedImage(int page) throws IOException
      {
        // Page 0, and every page of a codec without a javax.imageio format, goes to the
        // two-argument decode that subclasses override.
        return page == 0 || ioName == null ? decode(input, param) : decode(input, param, page);
      }
    };
  }

  protected ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param)
  {
    return new ImageEncoderImpl(dst, param)
    {
      public void encode(RenderedImage im) throws IOException
      {
        ImageIOCodec.this.encode(im, output, this.param);
      }
    };
  }

  /**
   * Reads the image through javax.imageio and gives it the properties
   * of its header and metadata.
   */
  RenderedImage decode(SeekableStream in, ImageDecodeParam param) throws IOException
  {
    return decode(in, param, 0);
  }

  /** Reads the given page (from 0) of a multi-page format, as decode does the first. */
  RenderedImage decode(SeekableStream in, ImageDecodeParam param, int page) throws IOException
  {
    // The header bytes feed compression(). Seeking back lets the reader start at the same place; a
    // stream shorter than the header throws EOFException.
    long start = in.getFilePointer();
    byte[] header = new byte[headerBytes];
    in.readFully(header);
    in.seek(start);

    // next() throws NoSuchElementException when no reader handles the format.
    ImageReader reader = ImageIO.getImageReadersByFormatName(ioName).next();
    // Closing this stream frees its cache but leaves the source stream open.
    ImageInputStream iis = new MemoryCacheImageInputStream(in);
    try
    {
      reader.setInput(iis);
      RIPropertyAdapter im = new RIPropertyAdapter(reader.read(page));
      IIOMetadata meta = reader.getImageMetadata(page);
      // Null when there is no metadata or no standard tree; the properties that depend on it are
      // then skipped.
      IIOMetadataNode std = meta != null && meta.isStandardMetadataFormatSupported() ?
        (IIOMetadataNode) meta.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName) : null;

      // interlaced or progressive storage
      String scans = attribute(std, "NumProgressiveScans", "value");
      // PNG reports its seven Adam7 passes as 7 scans; any other count above 1 is called
      // Progressive.
      if (scans != null && Integer.parseInt(scans) > 1)
        im.setProperty("interlace_method", scans.equals("7") && ioName.equals("png") ? "Adam7" : "Progressive");

      // resolution, from the pixel size in millimetres
      float x = pixelSize(std, "Horizontal"), y = pixelSize(std, "Vertical");
      // Needs the codec's units and a horizontal size; a missing vertical size falls back to the
      // horizontal one.
      if (units != null && x > 0)
      {
        // Millimetres per unit: a pixel of 0.254 mm gives 25.4 / 0.254 = 100 pixels per inch.
        float mm = units.equals("meter") ? 1000f : 25.4f;
        im.setProperty("x_pixels_per_unit", resolution(mm / x));
        im.setProperty("y_pixels_per_unit", resolution(mm / (y > 0 ? y : x)));
        im.setProperty("pixel_units", units);
      }
      String compression = compression(header, meta, std);
      if (compression != null)
        im.setProperty("compression", compression);
      return im;
    }
    finally
    {
      reader.dispose();
      iis.close();
    }
  }

  /**
   * The pixel size in millimetres in the standard tree, 0 if none (the
   * JDK's BMP reader names it PhysicalPixelSpacing).
   */
  private static float pixelSize(IIOMetadataNode std, String axis)
  {
    String size = attribute(std, axis + "PixelSize", "value");
    if (size == null)
      size = attribute(std, axis + "PhysicalPixelSpacing", "value");
    // An infinite size counts as none, so no resolution of 0 is set.
    float mm = size == null ? 0f : Float.parseFloat(size);
    return Float.isInfinite(mm) ? 0f : mm;
  }

  /** A resolution rounded to hundredths, as the formats store whole or rational numbers. */
  private static Float resolution(float r)
  {
    // For example, 2834.6457 becomes 2834.65.
    return Float.valueOf(Math.round(r * 100f) / 100f);
  }

  /**
   * The value of the "compression" property, from the header bytes or the
   * metadata (std is its standard tree, or null); null to set none.
   */
  String compression(byte[] header, IIOMetadata meta, IIOMetadataNode std)
  {
    return null;
  }

  /** The attribute of the first node of the given name in the tree, or null. */
  static String attribute(IIOMetadataNode tree, String node, String attr)
  {
    if (tree == null)
      return null;
    NodeList nodes = tree.getElementsByTagName(node);
    // Searches the whole tree in document order, so a deeper node of the same name can be the one
    // found.
    return nodes.getLength() == 0 ? null : ((IIOMetadataNode) nodes.item(0)).getAttribute(attr);
  }

  /**
   * Writes the image through the javax.imageio writer, with the settings
   * that setup makes from the encode param.
   */
  void encode(RenderedImage im, OutputStream out, ImageEncodeParam param) throws IOException
  {
    // next() throws NoSuchElementException when no writer handles the format; write disposes of
    // the writer.
    ImageWriter writer = ImageIO.getImageWritersByFormatName(ioName).next();
    ImageWriteParam wp = writer.getDefaultWriteParam();
    IIOMetadata meta = setup(writer, wp, im, param);
    write(writer, wp, meta, im, out);
  }

  /**
   * Applies the encode param (null if none was given) to the write param;
   * returns the image metadata to write, or null.
   */
  IIOMetadata setup(ImageWriter writer, ImageWriteParam wp, RenderedImage im, ImageEncodeParam param)
    throws IOException
  {
    return null;
  }

  /** The writer's default image metadata for the image, to be changed through its native tree. */
  static IIOMetadata metadata(ImageWriter writer, ImageWriteParam wp, RenderedImage im)
  {
    return writer.getDefaultImageMetadata(layout(im), wp);
  }

  /** Writes one image with the writer to the stream, and disposes of the writer. */
  static void write(ImageWriter writer, ImageWriteParam wp, IIOMetadata meta,
                    RenderedImage im, OutputStream out) throws IOException
  {
    // The flush pushes the cached bytes to out. Closing the stream frees the cache but does not
    // close out.
    ImageOutputStream ios = new MemoryCacheImageOutputStream(out);
    try
    {
      writer.setOutput(ios);
      writer.write(null, new IIOImage(toBufferedImage(im), null, meta), wp);
      ios.flush();
    }
    finally
    {
      writer.dispose();
      ios.close();
    }
  }

  /**
   * True if the image is to be written packed: an indexed image whose
   * colour model has fewer bits than its samples (1, 2 or 4 bits held a
   * byte a pixel, as the dithering operations give).
   */
  static boolean packs(RenderedImage im)
  {
    ColorModel cm = im.getColorModel();
    // A 1-bit palette held a byte a pixel packs. The map size bound keeps every index within the
    // pixel's bits.
    return cm instanceof IndexColorModel && cm.getPixelSize() < im.getSampleModel().getSampleSize(0) &&
           ((IndexColorModel) cm).getMapSize() <= 1 << cm.getPixelSize();
  }

  /** The layout to write. */
  static ImageTypeSpecifier layout(RenderedImage im)
  {
    ColorModel cm = im.getColorModel();
    // A 1x1 sample model is enough to describe the layout to the writer.
    return packs(im) ? new ImageTypeSpecifier(cm, cm.createCompatibleSampleModel(1, 1))
                     : ImageTypeSpecifier.createFromRenderedImage(im);
  }

  /** The image as a BufferedImage in the layout to write, for the writers. */
  static BufferedImage toBufferedImage(RenderedImage im)
  {
    boolean packs = packs(im);
    // A BufferedImage is handed over as is unless it has to be repacked.
    if (im instanceof BufferedImage && !packs)
      return (BufferedImage) im;
    int w = im.getWidth(), h = im.getHeight();
    WritableRaster raster = Raster.createWritableRaster(packs ?
      im.getColorModel().createCompatibleSampleModel(w, h) :
      im.getSampleModel().createCompatibleSampleModel(w, h), null);
    // The translated child puts the raster's origin at the image's min X and Y, the coordinates
    // copyData uses.
    im.copyData(raster.createWritableTranslatedChild(im.getMinX(), im.getMinY()));
    return new BufferedImage(im.getColorModel(), raster,
                             im.getColorModel().isAlphaPremultiplied(), null);
  }
}
