/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.RasterFactory), which
 * no registry serves: sample models and rasters, handed on to
 * java.awt.image.Raster.
 */
package javax.media.jai;

import java.awt.Point;
import java.awt.image.BandedSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class RasterFactory
{
  /** A pixel-interleaved sample model with bands in order (offsets 0..bands-1). */
  public static PixelInterleavedSampleModel createPixelInterleavedSampleModel(int dataType, int width,
                                                                              int height, int numBands)
  {
    int[] offsets = new int[numBands];
    for (int i = 0; i < numBands; i++)
    {
      offsets[i] = i;
    }
    return new PixelInterleavedSampleModel(dataType, width, height, numBands, width * numBands, offsets);
  }

  /** A banded sample model, one bank per band. */
  public static BandedSampleModel createBandedSampleModel(int dataType, int width, int height, int numBands)
  {
    return new BandedSampleModel(dataType, width, height, numBands);
  }

  public static WritableRaster createWritableRaster(SampleModel sm, DataBuffer db, Point location)
  {
    return Raster.createWritableRaster(sm, db, location);
  }

  /**
   * JAI's RasterFactory also makes float and double banded rasters, but Raster.createBandedRaster,
   * which this stub calls, throws IllegalArgumentException for any type but byte, ushort and int.
   */
  public static WritableRaster createBandedRaster(int dataType, int width, int height, int bands,
                                                  Point location)
  {
    return Raster.createBandedRaster(dataType, width, height, bands, location);
  }

  /**
   * Raster.createInterleavedRaster takes only byte and ushort buffers here and throws for others,
   * where JAI's version also accepts int, float and double.
   */
  public static WritableRaster createInterleavedRaster(DataBuffer db, int width, int height,
                                                       int scanlineStride, int pixelStride,
                                                       int[] bandOffsets, Point location)
  {
    return Raster.createInterleavedRaster(db, width, height, scanlineStride, pixelStride, bandOffsets,
                                          location);
  }
}
