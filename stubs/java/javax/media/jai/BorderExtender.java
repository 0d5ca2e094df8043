/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.BorderExtender), which
 * no registry serves: how an area operation fills in samples beyond the
 * source's borders. The stand-in's area operations (convolve, unsharpmask)
 * extend by copying the edge samples, which is BORDER_COPY.
 */
package javax.media.jai;

public class BorderExtender implements java.io.Serializable
{
  public static final int BORDER_ZERO = 0;
  public static final int BORDER_CONST = 1;
  public static final int BORDER_COPY = 2;
  public static final int BORDER_REFLECT = 3;
  public static final int BORDER_WRAP = 4;

  private final int type;

  private BorderExtender(int type)
  {
    this.type = type;
  }

  public static BorderExtender createInstance(int type)
  {
    // Unlike JAI, this accepts unknown types without throwing.
    return new BorderExtender(type);
  }

  int getType()
  {
    return type;
  }
}
