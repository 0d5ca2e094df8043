/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.operator.TransposeType),
 * which no registry serves: the kind of a "transpose" operation.
 */
package javax.media.jai.operator;

public final class TransposeType implements java.io.Serializable
{
  private final String name;
  private final int value;

  TransposeType(String name, int value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public int getValue()
  {
    return value;
  }

  public String toString()
  {
    return name;
  }
}
