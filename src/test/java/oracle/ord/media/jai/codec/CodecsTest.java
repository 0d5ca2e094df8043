/*
 * Round-trips small images through the codecs that Codecs registers, all in memory. image builds a
 * test picture and encode writes it with ImageCodec into a byte array. stream wraps bytes in a
 * BlobInputStream over a BLOB, and ImgUtils.getDecoderNames names the format from those bytes.
 * decode reads the bytes back, and pixels turns both images into int arrays that can be compared.
 * roundTrip chains these steps, and register runs before any test looks a codec up by name.
 */
package oracle.ord.media.jai.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import oracle.ord.media.img.Codecs;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.sql.BLOB;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The codecs that Codecs registers: each encodable format round-trips an
 * image to the same pixels with the properties its params ask for, the
 * decoder is found from the header bytes, and RPIX raw data is read in
 * each layout and with CCITT compression.
 */
public class CodecsTest
{
  /**
   * Runs once for the class, so the formats looked up by name below, such as rpix and tga, are
   * registered before the first test.
   */
  @BeforeClass
  public static void register()
  {
    Codecs.registerCodecs(false);
  }

  /** A 5x3 image of the given type with a different value in each pixel. */
  static BufferedImage image(int type)
  {
    BufferedImage im = new BufferedImage(5, 3, type);
    for (int y = 0; y < 3; y++)
      for (int x = 0; x < 5; x++)
        im.setRGB(x, y, (x * 60) << 16 | (y * 120) << 8 | (x + y) * 30);
    if (type == BufferedImage.TYPE_BYTE_GRAY)
      for (int x = 0; x < 5; x++)
        im.getRaster().setSample(x, 1, 0, x * 50 + 3);
    return im;
  }

  /** The pixels: colours for an indexed image, else the samples. */
  static int[] pixels(RenderedImage im)
  {
    Raster r = im.getData();
    int w = im.getWidth(), h = im.getHeight();
    // Direct colour images compare as raw samples, interleaved band by band for each pixel.
    if (!(im.getColorModel() instanceof IndexColorModel))
      return r.getPixels(im.getMinX(), im.getMinY(), w, h, (int[]) null);
    int[] rgb = new int[w * h];
    // Indexed images compare by looked-up ARGB colour, so a decoder that rebuilds the palette in
    // another order still matches. Index i maps to column i % w and row i / w, so i = 7 with w = 5
    // is (2, 1), shifted by the image origin.
    for (int i = 0; i < rgb.length; i++)
      rgb[i] = im.getColorModel().getRGB(r.getSample(im.getMinX() + i % w, im.getMinY() + i / w, 0));
    return rgb;
  }

  static byte[] encode(String format, RenderedImage im, ImageEncodeParam param) throws Exception
  {
    // Fails with the format name as its message if the codec declines this image with these
    // params.
    assertTrue(format, ImageCodec.getCodec(format).canEncodeImage(im, param));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageCodec.createImageEncoder(format, out, param).encode(im);
    return out.toByteArray();
  }

  static RenderedImage decode(String format, byte[] data, RPIXDecodeParam param) throws Exception
  {
    return ImageCodec.createImageDecoder(format, stream(data), param).decodeAsRenderedImage();
  }

  static BlobInputStream stream(byte[] data) throws Exception
  {
    return new BlobInputStream(new BLOB(data));
  }

  /** Encodes, finds the decoder by the header, decodes; checks the pixels and a property. */
  static RenderedImage roundTrip(String format, String detected, BufferedImage im, ImageEncodeParam param,
                                 String property, Object value) throws Exception
  {
    byte[] data = encode(format, im, param);
    // Detection must return exactly one name, the expected one; for the pnm encoder that is ppm or
    // pbm, never pnm.
    assertEquals(format, Arrays.asList(detected), Arrays.asList(ImgUtils.getDecoderNames(stream(data))));
    // Decodes under the detected name with no decode params, so the decoder that detection picked
    // is the one tested.
    RenderedImage out = decode(detected, data, null);
    assertArrayEquals(format, pixels(im), pixels(out));
    // A null property name skips this check, as for wbmp and the 4-bit PNG.
    if (property != null)
      assertEquals(format, value, out.getProperty(property));
    return out;
  }

