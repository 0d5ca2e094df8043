/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.OpImage), which no
 * registry serves: an image computed from source images tile by tile. A tile
 * is made by computeTile, which by default gathers the source data of the
 * tile's area and calls computeRect; unique tiles are kept once computed.
 */
package javax.media.jai;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public abstract class OpImage extends PlanarImage
{
  private final Map<Point, Raster> tiles = new HashMap<Point, Raster>();

  public OpImage(Vector sources, ImageLayout layout, Map configuration, boolean cobbleSources)
  {
    for (Object s : sources)
    {
      addSource(s);
    }
    setImageLayout(layout == null ? new ImageLayout() : layout,
                   sources.isEmpty() ? null : (RenderedImage) sources.get(0));
  }

  static Vector vectorize(RenderedImage source)
  {
    Vector v = new Vector();
    v.add(source);
    return v;
  }

  public Raster getTile(int tileX, int tileY)
  {
    if (tileX < getMinTileX() || tileX > getMaxTileX() || tileY < getMinTileY() || tileY > getMaxTileY())
    {
      return null;
    }
    if (!computesUniqueTiles())
    {
      return computeTile(tileX, tileY);
    }
    synchronized (tiles)
    {
      Point key = new Point(tileX, tileY);
      Raster t = tiles.get(key);
      if (t == null)
      {
        t = computeTile(tileX, tileY);
        tiles.put(key, t);
      }
      return t;
    }
  }

  /** Computes a tile from the source data under it through computeRect. */
  public Raster computeTile(int tileX, int tileY)
  {
    WritableRaster dest = Raster.createWritableRaster(sampleModel, new Point(tileXToX(tileX), tileYToY(tileY)));
    Rectangle destRect = dest.getBounds().intersection(getBounds());
    Raster[] srcs = new Raster[getNumSources()];
    for (int i = 0; i < srcs.length; i++)
    {
      PlanarImage s = getSourceImage(i);
      Rectangle r = mapDestRect(destRect, i).intersection(s.getBounds());
      srcs[i] = s.getData(r);
    }
    computeRect(srcs, dest, destRect);
    return dest;
  }

  protected void computeRect(Raster[] sources, WritableRaster dest, Rectangle destRect)
  {
    throw new UnsupportedOperationException(getClass().getName() + " does not compute rectangles");
  }

  public boolean computesUniqueTiles()
  {
    return true;
  }

  /** The source area a destination area needs; the same area unless overridden. */
  public Rectangle mapDestRect(Rectangle destRect, int sourceIndex)
  {
    return new Rectangle(destRect);
  }

  public Rectangle mapSourceRect(Rectangle sourceRect, int sourceIndex)
  {
    return new Rectangle(sourceRect);
  }

  /** The format tags of the sources and, last, of this image, for RasterAccessors. */
  protected RasterFormatTag[] getFormatTags()
  {
    RenderedImage[] srcs = new RenderedImage[getNumSources()];
    for (int i = 0; i < srcs.length; i++)
    {
      srcs[i] = getSourceImage(i);
    }
    return RasterAccessor.findCompatibleTags(srcs, this);
  }
}
