/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.operator.TransposeDescriptor),
 * which no registry serves: the kinds of the "transpose" operation (the
 * operation itself is in javax.media.jai.StandardOps).
 */
package javax.media.jai.operator;

public class TransposeDescriptor
{
  /** Top and bottom exchanged. */
  public static final TransposeType FLIP_VERTICAL = new TransposeType("FLIP_VERTICAL", 0);
  /** Left and right exchanged. */
  public static final TransposeType FLIP_HORIZONTAL = new TransposeType("FLIP_HORIZONTAL", 1);
  public static final TransposeType FLIP_DIAGONAL = new TransposeType("FLIP_DIAGONAL", 2);
  public static final TransposeType FLIP_ANTIDIAGONAL = new TransposeType("FLIP_ANTIDIAGONAL", 3);
  /** Turned a quarter clockwise. */
  public static final TransposeType ROTATE_90 = new TransposeType("ROTATE_90", 4);
  public static final TransposeType ROTATE_180 = new TransposeType("ROTATE_180", 5);
  /** Turned a quarter counter-clockwise. */
  public static final TransposeType ROTATE_270 = new TransposeType("ROTATE_270", 6);

  private TransposeDescriptor()
  {
  }
}
