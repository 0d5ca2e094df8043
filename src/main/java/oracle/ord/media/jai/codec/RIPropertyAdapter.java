/*
 * Wraps a RenderedImage so its properties can be read, added, replaced and removed without
 * touching the wrapped image. The constructor copies every property of the wrapped image into a
 * local Hashtable, and all later property calls use only that copy. Names are lowercased on every
 * store and lookup, so access ignores case. Pixel, tile, layout and model queries pass straight
 * through to the wrapped image.
 */
package oracle.ord.media.jai.codec;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class RIPropertyAdapter
  implements RenderedImage
{
  /**
   * Set once by the constructor; every image query below reads through it.
   */
  RenderedImage original = null;
  /**
   * Keys stored through setProperty are lowercase, so "Width" and "WIDTH" share one entry.
   */
  protected Hashtable properties = new Hashtable();

  public RIPropertyAdapter(RenderedImage original)
  {
    this.original = original;

    // A null image here throws NullPointerException; a null name array means nothing is copied.
    String[] propertyNames = this.original.getPropertyNames();

    if (null != propertyNames)
    {
      for (int i = 0; i < propertyNames.length; i++)
      {
        // Hashtable rejects null values, so a listed property whose value is null makes
        // construction throw NullPointerException.
        setProperty(propertyNames[i], this.original.getProperty(propertyNames[i]));
      }
    }
  }

  public final Object getProperty(String name)
  {
    String key = name.toLowerCase();
    return this.properties.get(key);
  }

  public final void setProperty(String name, Object value)
  {
    String key = name.toLowerCase();
    this.properties.put(key, value);
  }

  public final void removeProperty(String name)
  {
    String key = name.toLowerCase();
    this.properties.remove(key);
  }

  /**
   * Returns an empty array, not null, when no properties are held; the order follows Hashtable
   * enumeration and is not fixed.
   */
  public final String[] getPropertyNames()
  {
    String[] names = new String[this.properties.size()];

    int i = 0;
    Enumeration keys = this.properties.keys();

    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      names[(i++)] = key;
    }

    return names;
  }

  public final String[] getPropertyNames(String prefix)
  {
    String[] allNames = getPropertyNames();
    if (allNames == null) {
      return null;
    }

    // Lowercasing the prefix lets it match the lowercased keys, so "TIFF" finds "tiff_tag".
    prefix = prefix.toLowerCase();

    Vector matches = new Vector();
    for (int i = 0; i < allNames.length; i++) {
      if (allNames[i].startsWith(prefix)) {
        matches.addElement(allNames[i]);
      }

    }

    // Returns null rather than an empty array when nothing matches.
    if (matches.size() == 0) {
      return null;
    }
    String[] names = new String[matches.size()];

    int i = 0;
    Iterator iterator = matches.iterator();
    while (iterator.hasNext()) {
      String name = (String)iterator.next();
      names[(i++)] = name;
    }

    return names;
  }

  /**
   * Geometry and tiling come from the wrapped image unchanged; only properties differ.
   */
  public final int getMinX()
  {
    return this.original.getMinX();
  }

  public final int getMinY()
  {
    return this.original.getMinY();
  }

  public final int getWidth()
  {
    return this.original.getWidth();
  }

  public final int getHeight()
  {
    return this.original.getHeight();
  }

  public final int getTileWidth()
  {
    return this.original.getTileWidth();
  }

  public final int getTileHeight()
  {
    return this.original.getTileHeight();
  }

  public final int getTileGridXOffset()
  {
    return this.original.getTileGridXOffset();
  }

  public final int getTileGridYOffset()
  {
    return this.original.getTileGridYOffset();
  }

  public final int getMinTileX()
  {
    return this.original.getMinTileX();
  }

  public final int getNumXTiles()
  {
    return this.original.getNumXTiles();
  }

  public final int getMinTileY()
  {
    return this.original.getMinTileY();
  }

  public final int getNumYTiles()
  {
    return this.original.getNumYTiles();
  }

  public final SampleModel getSampleModel()
  {
    return this.original.getSampleModel();
  }

  public final ColorModel getColorModel()
  {
    return this.original.getColorModel();
  }

  /**
   * These are the wrapped image's sources, so the wrapped image itself is not among them.
   */
  public final Vector getSources()
  {
    return this.original.getSources();
  }

  public final Raster getData()
  {
    return this.original.getData();
  }

  public final Raster getData(Rectangle rectangle)
  {
    return this.original.getData(rectangle);
  }

  public final Raster getTile(int tileX, int tileY)
  {
    return this.original.getTile(tileX, tileY);
  }

  public final WritableRaster copyData(WritableRaster raster)
  {
    return this.original.copyData(raster);
  }
}
