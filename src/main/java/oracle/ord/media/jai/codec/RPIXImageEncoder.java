package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.ord.media.codec.ccitt.Fax3Encoder;
import oracle.ord.media.codec.ccitt.Fax4Encoder;

/**
 * The RPIX encoder: writes the 34-byte RPIX header and the raster data in
 * the layout that RPIXImage reads, from the RPIXEncodeParam (defaults if
 * none): gray images as one band, others as three bands placed by the
 * channel numbers, with the interleave, pixel order and scanline order
 * asked; CCITT G3 or G4 compression (one bit per pixel, 1 is black)
 * through Fax3Encoder or Fax4Encoder.
 */
public class RPIXImageEncoder extends ImageEncoderImpl
{
  public RPIXImageEncoder(OutputStream output, ImageEncodeParam param)
  {
    super(output, param);
  }

  public void encode(RenderedImage im) throws IOException
  {
    RPIXEncodeParam p = param == null ? new RPIXEncodeParam() : (RPIXEncodeParam) param;
    int width = im.getWidth(), height = im.getHeight();
    int compression = p.getCompression();
    boolean fax = compression == RPIXEncodeParam.COMPRESSION_FAX3 ||
                  compression == RPIXEncodeParam.COMPRESSION_FAX4;

    // the samples in file band order: gray in band 0, or red, green and
    // blue in the bands that their channel numbers give
    ColorModel cm = im.getColorModel();
    boolean gray = fax || isGray(cm);
    int numBands = gray ? 1 : 3;
    int[] channel = gray ? new int[] { 1, 0, 0 } :
      new int[] { p.getRedChannel(), p.getGreenChannel(), p.getBlueChannel() };
    byte[][] planes = new byte[numBands][width * height];
    Raster data = im.getData();
    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++)
      {
        int px = im.getMinX() + x, py = im.getMinY() + y;
        for (int c = 0; c < numBands; c++)
        {
          int v;
          if (cm instanceof IndexColorModel)
            v = cm.getRGB(data.getSample(px, py, 0)) >> (16 - 8 * c);
          else if (cm.getPixelSize() == 1)
            v = data.getSample(px, py, 0) * 255;
          else
            v = data.getSample(px, py, gray ? 0 : c);
          planes[channel[c] - 1][y * width + x] = (byte) v;
        }
      }

    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(output));
    out.writeBytes("RPIX");
    out.writeInt(30);               // header length less the magic number
    out.writeByte(1);               // version 1.0
    out.writeByte(0);
    out.writeInt(width);
    out.writeInt(height);
    out.writeByte(compression);
    out.writeByte(p.getPixelOrder());
    out.writeByte(p.getScanlineOrder());
    out.writeByte(p.getInterleave());
    out.writeByte(numBands);
    out.writeByte(channel[0]);
    out.writeByte(channel[1]);
    out.writeByte(channel[2]);
    out.writeLong(0);               // reserved

    if (fax)
    {
      // one bit per pixel, rows padded to bytes, 1 for dark pixels
      int stride = (width + 7) / 8;
      byte[] bits = new byte[stride * height];
      for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
          if ((planes[0][y * width + x] & 0xff) < 128)
            bits[y * stride + x / 8] |= (byte) (0x80 >> (x % 8));
      if (compression == RPIXEncodeParam.COMPRESSION_FAX3)
        new Fax3Encoder(out, width).compress(bits);
      else
        new Fax4Encoder(out, width).compress(bits);
      out.flush();
      return;
    }

    boolean bsq = p.getInterleave() == RPIXEncodeParam.INTERLEAVE_BSQ;
    boolean bil = p.getInterleave() == RPIXEncodeParam.INTERLEAVE_BIL;
    for (int plane = 0; plane < (bsq ? numBands : 1); plane++)
      for (int row = 0; row < height; row++)
      {
        int y = p.getScanlineOrder() == RPIXEncodeParam.SCANLINE_ORDER_INVERSE ? height - 1 - row : row;
        for (int line = 0; line < (bil ? numBands : 1); line++)
          for (int col = 0; col < width; col++)
          {
            int x = p.getPixelOrder() == RPIXEncodeParam.PIXEL_ORDER_REVERSE ? width - 1 - col : col;
            if (bsq || bil)
              out.write(planes[bsq ? plane : line][y * width + x]);
            else
              for (int b = 0; b < numBands; b++)
                out.write(planes[b][y * width + x]);
          }
      }
    out.flush();
  }

  /** A color model of one color component, or a palette of grays. */
  private static boolean isGray(ColorModel cm)
  {
    if (!(cm instanceof IndexColorModel))
      return cm.getNumColorComponents() == 1;
    IndexColorModel icm = (IndexColorModel) cm;
    for (int i = 0; i < icm.getMapSize(); i++)
      if (icm.getRed(i) != icm.getGreen(i) || icm.getRed(i) != icm.getBlue(i))
        return false;
    return true;
  }
}
