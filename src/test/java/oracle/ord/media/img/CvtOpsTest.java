/*
 * Runs each CvtOps operation on small images built here and checks exact sizes and sample values.
 * Where the result passes through interpolation or dithering, the expected values are worked out
 * in the comments. The operations that Operations.registerOps adds are called by name through
 * JAI.create, with the same helpers reading the results. px and argb read positions relative to
 * each image's own origin, so results that do not start at (0, 0) are compared the same way. The
 * operation registry is filled once, before all the tests run.
 */
package oracle.ord.media.img;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;

import oracle.ord.media.jai.io.BlobInputStream;
import oracle.sql.BLOB;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CvtOps operations through the JAI stand-in on small images made here,
 * checking the pixels; and the operations that Operations.registerOps adds.
 */
public class CvtOpsTest
{
  @BeforeClass
  public static void registerOps()
  {
    // Runs once before every test so that JAI.create finds the operations by name.
    Operations.registerOps(false);
  }

  /** A TYPE_3BYTE_BGR image whose pixel (x, y) is (10x, 10y, 7). */
  private static BufferedImage rgb(int w, int h)
  {
    // In a TYPE_3BYTE_BGR raster, band 0 is red, so getPixel returns (10x, 10y, 7); with sides up
    // to 26 the samples stay within 0..255.
    BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        im.getRaster().setPixel(x, y, new int[] {10 * x, 10 * y, 7});
    return im;
  }

  private static BufferedImage filled(int w, int h, int type, Color c)
  {
    BufferedImage im = new BufferedImage(w, h, type);
    Graphics2D g = im.createGraphics();
    g.setColor(c);
    g.fillRect(0, 0, w, h);
    g.dispose();
    return im;
  }

  private static int[] px(RenderedImage im, int x, int y)
  {
    Raster r = im.getData();
    // Adds minX and minY, so (0, 0) always means the image's first pixel; getData copies the whole
    // image on each call.
    return r.getPixel(im.getMinX() + x, im.getMinY() + y, (int[]) null);
  }

  /** The sRGB value of a pixel through the image's color model. */
  private static int argb(RenderedImage im, int x, int y)
  {
    Raster r = im.getData();
    Object o = r.getDataElements(im.getMinX() + x, im.getMinY() + y, null);
    // The pixel is passed in the raster's transfer type to the colour model, so palettes and
    // bit-packed pixels resolve to colours; the mask drops alpha.
    return im.getColorModel().getRGB(o) & 0xffffff;
  }

  @Test
  public void scalesUpAndDownInSteps()
  {
    BufferedImage blue = filled(16, 8, BufferedImage.TYPE_3BYTE_BGR, new Color(20, 40, 200));
    RenderedImage up = CvtOps.scaleXandY(blue, 2F, 1.5F);
    assertEquals(32, up.getWidth());
    assertEquals(12, up.getHeight());
    // A single flat colour stays exact through any interpolation, so only the sizes say what the
    // scale did: 16*2 = 32 and 8*1.5 = 12.
    assertArrayEquals(new int[] {20, 40, 200}, px(up, 31, 11));
    // a reduction by more than a half is made in steps of one half
    RenderedImage down = CvtOps.scaleXandY(blue, 0.2F, 0.25F);
    // 16*0.2 = 3.2 becomes 3 and 8*0.25 = 2; the result is moved back to origin 0.
    assertEquals(3, down.getWidth());
    assertEquals(2, down.getHeight());
    assertArrayEquals(new int[] {20, 40, 200}, px(down, 2, 1));
    assertEquals(0, down.getMinX());
    // bilinear, samples kept as they are: 16 bit gray, one pixel of 40000
    BufferedImage g16 = new BufferedImage(3, 3, BufferedImage.TYPE_USHORT_GRAY);
    g16.getRaster().setSample(1, 1, 0, 40000);
    RenderedImage g = CvtOps.scaleXandY(g16, 2F, 2F);
    assertEquals(22500, px(g, 3, 3)[0]); // centre at (1.25, 1.25): 0.75 * 0.75 of it
    // Output (5, 5) centres at source (2.25, 2.25), whose neighbours are all 0, so no weight
    // reaches the 40000 pixel.
    assertEquals(0, px(g, 5, 5)[0]);
  }

  @Test
  public void scalesToFixedAndMaximumSize()
  {
    BufferedImage im = rgb(8, 4);
    RenderedImage fixed = CvtOps.scaleFixed(im, 6, 3);
    assertEquals(6, fixed.getWidth());
    assertEquals(3, fixed.getHeight());
    // The scale is min(4/8, 4/4) = 0.5, so 8x4 becomes 4x2, keeping the aspect ratio.
    RenderedImage max = CvtOps.scaleMax(im, 4, 4);
    assertEquals(4, max.getWidth());
    assertEquals(2, max.getHeight());
  }

