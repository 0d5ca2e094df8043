/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.PointOpImage), which no
 * registry serves: an OpImage whose destination pixels depend on the source
 * pixels at the same place.
 */
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.util.Map;

public abstract class PointOpImage extends OpImage
{
  public PointOpImage(RenderedImage source, ImageLayout layout, Map configuration, boolean cobbleSources)
  {
    super(vectorize(source), layout, configuration, cobbleSources);
  }
}
