/*
 * Produces a point image carrying every band of the source unchanged, re-laid out as a
 * pixel-interleaved component sample model with the same data type and band count. The constructor
 * snapshots the source and computes the layout; computeRect then opens RasterAccessors on matching
 * source and destination rectangles and copies band i to band i with a byte, short or int loop, or
 * copies the packed bit array for binary data. Properties are read from and written to the source
 * snapshot.
 */
package oracle.ord.media.jai.ops;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

import javax.media.jai.ImageLayout;
import javax.media.jai.OpImage;
import javax.media.jai.PlanarImage;
import javax.media.jai.PointOpImage;
import javax.media.jai.RasterAccessor;
import javax.media.jai.RasterFormatTag;

import oracle.ord.media.img.RuntimeImgException;

/**
 * Copy all input bands into the destination image.
 * No scaling or other translation occurs.
 */

class ForceComponentOpImage extends PointOpImage
{

  /**
   * Starts from a clone of the caller's layout or one built from the source, keeping a caller
   * colour model or else taking the source's, then swaps in an interleaved component sample model.
   * For a three-band source of width 10 this gives pixelStride 3, scanlineStride 30 and offsets
   * {0,1,2}.
   */
  private static ImageLayout layoutHelper(
        ImageLayout layout,
        RenderedImage image) 
  {
    SampleModel sm = image.getSampleModel();
    ColorModel cm = null;
    ImageLayout il;
    if (null == layout) 
      il = new ImageLayout(image);
    else 
    {
      il = (ImageLayout)layout.clone();
      if (!layout.isValid(ImageLayout.COLOR_MODEL_MASK)) 
        il.setColorModel(image.getColorModel());
    }
    
    int dataType = sm.getTransferType();
    int w = sm.getWidth();
    int h = sm.getHeight();
    int bands = sm.getNumBands();
    
    int pixelStride = bands; 
    int scanlineStride = pixelStride * w; 
    int[] offsets = new int[bands];
    for (int i = 0; i < bands; i++)
      offsets[i] = i;

    sm = new ComponentSampleModel(
      dataType, w, h, pixelStride, scanlineStride,
      offsets);
    il.setSampleModel(sm);

    return il;
  }
  

  /**
   * Convert between images, on per-pixel basis.
   *
   * @param source The input image
   * @param layout The desired image parameters.
   */
  public ForceComponentOpImage(
    RenderedImage source,
    ImageLayout layout) 
  {
    // The null argument is the configuration map; true has PointOpImage cobble source tiles into
    // one raster per request before computeRect runs.
    super(createSource(source), 
          layoutHelper(layout, source), 
          null, true);
  }
    
  /**
   * The snapshot returned here is the op's single source, used for the source colour model in
   * computeRect and by every property method.
   */
  private static PlanarImage createSource(RenderedImage source)
  {
    PlanarImage dest = PlanarImage.wrapRenderedImage(source);
    return dest.createSnapshot();
  }

  /**
   * Tells callers that the Rasters computed here are not promised to be distinct objects.
   */
  public boolean computesUniqueTiles()
  {
    return false;
  }

  /**
   * Properties are delegated to the source image.
   **/
  public String[] getPropertyNames() {
    return getSourceImage(0).getPropertyNames();
  }

  public String[] getPropertyNames(String prefix) {
    return getSourceImage(0).getPropertyNames(prefix);
  }

  public Class getPropertyClass(String name) {
    return getSourceImage(0).getPropertyClass(name);
  }

  public Object getProperty(String name) {
    return getSourceImage(0).getProperty(name);
  }

  /**
   * Property writes land on the snapshot source, so getProperty reads them back from there.
   */
  public void setProperty(String name,Object val) {
    getSourceImage(0).setProperty(name,val);
  }

  public void removeProperty(String name) {
    getSourceImage(0).removeProperty(name);
  }

  protected void computeRect(Raster[] sources,
                             WritableRaster dest,
                             Rectangle destRect) 
  {
    RasterFormatTag[] tags = getFormatTags();
    // The source rectangle equals destRect for a point operation; tags[0] describes the source and
    // tags[1] the destination, and each accessor may expose either the raster's own arrays or a
    // copy.
    Rectangle sourceRect = mapDestRect(destRect, 0);
    RasterAccessor src = new RasterAccessor(sources[0], 
      sourceRect,tags[0],getSourceImage(0).getColorModel());
    RasterAccessor dst = new RasterAccessor(dest, 
      destRect, tags[1], getColorModel());
    // Bit-packed destinations are filled by copying packed bits as one byte array, sized by the
    // destination's array.
    if (dst.isBinary()) 
    {
      byte[] srcBits = src.getBinaryDataArray();
      byte[] dstBits = dst.getBinaryDataArray();
      System.arraycopy(srcBits, 0, dstBits, 0, dstBits.length);
      dst.copyBinaryDataToRaster();
    }
    else
    {
      // USHORT and SHORT share one loop because copying a short keeps its bits; float, double and
      // any other type throw with code 719.
      int dstType = dst.getDataType();
      switch (dstType) 
      {
      case DataBuffer.TYPE_BYTE:
        byteLoop(src, dst);
        break;
      case DataBuffer.TYPE_USHORT:
      case DataBuffer.TYPE_SHORT:
        shortLoop(src, dst);
        break;
      case DataBuffer.TYPE_INT:
        intLoop(src, dst);
        break;
      default:
        throw new RuntimeImgException(
          "Unhandled case (" + dst.getDataType() + ") in ForceComponentOp",
          719);
      }
      // If the accessor's arrays are a copy, results exist only there until copyDataToRaster
      // writes them into dest; clamping first bounds them to the destination type.
      if (dst.isDataCopy()) 
      {
         dst.clampDataArrays();
         dst.copyDataToRaster();
      }
    }
  }    