  @Test
  public void formatsRoundTripWithTheirParams() throws Exception
  {
    BufferedImage rgb = image(BufferedImage.TYPE_3BYTE_BGR);
    BufferedImage gray = image(BufferedImage.TYPE_BYTE_GRAY);
    BufferedImage mono = image(BufferedImage.TYPE_BYTE_BINARY);
    BufferedImage lut = image(BufferedImage.TYPE_BYTE_INDEXED);

    BMPEncodeParam bmp = new BMPEncodeParam();
    bmp.setTopDown(true);
    bmp.setResolution(3780, 3780);
    // The resolution set in the params must come back as a float property.
    roundTrip("bmp", "bmp", rgb, bmp, "x_pixels_per_unit", 3780f);
    bmp = new BMPEncodeParam();
    bmp.setCompressed(true);
    roundTrip("bmp", "bmp", lut, bmp, "compression", "BI_RLE8");

    GIFEncodeParam gif = new GIFEncodeParam();
    gif.setInterlaced(true);
    roundTrip("gif", "gif", lut, gif, "interlace_method", "Interlaced");

    PNGEncodeParam png = PNGEncodeParam.getDefaultEncodeParam(rgb);
    // Unit 1 given to setPhysicalDimension is reported back as meter.
    png.setPhysicalDimension(2000, 2000, 1);
    roundTrip("png", "png", rgb, png, "pixel_units", "meter");
    png = PNGEncodeParam.getDefaultEncodeParam(lut);
    png.setBitDepth(4);
    // A 16-entry gray ramp of i*17, running from 0 to 255, gives a palette that fits in 4 bits.
    byte[] ramp = new byte[16];
    for (int i = 0; i < 16; i++)
      ramp[i] = (byte) (i * 17);
    BufferedImage lut4 = new BufferedImage(5, 3, BufferedImage.TYPE_BYTE_INDEXED,
                                           new IndexColorModel(8, 16, ramp, ramp, ramp));
    // Indices 0 to 13 and 15 fill the 15 pixels, and the decoded colour model must keep the 4-bit
    // depth asked for.
    lut4.getRaster().setPixels(0, 0, 5, 3, new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15 });
    assertEquals(4, roundTrip("png", "png", lut4, png, null, null).getColorModel().getPixelSize());

    PNMEncodeParam ascii = new PNMEncodeParam();
    // With raw turned off the PNM encoders write ASCII; null params keep the default, which
    // decodes as RAW.
    ascii.setRaw(false);
    roundTrip("pbm", "pbm", mono, null, "compression", "RAW");
    roundTrip("pgm", "pgm", gray, ascii, "compression", "ASCII");
    roundTrip("ppm", "ppm", rgb, null, "compression", "RAW");
    // The generic pnm encoder picks ppm for the RGB image and pbm for the one-bit image, as the
    // detected names show.
    roundTrip("pnm", "ppm", rgb, ascii, "compression", "ASCII");
    roundTrip("pnm", "pbm", mono, ascii, "compression", "ASCII");

    TGAFEncodeParam tga = new TGAFEncodeParam();
    tga.setCompressed(true);
    roundTrip("tga", "tga", rgb, tga, "compression", "TARGARLE");
    roundTrip("tga", "tga", rgb, null, "compression", "NONE");

    roundTrip("tiff", "tiff", rgb, null, "compression", "NONE");
    roundTrip("wbmp", "wbmp", mono, null, null, null);
    roundTrip("rpix", "rpix", rgb, null, "compression", "NONE");

    // JPEG is lossy: close pixels, the quality and the density as asked
    JPEGEncodeParam jpeg = new JPEGEncodeParam();
    jpeg.setQuality(0.95f);
    jpeg.setDensity(72, 72);
    jpeg.setDensityUnit(1);
    BufferedImage flat = new BufferedImage(16, 16, BufferedImage.TYPE_3BYTE_BGR);
    // A single-colour fill lets the lossy round trip be held to a difference of at most 4 per
    // sample.
    flat.getGraphics().setColor(new java.awt.Color(200, 100, 50));
    flat.getGraphics().fillRect(0, 0, 16, 16);
    byte[] data = encode("jpeg", flat, jpeg);
    assertEquals(Arrays.asList("jpeg"), Arrays.asList(ImgUtils.getDecoderNames(stream(data))));
    RenderedImage out = decode("jpeg", data, null);
    int[] want = pixels(flat), got = pixels(out);
    for (int i = 0; i < want.length; i++)
      assertTrue("jpeg", Math.abs(want[i] - got[i]) <= 4);
    // Density 72 with unit 1 comes back as 72 pixels per unit and the unit name inch.
    assertEquals(72f, out.getProperty("x_pixels_per_unit"));
    assertEquals("inch", out.getProperty("pixel_units"));
    // Reusing the params at quality 0.1 must give fewer bytes than the default encoding of the
    // same image.
    jpeg.setQuality(0.1f);
    assertTrue(encode("jpeg", image(BufferedImage.TYPE_3BYTE_BGR), jpeg).length <
               encode("jpeg", image(BufferedImage.TYPE_3BYTE_BGR), null).length);