  @Test
  public void cropsAndMovesHome()
  {
    // The arguments are x=1, y=2, width 2, height 2; output (0, 0) is source (1, 2) = (10, 20, 7),
    // moved to origin 0.
    RenderedImage c = CvtOps.crop(rgb(4, 4), 1, 2, 2, 2);
    assertEquals(0, c.getMinX());
    assertEquals(0, c.getMinY());
    assertEquals(2, c.getWidth());
    assertArrayEquals(new int[] {10, 20, 7}, px(c, 0, 0));
    assertArrayEquals(new int[] {20, 30, 7}, px(c, 1, 1));
  }

  @Test
  public void rotatesByQuartersAndByAnyAngle()
  {
    // 90 degrees clockwise: source (x, y) lands at (h-1-y, x)
    RenderedImage r = CvtOps.rotate(rgb(3, 2), 90F);
    assertEquals(2, r.getWidth());
    assertEquals(3, r.getHeight());
    // Source (0, 0) lands at (1, 0) and source (2, 1) at (0, 2).
    assertArrayEquals(new int[] {0, 0, 7}, px(r, 1, 0));
    assertArrayEquals(new int[] {20, 10, 7}, px(r, 0, 2));
    // A minus quarter turn is counter-clockwise: output (0, 0) holds source (2, 0) = (20, 0, 7).
    assertArrayEquals(new int[] {20, 0, 7}, px(CvtOps.rotate(rgb(3, 2), -90F), 0, 0));
    // 45 degrees about the origin: the 20x20 square spans x -14.1..14.1, y 0..28.3
    RenderedImage d = CvtOps.rotate(filled(20, 20, BufferedImage.TYPE_3BYTE_BGR, Color.WHITE), 45F);
    assertEquals(0, d.getMinX());
    // The span -14.1..14.1 covers pixel columns -15 to 14, 30 in all, and 0..28.3 covers 29 rows.
    assertEquals(30, d.getWidth());
    assertEquals(29, d.getHeight());
    // Output (15, 14) sits at x=0, y=14 in rotated coordinates, inside the square; (1, 1) lies
    // outside the corner and is filled with black.
    assertArrayEquals(new int[] {255, 255, 255}, px(d, 15, 14));
    assertArrayEquals(new int[] {0, 0, 0}, px(d, 1, 1));
  }

  @Test
  public void flipsAndMirrors()
  {
    BufferedImage im = rgb(3, 2);
    // The first flag reverses rows (output (0, 0) is source (0, 1)), the second reverses columns
    // (source (2, 0)), and both together give source (2, 1).
    assertArrayEquals(new int[] {0, 10, 7}, px(CvtOps.flipAndMirror(im, true, false), 0, 0));
    assertArrayEquals(new int[] {20, 0, 7}, px(CvtOps.flipAndMirror(im, false, true), 0, 0));
    assertArrayEquals(new int[] {20, 10, 7}, px(CvtOps.flipAndMirror(im, true, true), 0, 0));
    // With neither flag set the same object is returned, not a copy.
    assertSame(im, CvtOps.flipAndMirror(im, false, false));
  }