  /**
   * Copies source band i to destination band i, keeping separate strides and offsets for each side
   * since their layouts may differ. Per band, the offset starts at the band offset, steps by the
   * pixel stride across a row, and each row begins one scanline stride after the last. With
   * destination pixel stride 3 and band offsets {0,1,2}, band 2 of the second pixel in the first
   * row is at 2 + 3 = 5.
   */
  private void byteLoop(final RasterAccessor src, final RasterAccessor dst) 
  {
    int width = dst.getWidth();            // width and height of
    int height = dst.getHeight();          // the destination image.
    int bands = dst.getNumBands();         // number of bands per pixel.

    byte[][] dstDataArrays = dst.getByteDataArrays();
    int[] dstBandOffsets = dst.getBandOffsets();
    int dstPixelStride = dst.getPixelStride(); 
    int dstScanlineStride = dst.getScanlineStride(); 

    byte[][] srcDataArrays = src.getByteDataArrays();
    int[] srcBandOffsets = src.getBandOffsets();
    int srcPixelStride = src.getPixelStride(); 
    int srcScanlineStride = src.getScanlineStride(); 
    
    for (int band = 0; band < bands; band++) {
      byte[] dstData = dstDataArrays[band];
      byte[] srcData = srcDataArrays[band];
      int srcScanlineOffset = srcBandOffsets[band];
      int dstScanlineOffset = dstBandOffsets[band];
      for (int row = 0; row < height; row++) {
        int srcPixelOffset = srcScanlineOffset;
        srcScanlineOffset += srcScanlineStride;
        int dstPixelOffset = dstScanlineOffset;
        dstScanlineOffset += dstScanlineStride;
        for (int col = 0; col < width; col++) {
          dstData[dstPixelOffset] = srcData[srcPixelOffset];
          srcPixelOffset += srcPixelStride;
          dstPixelOffset += dstPixelStride;
        }
      } 
    }

  }

  /**
   * 16-bit form of byteLoop, serving both signed and unsigned shorts.
   */
  private void shortLoop(final RasterAccessor src, final RasterAccessor dst) 
  {
    int width = dst.getWidth();            // width and height of
    int height = dst.getHeight();          // the destination image.
    int bands = dst.getNumBands();         // number of bands per pixel.

    short[][] dstDataArrays = dst.getShortDataArrays();
    int[] dstBandOffsets = dst.getBandOffsets();
    int dstPixelStride = dst.getPixelStride(); 
    int dstScanlineStride = dst.getScanlineStride(); 

    short[][] srcDataArrays = src.getShortDataArrays();
    int[] srcBandOffsets = src.getBandOffsets();
    int srcPixelStride = src.getPixelStride(); 
    int srcScanlineStride = src.getScanlineStride(); 
    
    for (int band = 0; band < bands; band++) {
      short[] dstData = dstDataArrays[band];
      short[] srcData = srcDataArrays[band];
      int srcScanlineOffset = srcBandOffsets[band];
      int dstScanlineOffset = dstBandOffsets[band];
      for (int row = 0; row < height; row++) {
        int srcPixelOffset = srcScanlineOffset;
        srcScanlineOffset += srcScanlineStride;
        int dstPixelOffset = dstScanlineOffset;
        dstScanlineOffset += dstScanlineStride;
        for (int col = 0; col < width; col++) {
          dstData[dstPixelOffset] = srcData[srcPixelOffset];
          srcPixelOffset += srcPixelStride;
          dstPixelOffset += dstPixelStride;
        }
      } 
    }

  }

  /**
   * 32-bit int form of byteLoop.
   */
  private void intLoop(final RasterAccessor src, final RasterAccessor dst) 
  {
    int width = dst.getWidth();            // width and height of
    int height = dst.getHeight();          // the destination image.
    int bands = dst.getNumBands();         // number of bands per pixel.

    int[][] dstDataArrays = dst.getIntDataArrays();
    int[] dstBandOffsets = dst.getBandOffsets();
    int dstPixelStride = dst.getPixelStride(); 
    int dstScanlineStride = dst.getScanlineStride(); 

    int[][] srcDataArrays = src.getIntDataArrays();
    int[] srcBandOffsets = src.getBandOffsets();
    int srcPixelStride = src.getPixelStride(); 
    int srcScanlineStride = src.getScanlineStride(); 
    
    for (int band = 0; band < bands; band++) {
      int[] dstData = dstDataArrays[band];
      int[] srcData = srcDataArrays[band];
      int srcScanlineOffset = srcBandOffsets[band];
      int dstScanlineOffset = dstBandOffsets[band];
      for (int row = 0; row < height; row++) {
        int srcPixelOffset = srcScanlineOffset;
        srcScanlineOffset += srcScanlineStride;
        int dstPixelOffset = dstScanlineOffset;
        dstScanlineOffset += dstScanlineStride;
        for (int col = 0; col < width; col++) {
          dstData[dstPixelOffset] = srcData[srcPixelOffset];
          srcPixelOffset += srcPixelStride;
          dstPixelOffset += dstPixelStride;
        }
      } 
    }

  }

}
