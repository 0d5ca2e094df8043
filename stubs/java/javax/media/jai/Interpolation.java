/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.Interpolation), which
 * no registry serves: the resampling kind of the geometric operations.
 */
package javax.media.jai;

public class Interpolation implements java.io.Serializable
{
  public static final int INTERP_NEAREST = 0;
  public static final int INTERP_BILINEAR = 1;
  public static final int INTERP_BICUBIC = 2;
  public static final int INTERP_BICUBIC_2 = 3;

  private final int type;

  private Interpolation(int type)
  {
    this.type = type;
  }

  public static Interpolation getInstance(int type)
  {
    if (type < INTERP_NEAREST || type > INTERP_BICUBIC_2)
    {
      throw new IllegalArgumentException("Unknown interpolation " + type);
    }
    return new Interpolation(type);
  }

  public int getType()
  {
    return type;
  }
}
