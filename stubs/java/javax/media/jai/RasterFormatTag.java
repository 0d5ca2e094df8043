/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.RasterFormatTag), which
 * no registry serves: the data type in which a RasterAccessor presents its
 * raster's samples, or that it presents them as packed bits.
 */
package javax.media.jai;

public final class RasterFormatTag
{
  final int dataType;
  final boolean binary;

  RasterFormatTag(int dataType, boolean binary)
  {
    this.dataType = dataType;
    this.binary = binary;
  }
}
