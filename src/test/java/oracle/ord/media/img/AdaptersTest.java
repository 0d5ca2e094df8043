/*
 * Drives CvtAdapter.imageConvert and PropsAdapter.getImageProperties as the database does, with
 * BLOB or BFILE sources and results returned through one-element arrays. Every case starts from
 * one 40x30 PNG built once before the tests. Its pixel colours let each check tell whether sizes,
 * orientation, content and compression came out as the command asked. Results are decoded again
 * with ImageIO or PropsCore and compared with the expected values. Error cases assert only the
 * error number that comes back.
 */
package oracle.ord.media.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import oracle.ord.media.jai.codec.JPEGEncodeParam;
import oracle.ord.media.jai.codec.TIFFEncodeParam;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.sql.BFILE;
import oracle.sql.BLOB;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Image conversion and properties through the adapters, as the database
 * calls them (the database's own connection is the stand-in's), on images
 * made here.
 */
public class AdaptersTest
{
  private static byte[] png;

  @BeforeClass
  public static void playTheDatabase() throws Exception
  {
    // Class.forName initializes the driver class before any BLOB or BFILE is made.
    Class.forName("oracle.jdbc.DefaultConnectionDriver");
    // 40x30 RGB: red left half, blue right half, green top-left pixel
    BufferedImage im = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 30; y++)
      for (int x = 0; x < 40; x++)
        im.setRGB(x, y, x < 20 ? 0xff0000 : 0x0000ff);
    // The single green pixel marks the top-left corner, so flips, rotations and format round trips
    // show where that corner ended up.
    im.setRGB(0, 0, 0x00ff00);
    png = encode(im, "png");
  }

  private static byte[] encode(BufferedImage im, String format) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(im, format, out);
    return out.toByteArray();
  }

  /** Converts through the BLOB overload; returns the error number, result in out[0]. */
  private static int convert(byte[] src, String command, byte[][] out, String[] msg)
  {
    BLOB[] dst = { new BLOB() };
    int err = CvtAdapter.imageConvert("", command, new BLOB(src), dst, msg);
    try
    {
      // JDBC LOB offsets start at 1, so this reads the whole result; it is read even when an error
      // number is returned.
      out[0] = dst[0].getBytes(1, (int) dst[0].length());
    }
    catch (Exception e)
    {
      throw new AssertionError(e);
    }
    return err;
  }

  private static byte[] convert(byte[] src, String command)
  {
    byte[][] out = new byte[1][];
    String[] msg = { null };
    assertEquals(command + ": " + msg[0], 0, convert(src, command, out, msg));
    return out[0];
  }

  private static int error(byte[] src, String command)
  {
    // Keeps only the error number; the output and the message are thrown away.
    return convert(src, command, new byte[1][], new String[1]);
  }

  private static BufferedImage read(byte[] data) throws Exception
  {
    BufferedImage im = ImageIO.read(new ByteArrayInputStream(data));
    assertNotNull(im);
    return im;
  }

  private static String formatOf(byte[] data) throws Exception
  {
    ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
    // Uses the first reader that recognizes the bytes; next throws if none does.
    ImageReader r = ImageIO.getImageReaders(in).next();
    return r.getFormatName().toLowerCase();
  }

  private static ImgProps props(byte[] data) throws Exception
  {
    return PropsCore.GetProps(new BlobInputStream(new BLOB(data)));
  }

  @Test
  public void convertFromBlob() throws Exception
  {
    // Scale 0.5 halves both sides of the 40x30 source to 20x15.
    byte[] gif = convert(png, "fileFormat=GIFF scale=0.5");
    assertEquals("gif", formatOf(gif));
    BufferedImage im = read(gif);
    assertEquals(20, im.getWidth());
    assertEquals(15, im.getHeight());
  }

  @Test
  public void convertFromBfile() throws Exception
  {
    File f = File.createTempFile("src", ".png");
    // The temporary file is removed when the JVM exits, not when the test ends.
    f.deleteOnExit();
    Files.write(f.toPath(), png);
    BLOB[] dst = { new BLOB() };
    String[] msg = { null };
    assertEquals(0, CvtAdapter.imageConvert("", "fileFormat=BMPF", new BFILE(f.getPath()), dst, msg));
    byte[] bmp = dst[0].getBytes(1, (int) dst[0].length());
    assertEquals("bmp", formatOf(bmp));
    // BMP keeps the pixels exactly, so the green marker must still be at (0, 0).
    assertEquals(0x00ff00, read(bmp).getRGB(0, 0) & 0xffffff);
  }

  @Test
  public void headerlessSourceDescribedByFt() throws Exception
  {
    // raw RGB samples, 30 rows of 40 pixels, read as "height width ... bands"
    BufferedImage src = read(png);
    byte[] raw = new byte[40 * 30 * 3];
    // The samples are interleaved R, G, B and row-major, so sample i belongs to pixel (i % 40, i /
    // 40).
    for (int i = 0; i < 40 * 30; i++)
    {
      int rgb = src.getRGB(i % 40, i / 40);
      raw[3 * i] = (byte) (rgb >> 16);
      raw[3 * i + 1] = (byte) (rgb >> 8);
      raw[3 * i + 2] = (byte) rgb;
    }
    BLOB[] dst = { new BLOB() };
    assertEquals(0, CvtAdapter.imageConvert("30 40 NONE 0x0 NORM NORM BIP 3 1 2 3",
        "fileFormat=PNGF", new BLOB(raw), dst, new String[1]));
    BufferedImage im = read(dst[0].getBytes(1, (int) dst[0].length()));
    assertEquals(40, im.getWidth());
    // Green at (0, 0) and blue at (39, 29) show that neither the row order nor the band order was
    // swapped.
    assertEquals(0x00ff00, im.getRGB(0, 0) & 0xffffff);
    assertEquals(0x0000ff, im.getRGB(39, 29) & 0xffffff);
  }

  @Test
  public void propertiesFromBlobAndBfile() throws Exception
  {
    // Each one-element array receives one property; the same arrays are reused for the second call
    // and are overwritten.
    Integer[] h = { null }, w = { null };
    Long[] len = { null };
    String[] ff = { null }, cf = { null }, comp = { null }, mime = { null };
    assertEquals(0, PropsAdapter.getImageProperties(new BLOB(png), h, w, len, ff, cf, comp, mime));
    assertEquals(30, h[0].intValue());
    assertEquals(40, w[0].intValue());
    assertEquals(png.length, len[0].longValue());
    assertEquals("PNGF", ff[0]);
    // An 8-bit-per-band RGB PNG reports 24BITRGB content with DEFLATE compression; the length is
    // the byte count of the source.
    assertEquals("24BITRGB", cf[0]);
    assertEquals("DEFLATE", comp[0]);

    byte[] gif = convert(png, "fileFormat=GIFF");
    File f = File.createTempFile("src", ".gif");
    f.deleteOnExit();
    Files.write(f.toPath(), gif);
    assertEquals(0, PropsAdapter.getImageProperties(new BFILE(f.getPath()), h, w, len, ff, cf, comp, mime));
    assertEquals(40, w[0].intValue());
    assertEquals(gif.length, len[0].longValue());
    assertEquals("GIFF", ff[0]);
    // The GIF converted above is read through a BFILE, so the file route reports the same
    // properties as the BLOB route.
    assertEquals("GIFLZW", comp[0]);
  }

  @Test
  public void propertiesClient() throws Exception
  {
    ImgProps p = PropsCore.GetPropsClient(new BlobInputStream(new BLOB(png)));
    assertEquals(40, p.getWidth());
    assertEquals("PNGF", p.getFileFormat());
    // formatProps holds its values as strings, so the width is compared as "40".
    assertEquals("png", p.formatProps.getProperty("codec_name"));
    assertEquals("40", p.formatProps.getProperty("width"));
  }

  @Test
  public void sizeVerbs() throws Exception
  {
    // fixedScale ignores the aspect ratio: 40x30 becomes exactly 10x20.
    BufferedImage im = read(convert(png, "fixedScale=10 20"));
    assertEquals(10, im.getWidth());
    assertEquals(20, im.getHeight());
    // maxScale keeps the aspect ratio: min(20/40, 20/30) = 0.5 turns 40x30 into 20x15.
    im = read(convert(png, "maxScale=20 20"));
    assertEquals(20, im.getWidth());
    assertEquals(15, im.getHeight());
    // under half the source's size, reduced in steps of one half
    im = read(convert(encode(new BufferedImage(97, 53, BufferedImage.TYPE_INT_RGB), "png"),
                      "fixedScale=30 20"));
    assertEquals(30, im.getWidth());
    assertEquals(20, im.getHeight());
    // xScale changes the width alone: 40 becomes 80 and the height stays 30.
    im = read(convert(png, "xScale=2"));
    assertEquals(80, im.getWidth());
    assertEquals(30, im.getHeight());
  }

  @Test
  public void pageOfAMultiPageTiff() throws Exception
  {
    ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ImageOutputStream o = ImageIO.createImageOutputStream(out))
    {
      w.setOutput(o);
      // The written TIFF has two pages: the 40x30 RGB image, then a 7x5 gray image.
      w.prepareWriteSequence(null);
      w.writeToSequence(new IIOImage(read(png), null, null), null);
      w.writeToSequence(new IIOImage(new BufferedImage(7, 5, BufferedImage.TYPE_BYTE_GRAY), null, null), null);
      w.endWriteSequence();
    }
    // Without page the first page is converted; page=1 picks the 7x5 page, and page=2 is past the
    // end and gives error 703.
    assertEquals(40, read(convert(out.toByteArray(), "fileFormat=PNGF")).getWidth());
    assertEquals(7, read(convert(out.toByteArray(), "fileFormat=PNGF page=1")).getWidth());
    assertEquals(703, error(out.toByteArray(), "fileFormat=PNGF page=2"));
  }

  @Test
  public void cutRotateFlipMirror() throws Exception
  {
    // The cut starts at x=15, y=0 and is 10 wide and 5 high; its columns 4 and 5 are source
    // columns 19 and 20, on each side of the red/blue edge.
    BufferedImage im = read(convert(png, "cut=15 0 10 5"));
    assertEquals(10, im.getWidth());
    assertEquals(5, im.getHeight());
    assertEquals(0xff0000, im.getRGB(4, 2) & 0xffffff);
    assertEquals(0x0000ff, im.getRGB(5, 2) & 0xffffff);

    // A quarter turn swaps the sides, and green moves from (0, 0) to (29, 0), which is a clockwise
    // turn.
    im = read(convert(png, "rotate=90"));
    assertEquals(30, im.getWidth());
    assertEquals(40, im.getHeight());
    assertEquals(0x00ff00, im.getRGB(29, 0) & 0xffffff);

    // flip moves the marker to the bottom row, mirror to the right column.
    assertEquals(0x00ff00, read(convert(png, "flip")).getRGB(0, 29) & 0xffffff);
    assertEquals(0x00ff00, read(convert(png, "mirror")).getRGB(39, 0) & 0xffffff);
  }

  @Test
  public void contentAndCompression() throws Exception
  {
    assertEquals("8BITGRAY", props(convert(png, "contentFormat=8bitgray")).getContentFormat());
    assertEquals("MONOCHROME", props(convert(png, "contentFormat=monochrome")).getContentFormat());
    // WBMPCodec makes any image monochrome before writing, so converting to WBMP alone gives
    // MONOCHROME content.
    assertEquals("MONOCHROME", props(convert(png, "fileFormat=WBMP")).getContentFormat());
    assertEquals("MONOCHROME", props(convert(png, "fileFormat=TIFF contentFormat=monochrome")).getContentFormat());
    assertEquals("8BITLUTRGB", props(convert(png, "contentFormat=8bitlutrgb")).getContentFormat());

    ImgProps p = props(convert(png, "fileFormat=TIFF compressionFormat=PACKBITS"));
    assertEquals("TIFF", p.getFileFormat());
    assertEquals("PACKBITS", p.getCompressionFormat());
    assertEquals("LZW", props(convert(png, "fileFormat=TIFF compressionFormat=LZW")).getCompressionFormat());

    // the JPEG quality reaches the encoder
    byte[] low = convert(png, "fileFormat=JFIF compressionQuality=MAXCOMPRATIO");
    byte[] high = convert(png, "fileFormat=JFIF compressionQuality=MAXINTEGRITY");
    assertTrue(low.length < high.length);
  }

  @Test
  public void resolutionKeptInJfifDensity() throws Exception
  {
    // 3780 pixels per metre (96 dpi) become 37 pixels per centimetre
    ImageWriter w = ImageIO.getImageWritersByFormatName("png").next();
    BufferedImage im = read(png);
    IIOMetadata m = w.getDefaultImageMetadata(new ImageTypeSpecifier(im), null);
    IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
    IIOMetadataNode phys = new IIOMetadataNode("pHYs");
    phys.setAttribute("pixelsPerUnitXAxis", "3780");
    phys.setAttribute("pixelsPerUnitYAxis", "3780");
    phys.setAttribute("unitSpecifier", "meter");
    root.appendChild(phys);
    m.mergeTree("javax_imageio_png_1.0", root);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ImageOutputStream o = ImageIO.createImageOutputStream(out))
    {
      w.setOutput(o);
      w.write(new IIOImage(im, null, m));
    }
    ImageReader r = ImageIO.getImageReadersByFormatName("jpeg").next();
    r.setInput(ImageIO.createImageInputStream(
        new ByteArrayInputStream(convert(out.toByteArray(), "fileFormat=JFIF"))));
    Element jfif = (Element) ((Element) r.getImageMetadata(0)
        .getAsTree("javax_imageio_jpeg_image_1.0")).getElementsByTagName("app0JFIF").item(0);
    // JFIF unit 2 is dots per centimetre; 3780 / 100 = 37.8 is stored as 37, cut off and not
    // rounded.
    assertEquals("2", jfif.getAttribute("resUnits"));
    assertEquals("37", jfif.getAttribute("Xdensity"));
    // a resolution with no unit is kept in pixels per unit
    RenderedImage res = ImgUtils.setProperty(im, "x_pixels_per_unit", Float.valueOf(72F));
    CvtCommand tiff = new CvtCommand("fileFormat=TIFF", "png", "");
    tiff.encodeMetadata(res);
    assertEquals(1, ((TIFFEncodeParam) tiff.encParam).getResolutionUnit());
    CvtCommand jpeg = new CvtCommand("fileFormat=JFIF", "png", "");
    jpeg.encodeMetadata(res);
    assertEquals(0, ((JPEGEncodeParam) jpeg.encParam).getDensityUnit());
    assertEquals(72, ((JPEGEncodeParam) jpeg.encParam).getXDensity());
  }

  @Test
  public void quotedNumbersInTheSessionLocale() throws Exception
  {
    // GERMAN_GERMANY uses the comma as decimal mark, so the quoted "0,5" must parse as 0.5 and
    // give width 20; the property is cleared afterwards so other tests are not affected.
    System.setProperty("nls.lang", "GERMAN_GERMANY");
    try
    {
      assertEquals(20, read(convert(png, "scale=\"0,5\"")).getWidth());
    }
    finally
    {
      System.clearProperty("nls.lang");
    }
  }

  @Test
  public void errors() throws Exception
  {
    // An empty command gives 531, an unsupported verb 523, an empty source 701 and bytes of no
    // known format 705.
    assertEquals(531, error(png, ""));
    assertEquals(523, error(png, "fileFormat=PNGF sharpen=2"));
    assertEquals(701, error(new byte[0], "fileFormat=PNGF"));
    assertEquals(705, error("not an image at all".getBytes(), "fileFormat=PNGF"));
    // FlashPix (codec fpx, file format FPIX) is read but not written
    assertEquals("fpx", Codecs.fileFormatToCodecName(Codecs.codecNameToFileFormat("fpx")));
    assertEquals(580, error(png, "fileFormat=FPIX"));
  }

  @Test
  public void calsTargetRefusedByTheToolkit() throws Exception
  {
    byte[][] out = new byte[1][];
    String[] msg = { null };
    // CALS output ends with 714, and the message must name the package ORDImgExtCodec_Pkg.
    assertEquals(714, convert(png, "fileFormat=CALS", out, msg));
    assertTrue(msg[0], msg[0].contains("ORDImgExtCodec_Pkg"));
  }
}
