/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.PlanarImage), which no
 * registry serves: a RenderedImage of tiles with a property table and
 * sources; subclasses set the protected layout fields and override getTile.
 */
package javax.media.jai;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public abstract class PlanarImage implements RenderedImage
{
  protected int minX;
  protected int minY;
  protected int width;
  protected int height;
  protected int tileGridXOffset;
  protected int tileGridYOffset;
  protected int tileWidth;
  protected int tileHeight;
  protected SampleModel sampleModel;
  protected ColorModel colorModel;

  /** Properties by name, names matched without regard to case. */
  private final Map<String, Object> properties = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
  private final Vector sources = new Vector();

  public PlanarImage()
  {
  }

  /** Sets the layout fields from a layout, taking what it leaves unset from the first source. */
  protected void setImageLayout(ImageLayout l, RenderedImage src)
  {
    minX = l.getMinX(src);
    minY = l.getMinY(src);
    width = l.getWidth(src);
    height = l.getHeight(src);
    tileGridXOffset = l.getTileGridXOffset(src);
    tileGridYOffset = l.getTileGridYOffset(src);
    tileWidth = l.getTileWidth(src);
    tileHeight = l.getTileHeight(src);
    sampleModel = l.getSampleModel(src);
    colorModel = l.getColorModel(src);
    if (sampleModel != null && (sampleModel.getWidth() != tileWidth || sampleModel.getHeight() != tileHeight))
    {
      sampleModel = sampleModel.createCompatibleSampleModel(tileWidth, tileHeight);
    }
  }

  /** Wraps a RenderedImage as a PlanarImage; a PlanarImage is returned as it is. */
  public static PlanarImage wrapRenderedImage(final RenderedImage im)
  {
    if (im instanceof PlanarImage)
    {
      return (PlanarImage) im;
    }
    PlanarImage p = new PlanarImage()
    {
      public Raster getTile(int tx, int ty)
      {
        return im.getTile(tx, ty);
      }

      public Object getProperty(String name)
      {
        Object v = super.getProperty(name);
        return v == Image.UndefinedProperty ? im.getProperty(name) : v;
      }

      public String[] getPropertyNames()
      {
        return union(super.getPropertyNames(), im.getPropertyNames());
      }
    };
    p.setImageLayout(new ImageLayout(), im);
    p.sampleModel = im.getSampleModel();
    p.sources.add(im);
    return p;
  }

  /** This image; the stand-in's images do not change their data in place. */
  public PlanarImage createSnapshot()
  {
    return this;
  }

  public abstract Raster getTile(int tileX, int tileY);

  public int getMinX()
  {
    return minX;
  }

  public int getMinY()
  {
    return minY;
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }

  public int getMaxX()
  {
    return minX + width;
  }

  public int getMaxY()
  {
    return minY + height;
  }

  public Rectangle getBounds()
  {
    return new Rectangle(minX, minY, width, height);
  }

  public int getTileWidth()
  {
    return tileWidth;
  }

  public int getTileHeight()
  {
    return tileHeight;
  }

  public int getTileGridXOffset()
  {
    return tileGridXOffset;
  }

  public int getTileGridYOffset()
  {
    return tileGridYOffset;
  }

  public SampleModel getSampleModel()
  {
    return sampleModel;
  }

  public ColorModel getColorModel()
  {
    return colorModel;
  }

  public int getNumBands()
  {
    return sampleModel.getNumBands();
  }

  public static int XToTileX(int x, int tileGridXOffset, int tileWidth)
  {
    return Math.floorDiv(x - tileGridXOffset, tileWidth);
  }

  public int XToTileX(int x)
  {
    return XToTileX(x, tileGridXOffset, tileWidth);
  }

  public int YToTileY(int y)
  {
    return XToTileX(y, tileGridYOffset, tileHeight);
  }

  public int tileXToX(int tx)
  {
    return tx * tileWidth + tileGridXOffset;
  }

  public int tileYToY(int ty)
  {
    return ty * tileHeight + tileGridYOffset;
  }

  public int getMinTileX()
  {
    return XToTileX(minX);
  }

  public int getMinTileY()
  {
    return YToTileY(minY);
  }

  public int getMaxTileX()
  {
    return XToTileX(minX + width - 1);
  }

  public int getMaxTileY()
  {
    return YToTileY(minY + height - 1);
  }

  public int getNumXTiles()
  {
    return getMaxTileX() - getMinTileX() + 1;
  }

  public int getNumYTiles()
  {
    return getMaxTileY() - getMinTileY() + 1;
  }

  public Vector getSources()
  {
    return sources;
  }

  public int getNumSources()
  {
    return sources.size();
  }

  /** The source as a PlanarImage; a wrapped source keeps its wrapper (and the properties set on it). */
  public PlanarImage getSourceImage(int index)
  {
    Object s = sources.get(index);
    if (!(s instanceof PlanarImage))
    {
      s = wrapRenderedImage((RenderedImage) s);
      sources.set(index, s);
    }
    return (PlanarImage) s;
  }

  protected void addSource(Object source)
  {
    sources.add(source);
  }

  public Object getProperty(String name)
  {
    Object v = properties.get(name);
    return v == null ? Image.UndefinedProperty : v;
  }

  public void setProperty(String name, Object value)
  {
    properties.put(name, value);
  }

  public void removeProperty(String name)
  {
    properties.remove(name);
  }

  /** The property names, or null when there are none. */
  public String[] getPropertyNames()
  {
    return properties.isEmpty() ? null : properties.keySet().toArray(new String[0]);
  }

  /** The property names that start with the prefix (any case), or null. */
  public String[] getPropertyNames(String prefix)
  {
    String[] names = getPropertyNames();
    if (names == null)
    {
      return null;
    }
    List<String> l = new ArrayList<String>();
    for (String n : names)
    {
      if (n.regionMatches(true, 0, prefix, 0, prefix.length()))
      {
        l.add(n);
      }
    }
    return l.isEmpty() ? null : l.toArray(new String[0]);
  }

  public Class getPropertyClass(String name)
  {
    Object v = getProperty(name);
    return v == Image.UndefinedProperty ? null : v.getClass();
  }

  /** The names in either array, without repeats; null when there are none. */
  static String[] union(String[] a, String[] b)
  {
    TreeMap<String, String> m = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    for (String[] arr : new String[][] {a, b})
    {
      if (arr != null)
      {
        for (String s : arr)
        {
          m.putIfAbsent(s, s);
        }
      }
    }
    return m.isEmpty() ? null : m.values().toArray(new String[0]);
  }

  public Raster getData()
  {
    return getData(getBounds());
  }

  public Raster getData(Rectangle rect)
  {
    SampleModel sm = sampleModel.createCompatibleSampleModel(rect.width, rect.height);
    return copyData(Raster.createWritableRaster(sm, new Point(rect.x, rect.y)));
  }

  /** Copies the image data into the raster (a new one over the bounds when null). */
  public WritableRaster copyData(WritableRaster raster)
  {
    if (raster == null)
    {
      SampleModel sm = sampleModel.createCompatibleSampleModel(width, height);
      raster = Raster.createWritableRaster(sm, new Point(minX, minY));
    }
    Rectangle r = raster.getBounds().intersection(getBounds());
    if (r.isEmpty())
    {
      return raster;
    }
    for (int ty = YToTileY(r.y); ty <= YToTileY(r.y + r.height - 1); ty++)
    {
      for (int tx = XToTileX(r.x); tx <= XToTileX(r.x + r.width - 1); tx++)
      {
        Raster tile = getTile(tx, ty);
        Rectangle c = tile.getBounds().intersection(r);
        if (!c.isEmpty())
        {
          raster.setRect(tile.createChild(c.x, c.y, c.width, c.height, c.x, c.y, null));
        }
      }
    }
    return raster;
  }

  /** The image as a BufferedImage of its color model. */
  public java.awt.image.BufferedImage getAsBufferedImage()
  {
    WritableRaster r = copyData(null).createWritableTranslatedChild(0, 0);
    return new java.awt.image.BufferedImage(colorModel, r, colorModel.isAlphaPremultiplied(), null);
  }
}
