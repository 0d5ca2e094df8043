package oracle.ord.media.codec.jpeg;

/**
 * A JPEG quantization table: 64 values in the zig-zag order of a DQT
 * marker.
 */
public class JPEGQTable
{
  /**
   * ZIGZAG[k] is the natural (row-major) index of the k-th value in zig-zag
   * order.
   */
  static final int[] ZIGZAG = new int[64];

  static
  {
    // Walks the 15 anti-diagonals row + col = d, downward on odd d and upward on even d. It skips
    // cells outside 8x8, giving 0, 1, 8, 16, 9, 2 and so on.
    for (int d = 0, k = 0; d < 15; d++)
      for (int j = 0; j <= d; j++) {
        int row = d % 2 == 0 ? d - j : j;
        if (row < 8 && d - row < 8)
          ZIGZAG[k++] = row * 8 + d - row;
      }
  }

  private int[] table;

  public JPEGQTable(int[] table)
  {
    this.table = table.clone();
  }

  public int[] getTable()
  {
    return table.clone();
  }
}
