/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.RasterAccessor), which
 * no registry serves: the samples of a rectangle of a raster as
 * pixel-interleaved arrays of the tag's data type (every band's array is the
 * same array, band b at offset b), or as packed bits when the tag is binary;
 * the copy*ToRaster methods write them back.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class RasterAccessor
{
  private final Raster raster;
  private final Rectangle rect;
  private final RasterFormatTag tag;
  private final int bands;
  private int[] samples;
  private Object data;
  private byte[] bits;

  public RasterAccessor(Raster raster, Rectangle rect, RasterFormatTag tag, ColorModel cm)
  {
    this.raster = raster;
    this.rect = rect;
    this.tag = tag;
    this.bands = raster.getNumBands();
    if (!tag.binary)
    {
      samples = raster.getPixels(rect.x, rect.y, rect.width, rect.height, (int[]) null);
      switch (tag.dataType)
      {
      case DataBuffer.TYPE_BYTE:
        byte[] b = new byte[samples.length];
        for (int i = 0; i < b.length; i++)
        {
          b[i] = (byte) samples[i];
        }
        data = b;
        break;
      case DataBuffer.TYPE_USHORT:
      case DataBuffer.TYPE_SHORT:
        short[] s = new short[samples.length];
        for (int i = 0; i < s.length; i++)
        {
          s[i] = (short) samples[i];
        }
        data = s;
        break;
      default:
        data = samples;
      }
    }
  }

  static boolean isBinary(SampleModel sm)
  {
    return sm instanceof MultiPixelPackedSampleModel && sm.getSampleSize(0) == 1 && sm.getNumBands() == 1;
  }

  /**
   * Tags for sources and destination (last): packed bits if all are one-bit
   * images, else the widest of their data types.
   */
  public static RasterFormatTag[] findCompatibleTags(RenderedImage[] srcs, RenderedImage dst)
  {
    boolean binary = isBinary(dst.getSampleModel());
    int type = dst.getSampleModel().getTransferType();
    boolean ushort = type == DataBuffer.TYPE_USHORT;
    boolean sshort = type == DataBuffer.TYPE_SHORT;
    for (RenderedImage s : srcs)
    {
      int t = s.getSampleModel().getTransferType();
      binary &= isBinary(s.getSampleModel());
      type = Math.max(type, t);
      ushort |= t == DataBuffer.TYPE_USHORT;
      sshort |= t == DataBuffer.TYPE_SHORT;
    }
    if (ushort && sshort)
    {
      type = DataBuffer.TYPE_INT;
    }
    RasterFormatTag[] tags = new RasterFormatTag[srcs.length + 1];
    for (int i = 0; i < tags.length; i++)
    {
      tags[i] = new RasterFormatTag(type, binary);
    }
    return tags;
  }

  public boolean isBinary()
  {
    return tag.binary;
  }

  /** The rectangle's bits, rows starting on byte boundaries, first pixel in the high bit. */
  public byte[] getBinaryDataArray()
  {
    if (bits == null)
    {
      int stride = (rect.width + 7) / 8;
      bits = new byte[stride * rect.height];
      int[] row = new int[rect.width];
      for (int y = 0; y < rect.height; y++)
      {
        raster.getSamples(rect.x, rect.y + y, rect.width, 1, 0, row);
        for (int x = 0; x < rect.width; x++)
        {
          if (row[x] != 0)
          {
            bits[y * stride + x / 8] |= (byte) (0x80 >> (x & 7));
          }
        }
      }
    }
    return bits;
  }

  public void copyBinaryDataToRaster()
  {
    int stride = (rect.width + 7) / 8;
    int[] row = new int[rect.width];
    for (int y = 0; y < rect.height; y++)
    {
      for (int x = 0; x < rect.width; x++)
      {
        row[x] = (bits[y * stride + x / 8] >> (7 - (x & 7))) & 1;
      }
      ((WritableRaster) raster).setSamples(rect.x, rect.y + y, rect.width, 1, 0, row);
    }
  }

  public int getDataType()
  {
    return tag.dataType;
  }

  /** Always true: the arrays are a copy of the raster's samples. */
  public boolean isDataCopy()
  {
    return true;
  }

  /** Nothing to do here: copyDataToRaster clamps to the raster's sample sizes. */
  public void clampDataArrays()
  {
  }

  /** Writes the arrays back, each sample clamped to what its band can hold. */
  public void copyDataToRaster()
  {
    int n = samples.length;
    int[] out = new int[n];
    boolean unsigned = raster.getTransferType() != DataBuffer.TYPE_SHORT
                       && raster.getTransferType() != DataBuffer.TYPE_INT;
    for (int i = 0; i < n; i++)
    {
      int v;
      if (data instanceof byte[])
      {
        v = ((byte[]) data)[i] & 0xff;
      }
      else if (data instanceof short[])
      {
        v = tag.dataType == DataBuffer.TYPE_USHORT ? ((short[]) data)[i] & 0xffff : ((short[]) data)[i];
      }
      else
      {
        v = ((int[]) data)[i];
      }
      if (unsigned)
      {
        int max = (1 << raster.getSampleModel().getSampleSize(i % bands)) - 1;
        v = v < 0 ? 0 : v > max ? max : v;
      }
      out[i] = v;
    }
    ((WritableRaster) raster).setPixels(rect.x, rect.y, rect.width, rect.height, out);
  }

  public byte[][] getByteDataArrays()
  {
    return arrays((byte[]) data, new byte[bands][]);
  }

  public short[][] getShortDataArrays()
  {
    return arrays((short[]) data, new short[bands][]);
  }

  public int[][] getIntDataArrays()
  {
    return arrays((int[]) data, new int[bands][]);
  }

  private static <T> T[] arrays(T a, T[] all)
  {
    java.util.Arrays.fill(all, a);
    return all;
  }

  public int getWidth()
  {
    return rect.width;
  }

  public int getHeight()
  {
    return rect.height;
  }

  public int getNumBands()
  {
    return bands;
  }

  public int[] getBandOffsets()
  {
    int[] o = new int[bands];
    for (int i = 0; i < bands; i++)
    {
      o[i] = i;
    }
    return o;
  }

  public int getPixelStride()
  {
    return bands;
  }

  public int getScanlineStride()
  {
    return bands * rect.width;
  }
}