    // bands of different sizes (5, 6, 5 bits) under one maximum
    BufferedImage rgb565 = new BufferedImage(4, 1, BufferedImage.TYPE_USHORT_565_RGB);
    // Only pure primaries and white are used, because their 5- and 6-bit maxima scale back to
    // exactly 255 and the decoded colour then equals the original with full alpha.
    int[] colours = { 0xff0000, 0x00ff00, 0x0000ff, 0xffffff };
    for (int x = 0; x < 4; x++)
      rgb565.setRGB(x, 0, colours[x]);
    out = decode("ppm", encode("ppm", rgb565, null), null);
    for (int x = 0; x < 4; x++)
      assertEquals("ppm 565", 0xff000000 | colours[x],
                   out.getColorModel().getRGB(out.getData().getDataElements(x, 0, null)));

    // PCX is read only
    assertTrue(!ImageCodec.getCodec("pcx").canEncodeImage(rgb, null));
  }

  @Test
  public void gifWhoseDictionaryFillsWithoutClearCode() throws Exception
  {
    // 64x64 pixels of 2 bits, each sent as its own code after one clear
    // code: the 4096-entry dictionary fills and codes go on (deferred clear)
    ByteArrayOutputStream lzw = new ByteArrayOutputStream();
    // The bit buffer starts holding code 4, the clear code for 2-bit pixels, in its first 3 bits.
    // Codes 0 to 5 are the four colours, clear and end, so the first free dictionary entry is 6.
    long bits = 4;
    int nbits = 3, width = 3, next = 6;
    for (int i = 0; i <= 4096; i++)
    {
      // Sends 0, 1, 2 over and over for 4096 pixels, then the end code 5.
      int code = i == 4096 ? 5 : i % 3;
      // Codes are packed from the low bit upwards, each at the width in force when it is sent.
      bits |= (long) code << nbits;
      nbits += width;
      // Every code after the first adds a dictionary entry. When that entry is the last the width
      // can name, the next code is a bit wider: after the third code, entry 7 fills 3 bits and the
      // width becomes 4. Entries stop at 4096 and the width stays at 12.
      if (i > 0 && next < 4096 && next++ == (1 << width) - 1 && width < 12)
        width++;
      // Emits each full byte, and after the end code also the last partial byte.
      for (; nbits >= 8 || (i == 4096 && nbits > 0); nbits -= 8, bits >>>= 8)
        lzw.write((int) bits);
    }
    ByteArrayOutputStream gif = new ByteArrayOutputStream();
    gif.write("GIF89a".getBytes("US-ASCII"));
    gif.write(new byte[] { 64, 0, 64, 0, (byte) 0x81, 0, 0, 0, 0, 0, 9, 9, 9, 0, 0, 100,
                           50, 50, 50, 0x2c, 0, 0, 0, 0, 64, 0, 64, 0, 0, 2 });
    byte[] codes = lzw.toByteArray();
    // Splits the LZW data into sub-blocks of at most 255 bytes, each preceded by its length.
    for (int off = 0; off < codes.length; off += 255)
    {
      gif.write(Math.min(255, codes.length - off));
      gif.write(codes, off, Math.min(255, codes.length - off));
    }
    gif.write(new byte[] { 0, 0x3b });
    Raster r = decode("gif", gif.toByteArray(), null).getData();
    // Pixel i is at column i % 64 and row i / 64, so pixel 64, the first of row 1, must be 1.
    for (int i = 0; i < 4096; i++)
      assertEquals(i % 3, r.getSample(i % 64, i / 64, 0));
  }

  @Test
  public void decoderFoundFromHeaderOnlyForKnownFormats() throws Exception
  {
    // Each buffer holds signature bytes for one format padded with zeros, and each must be named
    // by exactly that one decoder.
    byte[] cals = Arrays.copyOf("srcdocid: NONE\nrtype: 1\n".getBytes("US-ASCII"), 256);
    byte[] pict = new byte[600];
    pict[523] = 0x11;
    pict[524] = 0x02;
    pict[525] = (byte) 0xff;
    byte[] ras = Arrays.copyOf(new byte[] { 0x59, (byte) 0xa6, 0x6a, (byte) 0x95 }, 40);
    byte[] pcx = Arrays.copyOf(new byte[] { 10, 5, 1, 8 }, 200);
    String[][] cases = { { "cals" }, { "pict" }, { "ras" }, { "pcx" } };
    byte[][] headers = { cals, pict, ras, pcx };
    for (int i = 0; i < headers.length; i++)
      assertEquals(Arrays.asList(cases[i]), Arrays.asList(ImgUtils.getDecoderNames(stream(headers[i]))));
    // Text that matches no format yields an empty array, not null.
    assertEquals(0, ImgUtils.getDecoderNames(stream("Not an image of any kind at all".getBytes("US-ASCII"))).length);
  }

  @Test
  public void rpixLayoutsAndRawData() throws Exception
  {
    BufferedImage rgb = image(BufferedImage.TYPE_3BYTE_BGR);
    String[] layouts = { "BIP", "BIL", "BSQ" };
    // Interleave 1 to 3 gives the BIP, BIL and BSQ layouts, each checked in the decoded
    // sample_layout property. BIL alone uses pixel order 2 and BSQ alone scanline order 2.
    for (int interleave = 1; interleave <= 3; interleave++)
    {
      RPIXEncodeParam p = new RPIXEncodeParam();
      p.setInterleave(interleave);
      p.setChannels(3, 1, 2);
      p.setPixelOrder(interleave == 2 ? 2 : 1);
      p.setScanlineOrder(interleave == 3 ? 2 : 1);
      byte[] data = encode("rpix", rgb, p);
      RenderedImage out = decode("rpix", data, null);
      assertArrayEquals(layouts[interleave - 1], pixels(rgb), pixels(out));
      assertEquals(layouts[interleave - 1], out.getProperty("sample_layout"));

      // the same data without its header, described by a RAWDecodeParam
      RAWDecodeParam raw = new RAWDecodeParam(3, 5);
      // Skips the 34 header bytes the encoder wrote, then sets layout, channel mapping and orders
      // by hand, so the result must match the decode that reads the header.
      raw.setRawDataOffset(34);
      raw.setRawInterleave(interleave);
      raw.setRawRGB(3, 1, 2);
      raw.setRawPixelOrder(p.getPixelOrder());
      raw.setRawScanlineOrder(p.getScanlineOrder());
      assertArrayEquals(layouts[interleave - 1], pixels(rgb), pixels(decode("rpix", data, raw)));

      // every band kept: the channels still pick the colours
      RPIXDecodeParam all = new RPIXDecodeParam();
      all.setTruncateBands(false);
      assertArrayEquals(layouts[interleave - 1], pixels(rgb), pixels(decode("rpix", data, all)));
    }

    RPIXEncodeParam p = new RPIXEncodeParam();
    p.setInterleave(3);
    BufferedImage gray = image(BufferedImage.TYPE_BYTE_GRAY);
    // A one-band image stored band-sequential must round-trip its exact gray samples.
    assertArrayEquals(pixels(gray), pixels(decode("rpix", encode("rpix", gray, p), null)));

    // one band in reverse pixel order, an even width
    BufferedImage gray4 = new BufferedImage(4, 1, BufferedImage.TYPE_BYTE_GRAY);
    gray4.getRaster().setPixels(0, 0, 4, 1, new int[] { 10, 20, 30, 40 });
    p = new RPIXEncodeParam();
    p.setPixelOrder(2);
    assertArrayEquals(pixels(gray4), pixels(decode("rpix", encode("rpix", gray4, p), null)));
  }

  @Test
  public void rpixCcittCompression() throws Exception
  {
    // A width of 21, not a multiple of 8, makes each row end part-way through a byte.
    BufferedImage mono = new BufferedImage(21, 9, BufferedImage.TYPE_BYTE_BINARY);
    for (int y = 0; y < 9; y++)
      for (int x = 0; x < 21; x++)
        mono.getRaster().setSample(x, y, 0, (x * y + x / 3) % 3 == 0 ? 1 : 0);
    String[] names = { "CCITT_G3_2D", "CCITT_G4_2D" };
    // Compression 2 and 3 must report CCITT_G3_2D and CCITT_G4_2D as the decoded compression
    // property.
    for (int c = 2; c <= 3; c++)
    {
      RPIXEncodeParam p = new RPIXEncodeParam();
      p.setCompression(c);
      RenderedImage out = decode("rpix", encode("rpix", mono, p), null);
      assertArrayEquals(names[c - 2], pixels(mono), pixels(out));
      assertEquals(names[c - 2], out.getProperty("compression"));
    }
  }
}
