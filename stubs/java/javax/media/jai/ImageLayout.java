/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.ImageLayout), which no
 * registry serves: the wished bounds, tile grid, sample and color model of an
 * image; each getter takes what is unset from a fallback image.
 */
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

public class ImageLayout implements Cloneable, java.io.Serializable
{
  public static final int MIN_X_MASK = 0x1;
  public static final int MIN_Y_MASK = 0x2;
  public static final int WIDTH_MASK = 0x4;
  public static final int HEIGHT_MASK = 0x8;
  public static final int TILE_GRID_X_OFFSET_MASK = 0x10;
  public static final int TILE_GRID_Y_OFFSET_MASK = 0x20;
  public static final int TILE_WIDTH_MASK = 0x40;
  public static final int TILE_HEIGHT_MASK = 0x80;
  public static final int SAMPLE_MODEL_MASK = 0x100;
  public static final int COLOR_MODEL_MASK = 0x200;

  private int mask;
  private int[] v = new int[8];
  private transient SampleModel sampleModel;
  private transient ColorModel colorModel;

  public ImageLayout()
  {
  }

  /** A layout with every field set from the image. */
  public ImageLayout(RenderedImage im)
  {
    setMinX(im.getMinX()).setMinY(im.getMinY()).setWidth(im.getWidth()).setHeight(im.getHeight());
    setTileGridXOffset(im.getTileGridXOffset()).setTileGridYOffset(im.getTileGridYOffset());
    setTileWidth(im.getTileWidth()).setTileHeight(im.getTileHeight());
    setSampleModel(im.getSampleModel());
    setColorModel(im.getColorModel());
  }

  public int getValidMask()
  {
    return mask;
  }

  public boolean isValid(int m)
  {
    return (mask & m) == m;
  }

  public ImageLayout unsetValid(int m)
  {
    mask &= ~m;
    return this;
  }

  private ImageLayout set(int i, int value)
  {
    v[i] = value;
    mask |= 1 << i;
    return this;
  }

  private int get(int i, int fallback)
  {
    return (mask & (1 << i)) != 0 ? v[i] : fallback;
  }

  public ImageLayout setMinX(int x)
  {
    return set(0, x);
  }

  public ImageLayout setMinY(int y)
  {
    return set(1, y);
  }

  public ImageLayout setWidth(int w)
  {
    return set(2, w);
  }

  public ImageLayout setHeight(int h)
  {
    return set(3, h);
  }

  public ImageLayout setTileGridXOffset(int x)
  {
    return set(4, x);
  }

  public ImageLayout setTileGridYOffset(int y)
  {
    return set(5, y);
  }

  public ImageLayout setTileWidth(int w)
  {
    return set(6, w);
  }

  public ImageLayout setTileHeight(int h)
  {
    return set(7, h);
  }

  public ImageLayout setSampleModel(SampleModel sm)
  {
    sampleModel = sm;
    mask |= SAMPLE_MODEL_MASK;
    return this;
  }

  public ImageLayout setColorModel(ColorModel cm)
  {
    colorModel = cm;
    mask |= COLOR_MODEL_MASK;
    return this;
  }

  public int getMinX(RenderedImage f)
  {
    return get(0, f == null ? 0 : f.getMinX());
  }

  public int getMinY(RenderedImage f)
  {
    return get(1, f == null ? 0 : f.getMinY());
  }

  public int getWidth(RenderedImage f)
  {
    return get(2, f == null ? 0 : f.getWidth());
  }

  public int getHeight(RenderedImage f)
  {
    return get(3, f == null ? 0 : f.getHeight());
  }

  public int getTileGridXOffset(RenderedImage f)
  {
    return get(4, f == null ? 0 : f.getTileGridXOffset());
  }

  public int getTileGridYOffset(RenderedImage f)
  {
    return get(5, f == null ? 0 : f.getTileGridYOffset());
  }

  public int getTileWidth(RenderedImage f)
  {
    return get(6, f == null ? getWidth(null) : f.getTileWidth());
  }

  public int getTileHeight(RenderedImage f)
  {
    return get(7, f == null ? getHeight(null) : f.getTileHeight());
  }

  public SampleModel getSampleModel(RenderedImage f)
  {
    return isValid(SAMPLE_MODEL_MASK) ? sampleModel : f == null ? null : f.getSampleModel();
  }

  public ColorModel getColorModel(RenderedImage f)
  {
    return isValid(COLOR_MODEL_MASK) ? colorModel : f == null ? null : f.getColorModel();
  }

  public Object clone()
  {
    try
    {
      ImageLayout l = (ImageLayout) super.clone();
      l.v = v.clone();
      return l;
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError(e);
    }
  }
}
