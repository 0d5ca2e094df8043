/*
 * Part of the stand-in for Java Advanced Imaging: the result image of the
 * standard operations, one tile holding the computed raster at its place.
 */
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

class RasterImage extends PlanarImage
{
  private final WritableRaster raster;

  RasterImage(WritableRaster raster, ColorModel cm, RenderedImage source)
  {
    this.raster = raster;
    minX = tileGridXOffset = raster.getMinX();
    minY = tileGridYOffset = raster.getMinY();
    width = tileWidth = raster.getWidth();
    height = tileHeight = raster.getHeight();
    sampleModel = raster.getSampleModel();
    colorModel = cm;
    if (source != null)
    {
      addSource(source);
    }
  }

  public Raster getTile(int tileX, int tileY)
  {
    return tileX == 0 && tileY == 0 ? raster : null;
  }
}
