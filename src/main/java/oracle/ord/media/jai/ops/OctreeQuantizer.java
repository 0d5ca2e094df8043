package oracle.ord.media.jai.ops;

import java.awt.image.RenderedImage;
import java.util.Vector;

/**
 Octree color quantization.
 */
public
class OctreeQuantizer
{
  public static RenderedImage rgb24to8(RenderedImage in)
  {
    return rgb24to8(in, 1);
  }

  public static RenderedImage rgb24to8(RenderedImage in, int scale)
  {
    return null;
  }

  private static int numColorsToBits(int n)
  {
    int bits = 0;
    for (--n; n > 0; n = (n & 0x7fffffff) >> 1)
      ++bits;
    return bits;
  }

  /** An RGB color octree */
  static class Octree
  {
    Vector arena = null;
    Node root = null;

    class Node
    {
      Node parent = null; //reference to parent
      int rmid;
      int gmid;
      int bmid; //midpoint of the node
      int depth = 0; // depth in the octree
      Node[] child = null;// children
      int numChild = 0;

      void operation() {
        if (null == arena)
          throw new RuntimeException();
      }
    }

    Octree()
    {
      arena = new Vector();
    }
  }

}
