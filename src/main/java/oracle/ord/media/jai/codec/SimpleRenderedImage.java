/*
 * Implements the bookkeeping of a RenderedImage, so a subclass need only fill the protected layout
 * fields and supply getTile. The tile index methods derive the tile grid from those fields.
 * getData and copyData build a raster by fetching every tile of the grid and copying the part that
 * overlaps the wanted area.
 */
package oracle.ord.media.jai.codec;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A RenderedImage whose layout is held in protected fields set by the
 * subclass, which supplies the tiles; it keeps a writable table of
 * properties (names without regard to case).
 */
public abstract class SimpleRenderedImage
  implements RenderedImage
{
  protected int minX;
  protected int minY;
  protected int width;
  protected int height;
  protected int tileWidth;
  protected int tileHeight;
  protected int tileGridXOffset;
  protected int tileGridYOffset;
  protected SampleModel sampleModel;
  protected ColorModel colorModel;
  protected Vector sources = new Vector();
  protected Hashtable properties = new Hashtable();

  /**
   * Must return the tile's raster placed at its position in image coordinates, since copyData
   * intersects the tile's bounds with the target.
   */
  public abstract Raster getTile(int tileX, int tileY);

  public Object getProperty(String name)
  {
    Object value = this.properties.get(name.toLowerCase());
    return (null == value) ? java.awt.Image.UndefinedProperty : value;
  }

  public void setProperty(String name, Object value)
  {
    // Names are stored lower-cased, so getProperty matches any case and getPropertyNames lists
    // lower-case names. Hashtable rejects a null value with a NullPointerException.
    this.properties.put(name.toLowerCase(), value);
  }

  public String[] getPropertyNames()
  {
    if (this.properties.isEmpty())
      return null;
    return (String[])this.properties.keySet().toArray(new String[0]);
  }

  public int getMinX() { return this.minX; }
  public int getMinY() { return this.minY; }
  public int getWidth() { return this.width; }
  public int getHeight() { return this.height; }
  public int getTileWidth() { return this.tileWidth; }
  public int getTileHeight() { return this.tileHeight; }
  public int getTileGridXOffset() { return this.tileGridXOffset; }
  public int getTileGridYOffset() { return this.tileGridYOffset; }
  public SampleModel getSampleModel() { return this.sampleModel; }
  public ColorModel getColorModel() { return this.colorModel; }
  public Vector getSources() { return this.sources; }

  public int getMinTileX()
  {
    // floorDiv rounds down, so pixels left of the grid origin fall in negative tiles: minX -5,
    // offset 0 and tile width 4 give -2, where plain division gives -1.
    return Math.floorDiv(this.minX - this.tileGridXOffset, this.tileWidth);
  }

  public int getMinTileY()
  {
    return Math.floorDiv(this.minY - this.tileGridYOffset, this.tileHeight);
  }

  public int getNumXTiles()
  {
    // Takes the index of the tile holding the last column, subtracts the first index and adds one:
    // minX 0, width 10 and tile width 4 give floorDiv(9, 4) = 2, so 3 tiles.
    return Math.floorDiv(this.minX + this.width - 1 - this.tileGridXOffset, this.tileWidth)
      - getMinTileX() + 1;
  }

  public int getNumYTiles()
  {
    return Math.floorDiv(this.minY + this.height - 1 - this.tileGridYOffset, this.tileHeight)
      - getMinTileY() + 1;
  }

  public Raster getData()
  {
    return getData(new Rectangle(this.minX, this.minY, this.width, this.height));
  }

  public Raster getData(Rectangle rect)
  {
    // The new raster starts at the rectangle's corner, so copyData fills it in image coordinates.
    // Any part of the rectangle outside the image stays zero.
    SampleModel sm = this.sampleModel.createCompatibleSampleModel(rect.width, rect.height);
    return copyData(Raster.createWritableRaster(sm, new Point(rect.x, rect.y)));
  }

  /**
   * Copy the tiles' data under the raster (a new one over the whole image
   * if null) into it.
   */
  public WritableRaster copyData(WritableRaster raster)
  {
    if (null == raster)
      raster = Raster.createWritableRaster(
        this.sampleModel.createCompatibleSampleModel(this.width, this.height),
        new Point(this.minX, this.minY));
    Rectangle bounds = raster.getBounds().intersection(
      new Rectangle(this.minX, this.minY, this.width, this.height));
    for (int ty = getMinTileY(); ty < getMinTileY() + getNumYTiles(); ty++)
    {
      for (int tx = getMinTileX(); tx < getMinTileX() + getNumXTiles(); tx++)
      {
        Raster tile = getTile(tx, ty);
        Rectangle r = tile.getBounds().intersection(bounds);
        // getTile runs for every tile of the grid, but only tiles that overlap the clipped area
        // are copied. createChild keeps the overlap's coordinates, so setRect writes to the same
        // pixels.
        if (!r.isEmpty())
          raster.setRect(tile.createChild(r.x, r.y, r.width, r.height, r.x, r.y, null));
      }
    }
    return raster;
  }
}
