/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.KernelJAI), which no
 * registry serves: a rectangular kernel with a key element (origin), plus
 * the dither masks and the Floyd-Steinberg error filter.
 */
package javax.media.jai;

public class KernelJAI implements java.io.Serializable
{
  private static final float[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

  /** One 4x4 ordered dither mask for all bands. */
  public static final KernelJAI[] DITHER_MASK_441 = {bayer(0)};

  /** Three 4x4 ordered dither masks, one per band. */
  public static final KernelJAI[] DITHER_MASK_443 = {bayer(0), bayer(1), bayer(2)};

  /** Floyd-Steinberg: 7/16 right; 3/16, 5/16, 1/16 on the next row. */
  public static final KernelJAI ERROR_FILTER_FLOYD_STEINBERG =
    new KernelJAI(3, 2, 1, 0, new float[] {0, 0, 7F / 16, 3F / 16, 5F / 16, 1F / 16});

  private final int width;
  private final int height;
  private final int xOrigin;
  private final int yOrigin;
  private final float[] data;

  public KernelJAI(int width, int height, int xOrigin, int yOrigin, float[] data)
  {
    this.width = width;
    this.height = height;
    this.xOrigin = xOrigin;
    this.yOrigin = yOrigin;
    this.data = data.clone();
  }

  /** A separable kernel: element (x, y) = hData[x] * vData[y]. */
  public KernelJAI(int width, int height, int xOrigin, int yOrigin, float[] hData, float[] vData)
  {
    this(width, height, xOrigin, yOrigin, new float[width * height]);
    for (int y = 0; y < height; y++)
    {
      for (int x = 0; x < width; x++)
      {
        data[y * width + x] = hData[x] * vData[y];
      }
    }
  }

  /** The Bayer mask (levels k/16), its rows moved down by shift for each further band. */
  private static KernelJAI bayer(int shift)
  {
    float[] m = new float[16];
    for (int i = 0; i < 16; i++)
    {
      m[i] = BAYER[(i + 4 * shift) % 16] / 16F;
    }
    return new KernelJAI(4, 4, 0, 0, m);
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }

  public int getXOrigin()
  {
    return xOrigin;
  }

  public int getYOrigin()
  {
    return yOrigin;
  }

  public float[] getKernelData()
  {
    return data.clone();
  }

  public float getElement(int x, int y)
  {
    return data[y * width + x];
  }
}
