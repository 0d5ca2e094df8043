/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.ROIShape), which no
 * registry serves: a region of interest given by a shape.
 */
package javax.media.jai;

import java.awt.Shape;

public class ROIShape implements java.io.Serializable
{
  private final Shape shape;

  public ROIShape(Shape shape)
  {
    this.shape = shape;
  }

  public Shape getAsShape()
  {
    return shape;
  }

  public boolean contains(int x, int y)
  {
    return shape.contains(x + 0.5, y + 0.5);
  }
}