  @Test
  public void gammaCorrectsSamplesAndPalettes()
  {
    BufferedImage im = filled(2, 2, BufferedImage.TYPE_3BYTE_BGR, new Color(64, 0, 255));
    // (64/255)^(1/2) * 255 = 127.7
    assertArrayEquals(new int[] {128, 0, 255}, px(CvtOps.gammaCorrect(im, new float[] {2F}), 1, 1));
    byte[] pal = {0, 64, (byte) 255};
    BufferedImage lut = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_INDEXED,
                                          new IndexColorModel(2, 3, pal, pal, pal));
    lut.getRaster().setSample(1, 1, 0, 1);
    // With a palette, gamma changes the entries: entry 1 goes from 64 to 128 (0x80), while the
    // pixel still holds index 1.
    RenderedImage g = CvtOps.gammaCorrect(lut, new float[] {2F});
    assertEquals(0x808080, argb(g, 1, 1));
    assertEquals(1, px(g, 1, 1)[0]);
  }

  @Test
  public void enhancesContrast()
  {
    BufferedImage im = filled(2, 2, BufferedImage.TYPE_3BYTE_BGR, new Color(100, 10, 250));
    // 10%: samples up to 12 become 0, from 243 on 255, between stretched
    int[] p = px(CvtOps.contrastEnhance(im, new float[] {10F}), 0, 0);
    // Stretching 12..243 onto 0..255 maps 100 to (100 - 12) * 255 / 231 = 97.1, so 97; 10 falls to
    // 0 and 250 rises to 255.
    assertArrayEquals(new int[] {97, 0, 255}, p);
  }

  @Test
  public void enforcesMonochromeByDitherAndThreshold()
  {
    BufferedImage gray = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
    for (int x = 0; x < 8; x++)
      for (int y = 0; y < 8; y++)
        gray.getRaster().setSample(x, y, 0, x < 4 ? 20 : 230);
    RenderedImage m = CvtOps.enforceMonochrome(gray);
    assertTrue(ImgUtils.colorModelIsMonochrome(m.getColorModel()));
    // Pixel value 1 is white: the 20 side becomes black and the 230 side white.
    assertEquals(0, argb(m, 0, 0));
    assertEquals(0xffffff, argb(m, 7, 7));
    // half gray dithers to half white
    BufferedImage mid = filled(8, 8, BufferedImage.TYPE_BYTE_GRAY, new Color(128, 128, 128));
    int white = 0;
    RenderedImage d = CvtOps.enforceMonochrome(mid);
    for (int x = 0; x < 8; x++)
      for (int y = 0; y < 8; y++)
        white += px(d, x, y)[0];
    // The 64 pixels hold 0 or 1, so the sum counts white pixels; about 32 of them, give or take 2,
    // is half.
    assertEquals(32, white, 2);
    // threshold at 128 from RGB
    RenderedImage t = ImgUtils.setProperty(rgb(8, 2), "im_quantize_method", "threshold");
    t = ImgUtils.setProperty(t, "im_quantize_argument", Integer.valueOf(26));
    RenderedImage b = CvtOps.enforceMonochrome(t);
    // gray of (10x, 10y, 7) in row 1: 2.99x + 6.67, at least 26 from x = 7
    assertEquals(0, px(b, 6, 1)[0]);
    assertEquals(1, px(b, 7, 1)[0]);
  }

  @Test
  public void enforcesGray()
  {
    BufferedImage im = filled(2, 2, BufferedImage.TYPE_INT_RGB, new Color(200, 100, 50));
    RenderedImage g = CvtOps.enforceGray(im, 8, CvtOps.INTERP_DIRECT, CvtOps.ALPHA_NONE);
    assertEquals(1, g.getSampleModel().getNumBands());
    assertTrue(ImgUtils.colorModelIsGray(g.getColorModel()));
    // 0.299*200 + 0.587*100 + 0.114*50 = 124.2, so the gray sample is 124.
    assertEquals(124, px(g, 1, 1)[0]);
    // 4 bits: 16 gray levels in a palette
    RenderedImage g4 = CvtOps.enforceGray(im, 4, CvtOps.INTERP_LUT, CvtOps.ALPHA_NONE);
    assertTrue(g4.getColorModel() instanceof IndexColorModel);
    // 124 in 16 levels is 124 * 15 / 255 = 7.3, so index 7, whose palette entry is 7 * 17 = 119 =
    // 0x77.
    assertEquals(7, px(g4, 0, 0)[0]);
    assertEquals(0x777777, argb(g4, 0, 0));
    // 4 bit direct gray widened to 8 bits
    ColorModel cm4 = new java.awt.image.ComponentColorModel(
      java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_GRAY), new int[] {4},
      false, false, java.awt.Transparency.OPAQUE, java.awt.image.DataBuffer.TYPE_BYTE);
    BufferedImage im4 = new BufferedImage(cm4, cm4.createCompatibleWritableRaster(2, 1), false, null);
    im4.getRaster().setSample(1, 0, 0, 5);
    RenderedImage g8 = CvtOps.enforceGray(im4, 8, CvtOps.INTERP_DIRECT, CvtOps.ALPHA_NONE);
    assertEquals(8, ImgUtils.imBitDepth(g8));
    // Widening 4 bits to 8 multiplies by 255 / 15 = 17, so 5 becomes 85.
    assertEquals(85, px(g8, 1, 0)[0]);
    // 16 bit RGBA to an 8 bit gray palette with alpha
    ColorModel cm64 = new java.awt.image.ComponentColorModel(
      java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_sRGB), new int[] {16, 16, 16, 16},
      true, false, java.awt.Transparency.TRANSLUCENT, java.awt.image.DataBuffer.TYPE_USHORT);
    BufferedImage im64 = new BufferedImage(cm64, cm64.createCompatibleWritableRaster(2, 1), false, null);
    im64.getRaster().setPixel(0, 0, new int[] {0, 0, 0, 65535});
    im64.getRaster().setPixel(1, 0, new int[] {65535, 65535, 65535, 32768});
    RenderedImage ga = CvtOps.enforceGray(im64, 8, CvtOps.INTERP_LUT, CvtOps.ALPHA_ALL);
    assertTrue(ga.getColorModel() instanceof IndexColorModel);
    // getRGB on the index keeps alpha: 32768 of 65535 scales to 128 = 0x80 over white.
    assertEquals(0x80ffffff, ga.getColorModel().getRGB(px(ga, 1, 0)[0]));
  }

  @Test
  public void enforcesRGBWithQuantizationToPalette()
  {
    BufferedImage im = new BufferedImage(4, 1, BufferedImage.TYPE_INT_RGB);
    int[] colors = {0xff0000, 0x00ff00, 0x0000ff, 0xffffff};
    for (int x = 0; x < 4; x++)
      im.setRGB(x, 0, colors[x]);
    RenderedImage q = CvtOps.enforceRGB(im, 8, CvtOps.INTERP_LUT, CvtOps.ALPHA_NONE);
    assertTrue(q.getColorModel() instanceof IndexColorModel);
    // Four colours fit in a palette, so quantizing keeps each one exactly.
    for (int x = 0; x < 4; x++)
      assertEquals(colors[x], argb(q, x, 0));
    RenderedImage o = CvtOps.enforceRGB(ImgUtils.setProperty(im, "im_quantize_method", "ordered_dither"),
                                        8, CvtOps.INTERP_LUT, CvtOps.ALPHA_NONE);
    // Even with ordered dither, a pure primary comes out unchanged.
    assertEquals(0x00ff00, argb(o, 1, 0));
    // gray to 24 bit RGB copies the gray band
    BufferedImage gray = filled(2, 2, BufferedImage.TYPE_BYTE_GRAY, new Color(90, 90, 90));
    RenderedImage c = CvtOps.enforceRGB(gray, 24, CvtOps.INTERP_DIRECT, CvtOps.ALPHA_NONE);
    assertArrayEquals(new int[] {90, 90, 90}, px(c, 1, 1));
  }

  @Test
  public void lutGrayToDirectGivesEightBitGray()
  {
    byte[] pal = {0, 50, 100, (byte) 200};
    BufferedImage lut = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_INDEXED,
                                          new IndexColorModel(8, 4, pal, pal, pal));
    lut.getRaster().setSample(1, 0, 0, 3);
    RenderedImage d = CvtOps.lutGrayToDirect(lut);
    assertEquals(8, d.getColorModel().getPixelSize());
    assertEquals(200, px(d, 1, 0)[0]);
  }

  @Test
  public void registeredOperationsRunThroughCreate()
  {
    BufferedImage im = rgb(3, 2);
    ParameterBlock pb = new ParameterBlock().addSource(im).add(new int[] {2, 1, 0});
    // Band order {2, 1, 0} reverses the bands: (20, 10, 7) becomes (7, 10, 20).
    assertArrayEquals(new int[] {7, 10, 20}, px(JAI.create("copyband", pb), 2, 1));

    // forcecomponent: a one-bit image into byte samples
    BufferedImage bits = new BufferedImage(9, 1, BufferedImage.TYPE_BYTE_BINARY);
    // Nine one-bit pixels span two bytes; pixel 8 is the first bit of the second byte, and it must
    // still read 1 once widened to byte samples.
    bits.getRaster().setSample(8, 0, 0, 1);
    RenderedImage f = JAI.create("forceComponent", bits);
    assertEquals(8, f.getSampleModel().getSampleSize(0));
    assertEquals(1, px(f, 8, 0)[0]);

    // setlayout: same samples under another color model
    byte[] red = {0, (byte) 255};
    byte[] zero = {0, 0};
    IndexColorModel icm = new IndexColorModel(1, 2, red, zero, zero);
    RenderedImage s = JAI.create("setlayout", bits, icm);
    assertSame(icm, s.getColorModel());
    // The same sample 1 now resolves through the new two-entry palette to red.
    assertEquals(0xff0000, argb(s, 8, 0));

    // wrapnull: the same pixels and properties
    RenderedImage w = JAI.create("wrapnull", ImgUtils.setProperty(im, "p", "v"));
    assertArrayEquals(px(im, 2, 1), px(w, 2, 1));
    assertEquals("v", w.getProperty("p"));
  }

  @Test
  public void processChainEndsAtALoad() throws Exception
  {
    // The stream operation needs the codecs to decode the PNG held in the BLOB.
    Codecs.registerCodecs(false);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(rgb(3, 2), "png", png);
    RenderedImage load = JAI.create("stream", new BlobInputStream(new BLOB(png.toByteArray())));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DebugPrinter.SetLevel(3);
    try
    {
      // The debug level is raised only while the chain is written and set back to 0 in finally;
      // the output must reach the stream load that lies under the rotate.
      ImgUtils.writeProcessChain(CvtOps.rotate(load, 90F), "chain", new PrintStream(out, true));
    }
    finally
    {
      DebugPrinter.SetLevel(0);
    }
    assertTrue(out.toString(), out.toString().contains("Operation: stream"));
  }
}
