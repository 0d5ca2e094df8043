package oracle.ord.media.jai.codec;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * TIFFCompressorImpl
 *
 * The base of the TIFF compressors: cuts the image into strips (of about
 * 8K bytes) or tiles (of TILE_SIZE x TILE_SIZE pixels), packs the samples
 * of each with the bits per sample of the directory, rows padded to a
 * byte, hands them to compress() and puts the strip or tile fields into
 * the directory. Subclasses implement compress() and may override the
 * other steps.
 */
public abstract class TIFFCompressorImpl implements TIFFCompressor
{
  /**
   * Width and height of the tiles.
   */
  static final int TILE_SIZE = 128;

  /**
   * Bytes of packed data aimed at in a strip.
   */
  static final int STRIP_BYTES = 8192;

  OutputStream output;
  TIFFEncodeParam param;
  int width;
  int height;
  ColorModel colorModel;
  int[] sampleSize;
  int numBands;
  Vector directory;

  public TIFFCompressorImpl(OutputStream output, TIFFEncodeParam param)
  {
    this.output = output;
    this.param = param;
  }

  public abstract int compressionType();

  /**
   * Writes the compressed data of one strip or tile.
   *
   * @param b the packed rows of the strip or tile.
   * @return the number of bytes written.
   */
  abstract long compress(byte[] b) throws IOException;

  /**
   * Checks the image and prepares the compression; called once the image
   * fields are set.
   */
  void setupCompress()
  {
  }

  /**
   * Adds the compressor's own fields to the directory; called after the
   * data is written.
   */
  void updateDirectory()
  {
  }

  boolean isTiled()
  {
    return param.getWriteTiled();
  }

  int getTileWidth()
  {
    return isTiled() ? TILE_SIZE : width;
  }

  /**
   * Returns the tile height, or the rows per strip.
   */
  int getTileHeight()
  {
    if (isTiled())
      return TILE_SIZE;
    return Math.max(1, Math.min(height, STRIP_BYTES / bytesPerRow(width)));
  }

  /**
   * Returns the bytes of a packed row of w pixels.
   */
  int bytesPerRow(int w)
  {
    int bits = 0;
    for (int i = 0; i < numBands; i++)
      bits += sampleSize[i];
    return (w * bits + 7) / 8;
  }

  public long encode(RenderedImage image, Vector fields, long offset)
    throws IOException
  {
    directory = fields;
    width = image.getWidth();
    height = image.getHeight();
    colorModel = image.getColorModel();
    sampleSize = TIFFImageEncoder.GetField(fields, 258).getAsInts();
    numBands = sampleSize.length;
    setupCompress();

    boolean tiled = isTiled();
    int tileWidth = getTileWidth();
    int tileHeight = getTileHeight();
    int across = (width + tileWidth - 1) / tileWidth;
    int down = (height + tileHeight - 1) / tileHeight;
    int rowBytes = bytesPerRow(tileWidth);
    long[] offsets = new long[across * down];
    long[] counts = new long[across * down];
    long pos = offset;
    for (int i = 0; i < offsets.length; i++)
    {
      int x = (i % across) * tileWidth;
      int y = (i / across) * tileHeight;
      int w = Math.min(tileWidth, width - x);
      int h = Math.min(tileHeight, height - y);
      byte[] b = new byte[rowBytes * (tiled ? tileHeight : h)];
      Raster r = image.getData(new Rectangle(image.getMinX() + x,
                                             image.getMinY() + y, w, h));
      int[] pixels = r.getPixels(r.getMinX(), r.getMinY(), w, h, (int[])null);
      for (int row = 0, p = 0; row < h; row++)
      {
        int bit = row * rowBytes * 8;
        for (int s = 0; s < w * numBands; s++, p++)
        {
          int n = sampleSize[s % numBands];
          if (n % 8 == 0 && bit % 8 == 0)
            for (int k = n - 8; k >= 0; k -= 8, bit += 8)
              b[bit / 8] = (byte)(pixels[p] >> k);
          else
            for (int k = n - 1; k >= 0; k--, bit++)
              if ((pixels[p] >> k & 1) != 0)
                b[bit / 8] |= 0x80 >> (bit % 8);
        }
      }
      offsets[i] = pos;
      counts[i] = compress(b);
      pos += counts[i];
    }

    int n = offsets.length;
    if (tiled)
    {
      TIFFImageEncoder.PutField(fields, new TIFFField(322, TIFFField.TIFF_LONG,
        1, new long[] { tileWidth }));
      TIFFImageEncoder.PutField(fields, new TIFFField(323, TIFFField.TIFF_LONG,
        1, new long[] { tileHeight }));
      TIFFImageEncoder.PutField(fields, new TIFFField(324, TIFFField.TIFF_LONG,
        n, offsets));
      TIFFImageEncoder.PutField(fields, new TIFFField(325, TIFFField.TIFF_LONG,
        n, counts));
    }
    else
    {
      TIFFImageEncoder.PutField(fields, new TIFFField(273, TIFFField.TIFF_LONG,
        n, offsets));
      TIFFImageEncoder.PutField(fields, new TIFFField(278, TIFFField.TIFF_LONG,
        1, new long[] { tileHeight }));
      TIFFImageEncoder.PutField(fields, new TIFFField(279, TIFFField.TIFF_LONG,
        n, counts));
    }
    updateDirectory();
    return pos - offset;
  }
}
