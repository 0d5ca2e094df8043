/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.ColorCube), which no
 * registry serves: a color map whose entries are all combinations of evenly
 * spaced levels per band; entry index = sum of level[b] * multiplier[b]
 * (band 0 varies fastest).
 */
package javax.media.jai;

import java.awt.image.DataBuffer;

public class ColorCube extends LookupTableJAI
{
  /** 4 red, 9 green and 6 blue levels: 216 colors. */
  public static final ColorCube BYTE_496 = createColorCube(DataBuffer.TYPE_BYTE, new int[] {4, 9, 6});

  /** 8 red, 5 green and 5 blue levels: 200 colors. */
  public static final ColorCube BYTE_855 = createColorCube(DataBuffer.TYPE_BYTE, new int[] {8, 5, 5});

  private final int[] dims;
  private final int[] multipliers;

  private ColorCube(byte[][] data, int[] dims, int[] multipliers)
  {
    super(data);
    this.dims = dims;
    this.multipliers = multipliers;
  }

  public static ColorCube createColorCube(int dataType, int[] dimension)
  {
    if (dataType != DataBuffer.TYPE_BYTE)
    {
      throw new IllegalArgumentException("Only byte color cubes are supported");
    }
    int n = 1;
    int[] mult = new int[dimension.length];
    for (int b = 0; b < dimension.length; b++)
    {
      mult[b] = n;
      n *= dimension[b];
    }
    byte[][] data = new byte[dimension.length][n];
    for (int i = 0; i < n; i++)
    {
      for (int b = 0; b < dimension.length; b++)
      {
        int level = (i / mult[b]) % dimension[b];
        data[b][i] = (byte) Math.round(level * 255.0 / Math.max(1, dimension[b] - 1));
      }
    }
    return new ColorCube(data, dimension.clone(), mult);
  }

  public int[] getDimension()
  {
    return dims.clone();
  }

  public int[] getMultipliers()
  {
    return multipliers.clone();
  }

  /** The index of entry 0; the cube starts at 0. */
  public int getAdjustedOffset()
  {
    return 0;
  }
}
