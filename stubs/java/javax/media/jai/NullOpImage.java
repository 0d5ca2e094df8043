/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.NullOpImage), which no
 * registry serves: passes its source's tiles and properties through under
 * the layout given (e.g. another color model).
 */
package javax.media.jai;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.util.Map;

public class NullOpImage extends PointOpImage
{
  public static final int OP_COMPUTE_BOUND = 1;
  public static final int OP_IO_BOUND = 2;
  public static final int OP_NETWORK_BOUND = 3;

  public NullOpImage(RenderedImage source, ImageLayout layout, Map configuration, int computeType)
  {
    super(source, layout, configuration, false);
  }

  public Raster computeTile(int tileX, int tileY)
  {
    return getSourceImage(0).getTile(tileX, tileY);
  }

  public boolean computesUniqueTiles()
  {
    return false;
  }

  public Object getProperty(String name)
  {
    return getSourceImage(0).getProperty(name);
  }

  public String[] getPropertyNames()
  {
    return getSourceImage(0).getPropertyNames();
  }

  public void setProperty(String name, Object value)
  {
    getSourceImage(0).setProperty(name, value);
  }
}
