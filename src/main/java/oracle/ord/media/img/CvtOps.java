/*
 * Static helpers that drive Java Advanced Imaging operators to reshape RenderedImage objects:
 * geometric changes (crop, rotate, transpose, stepped scaling), point corrections built as lookup
 * tables (gamma, contrast), and conversions between indexed and direct color, gray and RGB, sample
 * depths and alpha forms. Most public methods inspect the color model and sample model, then
 * either return the image unchanged or chain smaller steps, so enforceGray and enforceRGB call
 * forceGray, coerceAlpha, the expand and quantize helpers, and one another. Palette images are
 * mostly changed by rebuilding their IndexColorModel and swapping it in with the setlayout
 * operator, while direct images are remapped with the lookup operator. Image properties such as
 * im_quantize_method, im_quantize_argument, pixel_interpretation and the im_tparams bit mask steer
 * interpolation, dithering and quantizer choice. The class keeps no state between calls; the image
 * methods return a new operation node or their own input.
 */
package oracle.ord.media.img;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.BorderExtender;
import javax.media.jai.ColorCube;
import javax.media.jai.Histogram;
import javax.media.jai.ImageLayout;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.KernelJAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.OpImage;
import javax.media.jai.ROIShape;
import javax.media.jai.RasterFactory;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;

import oracle.ord.media.jai.ops.MedianCutQuantizer;

/**
 
 This class contains useful image operations and image 
 operator wrappers.
 Most operators are used in building higher-level
 conversions, mapping, compositing, etc. operations
 and are not meant to be used directly.
 <P>

 These methods should not be used to copy an image,
 as specified ROI and TParams properties will be lost.

 **/
@SuppressWarnings("nls")
public class CvtOps
  {

  /**
   * Indexed (lookup table) pixel interpretation
   */
  public static final int INTERP_LUT     = 0;
  
  /**
   * Direct color pixel interpretation
   */
  public static final int INTERP_DIRECT  = 1;
  
  /**
   * The pixel interpretation is unspecified
   */
  public static final int INTERP_UNSPEC  = 2;
  
  /**
   * Full alpha
   */
  public static final int ALPHA_FULL  = 0;
  
  /**
   * Single transparent pixel
   */
  public static final int ALPHA_PIXEL = 1;
  
  /**
   * No alpha
   */
  public static final int ALPHA_NONE  = 2;
  
  /**
   * Keep the alpha representation as is
   */
  public static final int ALPHA_ALL   = 3;

/**************************************************************/
/*** Image data query operations                            ***/
/**************************************************************/

  // Try to create an OpImage if image is not already one
  public static RenderedImage wrapOpImage(RenderedImage im)
    {
    // Any image that is not already an OpImage goes through JAI's wrapnull operation; an image
    // that already is one is returned as the same object.
    if (!(im instanceof OpImage))
      {
      im = JAI.create("wrapnull", im);
      }
    return im;
    }

  // Crop an image
  public static RenderedImage crop(RenderedImage im, 
                                   int minx, int miny, 
                                   int w, int h)
    {
    // JAI crop takes its origin and size as floats, and the cropped result keeps the source's
    // coordinates, so homeImage moves its origin back to 0,0.
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(im);
    pb.add((float)minx).add((float)miny);
    pb.add((float)w).add((float)h);  
    return homeImage(JAI.create("crop", pb));
    } 

  // Rotate an image at an arbitrary angle
  public static RenderedImage rotate(RenderedImage im, float angle)
    {
    // Wrap angle to [0-360)
    angle = angle % 360;
    // The remainder keeps the sign of the angle, so negatives are lifted into range: -90 % 360 is
    // -90, plus 360 gives 270, which then takes the ROTATE_270 transpose below.
    while (angle < 0)
        angle += 360;

    // Only the exact values 90, 180 and 270 after wrapping use the lossless transpose; every other
    // angle, including 0 and values such as 90.5, goes through bilinear interpolated rotation.
    if ((angle != 90.0f) &&
        (angle != 180.0f) &&
        (angle != 270.0f))
      {
      // Rotation needs direct color samples
      im = enforceDirect(im);

      // JAI rotate expects radians; for example 45 degrees becomes about 0.785.
      float theta = (float)((angle * Math.PI) / 180.0); 
      ParameterBlock pb = new ParameterBlock();
      pb.addSource(im); 
      // Rotating about the origin moves most of the result into negative coordinates, which
      // homeImage on the returned node translates back so the bounds start at 0,0.
      pb.add(0.0F).add(0.0F); // Rotate about 0,0
      pb.add(theta);
      Interpolation interp = Interpolation.getInstance
                             (Interpolation.INTERP_BILINEAR);
      pb.add(interp);
      return homeImage(JAI.create("rotate", pb));
      }
    else
      {
      // JAI Transpose is for 90-degree multiples
      TransposeType tt;
      // The three cases are exhaustive here because the outer test already limited angle to 90,
      // 180 or 270.
      if (angle == 90)
        {
        tt = TransposeDescriptor.ROTATE_90;
        }
      else if (angle == 180)
        {
        tt = TransposeDescriptor.ROTATE_180;
        }
      else 
        {
        tt = TransposeDescriptor.ROTATE_270;
        }
      // This branch does not call enforceDirect and does not home the result, so palette images
      // keep their indexed form and the transpose output is returned as JAI produces it.
      return JAI.create("transpose", im, tt);
      }
    }

  /**
   * 
   * Flip and/or mirror the image.
   * 
   */
  public static RenderedImage flipAndMirror(RenderedImage im,
                                            boolean flip, boolean mirror)
    {
    // With neither flag set the input object itself is returned, with no operator added.
    if (!flip && !mirror)
      return im;

    TransposeType type;
    // Flipping vertically and mirroring horizontally together equal a half turn, so a single
    // ROTATE_180 transpose covers both.
    if (flip && mirror)
      type = TransposeDescriptor.ROTATE_180;
    else if (flip)
      type = TransposeDescriptor.FLIP_VERTICAL;
    else
      type = TransposeDescriptor.FLIP_HORIZONTAL;

    return JAI.create("transpose", im, type);
    }

/**************************************************************/
/*** Point operations                                       ***/
/**************************************************************/

  /**
   * Gamma correct the image.
   */
  public static RenderedImage gammaCorrect(RenderedImage im,
                                           float[] gamma)
    {
    // Single band monochrome images cannot be gamma
    // corrected, so just return the input image.
    ColorModel cm = im.getColorModel();
    // The monochrome test runs first, so a bilevel image is returned untouched even if it is also
    // indexed.
    if (ImgUtils.colorModelIsMonochrome(cm))
      return im;

    // Images with an indexed color model are corrected
    // on the palette directly, because passing an
    // indexed model image into the JAI Lookup operator
    // simply results in the index (and not RGB result)
    // being used to do the lookup!
    cm = im.getColorModel();
    // Palette images are handed off before any bit-depth expansion, so their sample layout stays
    // indexed.
    if (cm instanceof IndexColorModel)
      return gammaCorrectLUT(im, gamma);
      
    // Normalize the image to 8-bits/channel or 16-bits/
    // channel if required.
    int bitdepth = ImgUtils.imBitDepth(im);
    // Depths below 8 are widened to 8 bits so that the switch below only ever sees 8 or 16 bit
    // samples from this path; anything else reaching it throws.
    if (bitdepth < 8)
      im = expandRGBSamples(im, 8);

    // Create a gamma map buffer of the appropriate type
    // depending on the image's bit depth.
    int bits = im.getSampleModel().getSampleSize(0);
    // The table needs one entry per possible sample value: 256 for 8 bits, 65536 for 16 bits.
    int len = 1 << bits;
    int nbands = im.getSampleModel().getNumBands();
    // Determine if image has alpha
    int beg = nbands;
    boolean has_alpha = false;
    // Two bands are taken as gray plus alpha, and four bands count as alpha only when the color
    // model says so; in those cases beg stops the gamma loop before the last band.
    if (nbands == 2 || (nbands == 4 && im.getColorModel().hasAlpha()))
      {
      has_alpha = true;
      beg = nbands - 1;
      }
    Object gammaMap = null;
    LookupTableJAI lookup = null;
    switch(bits)
      {
      case 8:
        // A single gamma value is shared by all color bands, otherwise gamma[i] is used for band
        // i, so a per-band array must have at least as many entries as color bands. The exponent
        // passed is 1/gamma, so gamma 2.0 maps 64 to round(255 * (64/255)^0.5) = 128.
        gammaMap = new byte[nbands][len];
        for (int i = 0; i < beg; i++)
          initGammaMap(1.0F/gamma[(gamma.length == 1) ? 0 : i],
                       ((byte[][])gammaMap)[i]);
        // The alpha band gets an identity table so the lookup leaves transparency values as they
        // were.
        if (has_alpha)
          for (int i = 0; i < len; i++)
            ((byte[][])gammaMap)[nbands - 1][i] = (byte)i;
        // Every band has its own row in the table, alpha included, because the lookup operator
        // expects one row per band or a single shared row.
        lookup = new LookupTableJAI((byte[][])gammaMap);
        break;

      case 16:
        gammaMap = new short[nbands][len];
        for (int i = 0; i < beg; i++)
          initGammaMap(1.0F/gamma[(gamma.length == 1) ? 0 : i],
                       ((short[][])gammaMap)[i]);
        if (has_alpha)
          for (int i = 0; i < len; i++)
            ((short[][])gammaMap)[nbands - 1][i] = (short)i;
        // The true flag tells LookupTableJAI to treat the short data as unsigned 16-bit values, so
        // entries above 32767 are not read as negative.
        lookup = new LookupTableJAI((short[][])gammaMap, true);
        break;

      default:
        // Depths other than 8 or 16 (for example 32-bit samples) cannot be tabulated this way and
        // end the call with an exception.
        throw new RuntimeImgException("Cannot gamma correct " +
                                      bits + " bit samples",
                                      716);
      }

    // Perform the gamma correction
    return JAI.create("lookup", im, lookup);
    }

  /**
   * Gamma for palette images: the correction is applied to the red, green and blue palette entries
   * only, and the index data is left as it is, so the cost depends on the palette size, not the
   * image size.
   */
  private static RenderedImage gammaCorrectLUT(RenderedImage im,
                                               float[] gamma)
    {
    if (!(im.getColorModel() instanceof IndexColorModel))
      throw new RuntimeImgException(719);

    IndexColorModel icm = (IndexColorModel)im.getColorModel();
    int len = icm.getMapSize();
    byte [] rgb [] = new byte[3][len];
    icm.getReds(rgb[0]);
    icm.getGreens(rgb[1]);
    icm.getBlues(rgb[2]);
    byte[] alpha = null;
    // Only a palette with full per-entry alpha keeps an alpha array; otherwise the single
    // transparent index, if any, is carried over below.
    if (ImgUtils.getAlphaType(icm)==ALPHA_FULL)
      {
      alpha = new byte[len];
      icm.getAlphas(alpha);
      }

    byte[] gammaMap = null;
    // g starts at -1, a value no valid gamma can equal, so the first band always builds a map;
    // later bands reuse the map while their gamma matches the previous one.
    double g = -1.0;
    for (int i = 0; i < rgb.length; i++)
      {
      int j = (gamma.length != 1 ? i : 0);
      if (g != gamma[j])
        {
        g = gamma[j];
        // Zero or negative gamma would make 1/g infinite or invert the curve, so it is rejected
        // here before any map is built.
        if (g <= 0)
          throw new RuntimeImgException(555);
        gammaMap = initGammaMap(1.0 / g, gammaMap);
        }
      // Palette bytes are signed in Java, so & 0xFF turns them into 0..255 indices into the
      // 256-entry map.
      for (j = 0; j < rgb[i].length; j++)
        rgb[i][j] = gammaMap[rgb[i][j] & 0xFF];
      }

    IndexColorModel newcm = null;
    // The rebuilt palette keeps the pixel size and entry count of the old one, so the index data
    // stays valid without any resampling.
    if (ImgUtils.getAlphaType(icm)==ALPHA_FULL)
      {
      newcm = new IndexColorModel(icm.getPixelSize(),
                   len, rgb[0], rgb[1], rgb[2], alpha);
      }
    else
      {
      int t = icm.getTransparentPixel();
      newcm = new IndexColorModel(icm.getPixelSize(),
                   len, rgb[0], rgb[1], rgb[2], t);  
      }

    // setlayout swaps in the corrected palette while reusing the same index samples.
    return JAI.create("setlayout", im, newcm);
    }

  // Create a gamma correction map
  private static byte[] initGammaMap(double gamma, byte[] map)
    {
    // Each entry is round(255 * (i/255)^gamma); with gamma 0.5, i = 64 gives 127.75 + 0.5, which
    // truncates to 128. A passed-in map is overwritten in place and returned, otherwise a new
    // 256-entry array is made.
    int len = 1 << 8;
    int max  = len-1;
    if (map == null)
      map = new byte[len];
    for (int i = 0; i < len; i++)
      {
      int val = (int) ((Math.pow(((double) i)/max, gamma) * max) + 0.5);
      // Rounding can never exceed 255 for inputs in 0..255, but the clamp keeps the cast to a byte
      // from wrapping should it do so.
      if (val > max) val = max;
      map[i] = (byte)(val & 0xFF);
      }
    return map;
    }

  // Create a gamma correction map
  private static short[] initGammaMap(double gamma, short[] map)
    {
    // Same curve as the byte version over 65536 entries with max 65535; & 0xFFFF and the cast
    // store values above 32767 as negative shorts, which the unsigned lookup table reads back
    // correctly.
    int len = 1 << 16;
    int max  = len-1;
    if (map == null)
      map = new short[len];
    for (int i = 0; i < len; i++)
      {
      int val = (int) ((Math.pow(((double) i)/max, gamma) * max) + 0.5);
      if (val > max) val = max;
      map[i] = (short)(val & 0xFFFF);
      }
    return map;
    }
  
  
  
  /**
   * Contrast enhance the image.
   */
  public static RenderedImage contrastEnhance(RenderedImage im,
                                              float[] percent)
    {
    // Cannot do contrast enhancement on single band monochrome
    // images, so just return the input image.
    ColorModel cm = im.getColorModel();
    // As with gamma, a bilevel image is returned unchanged before the palette test runs.
    if (ImgUtils.colorModelIsMonochrome(cm))
      return im;

    // Images with an indexed color model are enhanced
    // on the palette directly, because passing an indexed
    // model image into the JAI Lookup operator simply
    // results in the index (and not RGB result) being
    // used to do the lookup!
    cm = im.getColorModel();
    // Palette images are stretched on their color entries by contrastEnhanceLUT instead of through
    // a per-pixel lookup.
    if (cm instanceof IndexColorModel)
      return contrastEnhanceLUT(im, percent);
      
    // Determine if the percent values represents
    // min/max limits or reference (deviation from
    // the mean) values.
    boolean ref_vals = (percent.length == 1 || percent.length == 3);

    // Normalize the image to 8-bits/channel or 16-bits/
    // channel if required.
    int bitdepth = ImgUtils.imBitDepth(im);
    // Widening below 8 bits means the stretch limits below are always expressed on a 0..255 or
    // 0..65535 scale.
    if (bitdepth < 8)
      im = expandRGBSamples(im, 8);

    // Create a contrast enhancement map buffer of
    // the appropriate type depending on the image's
    // bit depth.
    int bits = im.getSampleModel().getSampleSize(0);
    int len = 1 << bits;
    int nbands = im.getSampleModel().getNumBands();
    // Determine if image has alpha
    int beg = nbands;
    boolean has_alpha = false;
    // As in gammaCorrect, a gray+alpha or RGBA image keeps its last band out of the stretch.
    if (nbands == 2 || (nbands == 4 && im.getColorModel().hasAlpha()))
      {
      has_alpha = true;
      beg = nbands - 1;
      }
    int minD, maxD;
    Object contMap = null;
    LookupTableJAI lookup = null;
    switch(bits)
      {
      case 8:
        contMap = new byte[nbands][len];
        for (int i = 0; i < beg; i++)
          {
          if (ref_vals)
            {
            int j = (percent.length == 1) ? 0 : i;
            // With one or three percent values, each is the share of the range clipped in total,
            // half at each end: 10 gives minD = (int)(255 * 0.05) = 12 and maxD = 243.
            minD = (int)(((float)255) * (percent[j]/(float)100/(float)2));
            maxD = 255 - minD;
            }
          else
            {
            // With two values, percent[0] and percent[1] are the raw min and max for all bands;
            // with more, band i reads the pair at 2i and 2i+1, so six values give band 1
            // percent[2] and percent[3].
            int j = (percent.length == 2) ? 0 : i * 2;
            minD = (int)percent[j];
            maxD = (int)percent[j+1];
            }
          // Values at or below minD become 0 and at or above maxD become full scale, with a
          // straight line between.
          initContrastMap(minD, maxD, ((byte[][])contMap)[i]);
          }
        // The alpha row is an identity table so transparency survives the stretch.
        if (has_alpha)
          for (int i = 0; i < len; i++)
            ((byte[][])contMap)[nbands - 1][i] = (byte)i;
        lookup = new LookupTableJAI((byte[][])contMap);
        break;

      case 16:
        contMap = new short[nbands][len];
        for (int i = 0; i < beg; i++)
          {
          if (ref_vals)
            {
            int j = (percent.length == 1) ? 0 : i;
            minD = (int)(((float)65535) * (percent[j]/(float)100/(float)2));
            maxD = 65535 - minD;
            }
          else
            {
            int j = (percent.length == 2) ? 0 : i * 2;
            minD = (int)percent[j];
            maxD = (int)percent[j+1];
            }
          initContrastMap(minD, maxD, ((short[][])contMap)[i]);
          }
        if (has_alpha)
          for (int i = 0; i < len; i++)
            ((short[][])contMap)[nbands - 1][i] = (short)i;
        // The unsigned flag keeps 16-bit entries above 32767 from being read as negative.
        lookup = new LookupTableJAI((short[][])contMap, true);
        break;

      default:
        // Only 8 and 16 bit samples have a table form here; other depths throw.
        throw new RuntimeImgException("Cannot contrast enhance " +
                                      bits + " bit samples",
                                      716);
      }

    // Perform the contrast enhancement
    return JAI.create("lookup", im, lookup);
    }

  /**
   * Palette form of the contrast stretch: each of the red, green and blue palette arrays is
   * remapped through an 8-bit contrast map, so the percent values always refer to the 0..255
   * scale.
   */
  private static RenderedImage contrastEnhanceLUT(RenderedImage im,
                                          float[] percent)
    {
    if (!(im.getColorModel() instanceof IndexColorModel))
      throw new RuntimeImgException(719);
    boolean ref_vals = (percent.length == 1 || percent.length == 3);

    IndexColorModel icm = (IndexColorModel)im.getColorModel();
    int len = icm.getMapSize();
    byte [] rgb [] = new byte[3][len];
    icm.getReds(rgb[0]);
    icm.getGreens(rgb[1]);
    icm.getBlues(rgb[2]);
    byte[] alpha = null;
    if (ImgUtils.getAlphaType(icm)==ALPHA_FULL)
      {
      alpha = new byte[len];
      icm.getAlphas(alpha);
      }

    byte[] contMap = null;
    int minD, maxD;
    // The sentinels cannot match any pair that can be computed from float percents, so the first
    // band always builds the map; later bands rebuild only when their limits differ.
    int mind=Integer.MIN_VALUE; 
    int maxd=Integer.MAX_VALUE;

    for (int i = 0; i < rgb.length; i++)
      {
      if (ref_vals)
        {
        int j = (percent.length == 1) ? 0 : i;
        // percent is float, so the division is done in floating point; 20 percent gives minD =
        // (int)(255 * 0.1) = 25 and maxD = 230.
        minD = (int)(255 * (percent[j]/100/2));
        maxD = 255 - minD;
        }
      else
        {
        int j = (percent.length == 2) ? 0 : i * 2;
        minD = (int)percent[j];
        maxD = (int)percent[j+1];
        }
      if ((mind!=minD) || (maxd!=maxD))
        {
        mind=minD;
        maxd=maxD;
        contMap = initContrastMap(mind, maxd, contMap);
        }

      // & 0xFF turns the signed palette byte into a 0..255 index into the 256-entry map.
      for (int j = 0; j < rgb[i].length; j++)
        rgb[i][j] = contMap[rgb[i][j] & 0xFF];
      }

    IndexColorModel newcm = null;
    // Full alpha is restored from the saved array; otherwise the old transparent index, or -1 for
    // none, is kept.
    if (ImgUtils.getAlphaType(icm)==ALPHA_FULL)
      {
      newcm = new IndexColorModel(icm.getPixelSize(),
                   len, rgb[0], rgb[1], rgb[2], alpha);
      }
    else
      {
      int t = icm.getTransparentPixel();
      newcm = new IndexColorModel(icm.getPixelSize(),
                   len, rgb[0], rgb[1], rgb[2], t);  
      }

    // Only the palette changes; the index samples are reused as they are.
    return JAI.create("setlayout", im, newcm);  
    }

  // Create a contrast enhancement map
  private static byte[] initContrastMap(int minD, int maxD,
                                        byte[] map) 
    {
    // Builds a linear stretch from [minD, maxD] onto [0, 255]. A passed-in map is overwritten and
    // returned, otherwise a new 256-entry array is made.
    int len = 1 << 8;
    int max = len-1;
    if (map == null)
      map = new byte[len];
    
    // Slope and intercept make minD map to 0 and maxD to 255: for minD 12 and maxD 243, m =
    // 255/231 ≈ 1.104 and b ≈ -13.25, so i = 128 gives about 128.05, stored as 128.
    double m = ((double)max / (double)(maxD - minD));
    double b = ((double)max - m * (double)maxD);
    for (int i = 0; i < len; i++)
      {
      // The clamped branches are tested before the line is used, so when minD equals maxD the
      // infinite slope is never applied and the map becomes a hard step at that value.
      if (i <= minD)
        map[i] = 0;
      else if (i >= maxD)
        map[i] = (byte)max;
      else
        {
        int val = (int)(b + m * (double)i);
        map[i] = (byte)(val & 0xFF);
        }
      }
    return map;
    }

  // Create a contrast enhancement map
  private static short[] initContrastMap(int minD, int maxD,
                                         short[] map) 
    {
    // Same stretch over 65536 entries with max 65535; values above 32767 are stored as negative
    // shorts and read back through an unsigned lookup table.
    int len = 1 << 16;
    int max = len-1;
    if (map == null)
      map = new short[len];
    
    double m = ((double)max / (double)(maxD - minD));
    double b = ((double)max - m * (double)maxD);
    for (int i = 0; i < len; i++)
      {
      if (i <= minD)
        map[i] = 0;
      else if (i >= maxD)
        map[i] = (short)max;
      else
        {
        int val = (int)(b + m * (double)i);
        map[i] = (short)(val & 0xFFFF);
        }
      }
    return map;
    }


/**************************************************************/
/*** Geometric operations                                   ***/
/**************************************************************/

  /**
   * Scale the image.
   */ 
  public static RenderedImage scaleXandY(RenderedImage im,
                                         float xscale, float yscale)
    {
    // Scaling needs direct color samples
    im = enforceDirect(im);

    // Set up the scale to run
    ParameterBlock pb = new ParameterBlock();
    // The parameter order matters: source, x scale at index 0, y scale at index 1, x and y
    // translation at 2 and 3, then the interpolation; the stepped path below replaces indices 0
    // and 1 only.
    pb.addSource(im);
    pb.add(xscale);
    pb.add(yscale);
    pb.add(0.0F).add(0.0F);
    // Interpolation method requested by the transform parameters
    int interp =
      getTParamsField(im, CvtCommand.TPARAMS_SCALE_INTERP);
    // The interpolation field of im_tparams picks nearest, bicubic or bicubic-2; an absent
    // property or any other value falls back to bilinear.
    switch(interp)
      {
      case CvtCommand.TPARAMS_SCALE_INTERP_NEAREST:
        pb.add(Interpolation.getInstance(Interpolation.INTERP_NEAREST));
        break;
      case CvtCommand.TPARAMS_SCALE_INTERP_BICUBIC1:
        pb.add(Interpolation.getInstance(Interpolation.INTERP_BICUBIC));
        break;
      case CvtCommand.TPARAMS_SCALE_INTERP_BICUBIC2:
        pb.add(Interpolation.getInstance(Interpolation.INTERP_BICUBIC_2));
        break;
      default:
        pb.add(Interpolation.getInstance(Interpolation.INTERP_BILINEAR));
      }

    // Copying edge pixels outward gives the interpolation kernels source samples past the image
    // border, so edge pixels are not blended with zeros.
    RenderingHints hints =
      new RenderingHints(JAI.KEY_BORDER_EXTENDER,
                         BorderExtender.createInstance(
                         BorderExtender.BORDER_COPY));

    // Reductions by more than a factor of two are done in
    // steps of one half, so that each step looks at enough
    // of its source.
    if ((!(xscale < 0.5) && !(yscale < 0.5)) ||
        (getTParams(im, CvtCommand.TPARAMS_SCALE_SPEED) == CvtCommand.TPARAMS_SCALE_SPEED_QUICK))
      {
      // A one-step scale is used when neither factor is below one half, or when the speed bits of
      // im_tparams ask for the quick mode; otherwise the stepped path runs.
      return homeImage(JAI.create("scale", pb, hints)); 
      }
    else
      {
      // Recursively reduce in resolution by one-half,
      // performing the scale operation in a single
      // step once the target size has been met.
      int twidth = Math.round(xscale * im.getWidth());
      // Targets are rounded from the original size, so every step aims at the same final width and
      // height, for example 1000 * 0.2 = 200.
      int theight = Math.round(yscale * im.getHeight());
      int width = im.getWidth();
      int height = im.getHeight();
      boolean xdone = (width == twidth) ? true : false;
      boolean ydone = (height == theight) ? true : false;
      // Each pass halves an axis until the remaining ratio is at least one half, then scales to
      // the exact target: width 1000 to 200 goes 1000 to 500 to 250, then by 0.8 to 200. An axis
      // already at its target scales by 1.0.
      while (!xdone || !ydone)
        {
        float xinc = (float)1.0;
        float yinc = (float)1.0;
        if (width != twidth)
          {
          // Once the remaining ratio is at least one half this is the last step for the axis, so
          // its done flag is set.
          if ((float)twidth/(float)width >= 1/(float)2)
            {
            xinc = (float)twidth/(float)width;
            xdone = true;
            }
          else
            {
            xinc = 1/(float)2;
            }
          }
        if (height != theight)
          {
          if ((float)theight/(float)height >= 1/(float)2)
            {
            yinc = (float)theight/(float)height;
            ydone = true;
            }
          else
            {
            yinc = 1/(float)2;
            }
          }
        // The same parameter block is reused with the previous step's output as the new source, so
        // the interpolation and zero translation carry over to each step.
        pb.setSource(im, 0);
        pb.set(xinc, 0);
        pb.set(yinc, 1);
        im = JAI.create("scale", pb, hints);
        width = im.getWidth();
        height = im.getHeight();
        }
      // Intermediate steps are not homed; only the final result is translated to 0,0.
      return homeImage(im);
      }
    }

  /**
   * Scale the image to a fixed size
   */
  public static RenderedImage scaleFixed(RenderedImage im,
                                           int width, int height
                                          )
    {
    // Each axis gets its own ratio, so the aspect ratio is not kept; for example 200x100 to
    // 100x100 gives x 0.5 and y 1.0.
    float xscale = (float)width/im.getWidth();
    float yscale = (float)height/im.getHeight();
    return scaleXandY(im, xscale, yscale);
  
    }

  /**
   * Scale the image to a maximum (safe) size
   */
  public static RenderedImage scaleMax(RenderedImage im,
                                         int max_width,
                                         int max_height)
    {
    int width = im.getWidth(), height = im.getHeight();
    float ar = (float)width/(float)height;
    float ar_max = (float)max_width/(float)max_height;
    float scale;
    // The axis that limits the fit is chosen by comparing aspect ratios: 800x600 into 400x400
    // gives 1.33 against 1.0, so width rules and scale = 400/800 = 0.5, producing 400x300. An
    // image smaller than the box is enlarged by the same rule.
    int target = (ar < ar_max ? max_height : max_width);
    int dim = (ar < ar_max ? height : width);
    scale = (float)target/(float)dim;
    return scaleXandY(im, scale, scale);
    }
   
/**************************************************************/
/*** Color and format operations                            ***/
/**************************************************************/

  /**
   * Normalize source to monochrome.
   */
  public static RenderedImage enforceMonochrome(RenderedImage im)
    {
    // Color images are reduced to gray first; a gray image that is already bilevel is then
    // returned as it is.
    if (!ImgUtils.colorModelIsGray(im.getColorModel()))
      im = forceGray(im);
    if (ImgUtils.colorModelIsMonochrome(im.getColorModel()))
      return im;

    int quantize_method = 0;
    // im_quantize_method selects the reduction: ordered_dither gives 1, threshold gives 2, and any
    // other value or no property leaves 0, which means error diffusion.
    Object quantize_present = im.getProperty("im_quantize_method");
    if (quantize_present != null &&
        quantize_present != java.awt.Image.UndefinedProperty)
      {
      if (quantize_present.equals("ordered_dither"))
        quantize_method = 1;
      else
      if (quantize_present.equals("threshold"))
        quantize_method = 2;
      }

    // Samples below 8 bits are widened first, so the dither and threshold operators always receive
    // 8-bit gray.
    if(im.getColorModel().getPixelSize() < 8)
      im = expandGraySamples(im, 8);

    // A gray palette that is not a plain ramp is converted to direct gray so the reduction works
    // on actual gray levels, not indices.
    if((im.getColorModel() instanceof IndexColorModel) 
    && !ImgUtils.colorModelIsGrayRamp(im.getColorModel()))
      im = lutGrayToDirect(im);

    // Dropping alpha leaves a single gray band for the two-level reduction.
    im = coerceAlpha(im, ALPHA_NONE);

    if (quantize_method == 2) // threshold
      return binarize(im);

    // Both remaining methods produce a 1-bit, two-entry palette image.
    return monochromeDither(im, quantize_method);
    }

  private static RenderedImage binarize(RenderedImage im)
    {
    // The threshold comes from im_quantize_argument, which must be an Integer; when it is missing
    // the call throws, and the value is passed to binarize as a Double.
    Object th = im.getProperty("im_quantize_argument");
    if (th == null || th == Image.UndefinedProperty)
      throw new RuntimeImgException(719);
    else
      return JAI.create("binarize", im, new Double(((Integer)th).intValue()));
    }

  private static RenderedImage monochromeDither(RenderedImage im,
                  int dither_method)
    {
    // Any nonzero method, not just 1, selects ordered dithering here.
    boolean ordered_dither = (dither_method != 0);

    ParameterBlock pb = new ParameterBlock();

    // Construct the colormap.
    ColorCube cube = ColorCube.createColorCube(DataBuffer.TYPE_BYTE,
                                               new int[] { 2 } );
    // The cube holds two levels on a single band, so each pixel is reduced to one of two gray
    // values.
    pb.addSource(im).add(cube);
  
    // Dither
    if (ordered_dither)
      pb.add(KernelJAI.DITHER_MASK_441);
    else
      pb.add(KernelJAI.ERROR_FILTER_FLOYD_STEINBERG);
  
    // Make a colormodel for a monochrome image.
    byte[] data = new byte[2];
    // The cube's entries are copied into the two-entry array starting at its adjusted offset, so
    // palette index n matches cube entry n.
    int offset = cube.getAdjustedOffset();
    int numColors = ((LookupTableJAI)cube).getNumEntries();
    System.arraycopy(((LookupTableJAI)cube).getByteData(0), 0,
                   data, offset, numColors);
    // The same array serves as red, green and blue, making a 1-bit gray palette.
    IndexColorModel cm = new IndexColorModel(1, data.length, data, data, data);
 
    // Create a bilevel SampleModel.
    SampleModel sm =
      RasterFactory.createPixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
                      im.getWidth(), im.getHeight(), 1);

    // Generate the dithered image.
    RenderedOp ndip = null;
    // The layout hint forces the operator to write single-band byte samples described by the
    // bilevel palette; ordered dithering uses a 4x4x1 mask and the other path uses Floyd-Steinberg
    // error diffusion.
    if (ordered_dither)
      ndip = JAI.create("ordereddither", pb, layoutRHints(cm, sm));
    else
      ndip = JAI.create("errordiffusion", pb, layoutRHints(cm, sm));

    return ndip;
    }

  /**
   * Normalize source to grayscale.
   */
  public static RenderedImage enforceGray(RenderedImage im,
                                          int bits, int interp,
                                          int alpha)
    {
    // Resolve required pixel interpretation
    if(INTERP_UNSPEC == interp)
      {
      // For an unspecified interpretation, palette images stay indexed unless their
      // pixel_interpretation property is the string direct; all other images are treated as
      // direct.
      if (im.getColorModel() instanceof IndexColorModel)
        {
        interp = INTERP_LUT;
        Object pixel_interp = im.getProperty("pixel_interpretation");
        if (pixel_interp != Image.UndefinedProperty &&
            pixel_interp != null &&
            pixel_interp.equals("direct"))
          interp = INTERP_DIRECT;
        }
      else
        {
        interp = INTERP_DIRECT;
        }
      }

    // Resolve requested alpha rep
    if((alpha != ALPHA_NONE) && (ImgUtils.getAlphaType(im) == ALPHA_NONE))
      {
      // Alpha was asked for but the source has none, so none is used and the depth is capped at 8:
      // a request for 16 bits with alpha becomes 8 bits without alpha.
      alpha = ALPHA_NONE;
      if(bits > 8)
        bits = 8;
      }
    // After these rules alpha can survive only for 8-bit indexed output or for output above 8
    // bits.
    if(bits < 8)
      alpha = ALPHA_NONE;
    else if((bits == 8) && (interp == INTERP_DIRECT))
      alpha = ALPHA_NONE;

    // Reduce color images with alpha to an 8 bit palette first
    if((INTERP_LUT == interp) && (bits == 8) && (alpha != ALPHA_NONE) &&
       (ImgUtils.getAlphaType(im) != ALPHA_NONE) &&
       (im.getSampleModel().getNumBands() > 3))
      {
      // Color images with alpha bound for an 8-bit gray palette are first quantized to an 8-bit
      // color palette; images deeper than 32 bits are brought to 32-bit RGBA before the 32-to-8
      // quantizer, and shallower ones use the 24-to-8 quantizer.
      if(ImgUtils.imBitDepth(im) > 32)
        im = enforceRGB(im, 32, INTERP_DIRECT, ALPHA_ALL);
      if(ImgUtils.imBitDepth(im) == 32)
        im = MedianCutQuantizer.rgb32to8(im);
      else
        im = MedianCutQuantizer.rgb24to8(im);
      }

    // Force image to grayscale
    im = forceGray(im);
    // The alpha form is fixed before any depth change, so the depth steps below work on the final
    // band layout.
    im = coerceAlpha(im, alpha);

    // Adjust the sample depth
    int cur_bits = ImgUtils.imBitDepth(im);
    // cur_bits is read once, so after an expansion the reduction test below cannot also fire.
    if(bits > cur_bits)
      {
      if((INTERP_LUT == interp) &&
         (im.getColorModel() instanceof IndexColorModel))
        im = expandLUT(im, bits);
      else
        im = expandGraySamples(im, bits);
      }

    // Reducing gray depth is left to quantizeGray, which keeps alpha only on its 16-to-8 path.
    if(bits < cur_bits)
      im = quantizeGray(im, bits, alpha);

    // Enforce required format type
    if((INTERP_LUT == interp) &&
            !(im.getColorModel() instanceof IndexColorModel))
      im = directGrayToLUT(im);
    else
    if((INTERP_DIRECT == interp) &&
            (im.getColorModel() instanceof IndexColorModel))
      im = lutGrayToDirect(im);

    return im;
    }

  /**
   * Convert any image to grayscale
   */
  public static RenderedImage forceGray(RenderedImage im)
    {
    // Images whose color model is already gray are returned unchanged, whatever their depth or
    // form.
    ColorModel cm = im.getColorModel();
    if (ImgUtils.colorModelIsGray(cm))
      return im;

    // The band count is taken from ImgUtils, which gives three or more bands for color palettes as
    // well as direct color images.
    int bands = ImgUtils.getExpandedNumBands(im);

    // palettized image
    if(cm instanceof IndexColorModel)
      {
      // Palette images are grayed by rewriting the palette entries, so the index samples and pixel
      // size stay as they were.
      IndexColorModel icm = (IndexColorModel)cm;
      boolean has_alpha=false;
      if(ImgUtils.getAlphaType(icm)==ALPHA_FULL)
        has_alpha=true;
      byte map[][] = new byte [has_alpha?4:3][icm.getMapSize()];
      icm.getReds(map[0]);
      icm.getGreens(map[1]);
      icm.getBlues(map[2]);
      if(has_alpha)
        icm.getAlphas(map[3]);
      byte gray[] = new byte[icm.getMapSize()];
      int i, k;
      // NTSC (601) weighting
      for(k = 0; k < gray.length; k++)
        {
        // Integer NTSC weights divided by 1000 truncate: a pure red entry (255, 0, 0) gives 299 *
        // 255 / 1000 = 76.
        i = (299*(map[0][k] & 0xFF) +
             587*(map[1][k] & 0xFF) +
             114*(map[2][k] & 0xFF))/1000;
        gray[k] = (byte)i;
        }
      IndexColorModel icm_new=null;
      if(has_alpha)
        {
        icm_new = new IndexColorModel(icm.getPixelSize(),
                          gray.length, gray, gray, gray, map[3]);  
        }
      else
        {
        // Without full alpha, the old transparent index, or -1 for none, carries over to the gray
        // palette.
        int t = icm.getTransparentPixel();
        icm_new = new IndexColorModel(icm.getPixelSize(),
                          gray.length, gray, gray, gray, t);  
        }
      im = JAI.create("setlayout", im, icm_new);
      }
    // Direct color
    else if(bands>=3)
      {
      // NTSC (601) weighting
      int gband=(bands>3?2:1);
      // JAI bandcombine takes one row per output band and one column per source band plus a
      // trailing constant column, left at 0 here.
      double [][] matrix = new double [gband][bands + 1];
      matrix[0][0] = 0.299; matrix[0][1] = 0.587; 
      matrix[0][2] = 0.114;
      // With more than three bands the fourth band is taken as alpha and copied unchanged into a
      // second output band; any further bands are dropped.
      if (bands > 3) 
        matrix[1][3] = 1.0;  
      ParameterBlock pb = new ParameterBlock();
      pb.addSource(im);
      pb.add(matrix);
      ColorModel cmodel = im.getColorModel();
      // The output is described as 8-bit gray bytes, with or without alpha, taking its alpha and
      // transparency flags from the source model.
      im = JAI.create("bandcombine", pb,
                      layoutRHints(new ComponentColorModel
                               (ColorSpace.getInstance(ColorSpace.CS_GRAY),
                               gband == 1 ? new int[] {8} : new int[] {8, 8},
                               cmodel.hasAlpha(), cmodel.isAlphaPremultiplied(),
                               cmodel.getTransparency(),
                               DataBuffer.TYPE_BYTE), null));
      } 

    return im;
    }

  /**
   * Expand grayscale samples to requested size
   */
  public static RenderedImage expandGraySamples(RenderedImage im, int bits_new)
    {
    // When the depth is already enough, only palette-to-direct conversion is done, so the result
    // is always direct gray.
    int bits_old = ImgUtils.sampleSize(im);
    if(bits_old >= bits_new)
      {
      if(im.getColorModel() instanceof IndexColorModel)
        im = lutGrayToDirect(im);
      return im;
      } 
    else 
    if(im.getColorModel() instanceof IndexColorModel)
      {
      // The direct form of a gray palette may already be deep enough, so its depth is checked
      // again before building a table.
      im = lutGrayToDirect(im);
      bits_old = ImgUtils.sampleSize(im);
      if(bits_old >= bits_new)
        return im;
      }

    int scnt = im.getSampleModel().getNumBands();

    Object bmap = null;
    LookupTableJAI bmap_lut = null;
    boolean bytes = false;
    int i;
    // Only 16 bits is accepted above 8; any other depth above 8, such as 12, throws.
    if(bits_new > 8)
      {
      // Scaling maps full scale to full scale: from 8 to 16 bits, 200 becomes 200 * 65535 / 255 =
      // 51400.
      if(bits_new != 16)
        throw new RuntimeImgException("Cannot expand gray samples to " +
                                      bits_new + " bits", 716);
      bmap = new short[scnt][1 << 16];
      for (i = 0 ; i < ((short [][])bmap)[0].length; i++)
        ((short [][])bmap)[0][i] = (short)(i * ((1 << bits_new) - 1)/((1 << bits_old) - 1));
      for (i = 1; i < scnt; i++)
        System.arraycopy(((short [][])bmap)[0], 0, ((short [][])bmap)[i], 0, ((short [][])bmap)[0].length);
      bmap_lut = new LookupTableJAI((short [][])bmap, true);
      }
    else
      {
      bytes = true;
      bmap = new byte[scnt][1 << 8];
      // Only the first 2 to the power of bits_old entries are filled; from 4 to 8 bits, 5 becomes
      // 5 * 255 / 15 = 85.
      for (i = 0 ; i < (1 << bits_old); i++)
        ((byte [][])bmap)[0][i] = (byte)(i * ((1 << bits_new) - 1)/((1 << bits_old) - 1));
      // Every band gets a copy of band 0's table, so a gray+alpha image has its alpha widened by
      // the same rule.
      for (i = 1; i < scnt; i++)
        System.arraycopy(((byte [][])bmap)[0], 0, ((byte [][])bmap)[i], 0, ((byte [][])bmap)[0].length);
      bmap_lut = new LookupTableJAI((byte [][])bmap);
      }

    ColorModel cm = im.getColorModel();
    int[] comps = new int[scnt];
    for (i = 0; i < comps.length; i++)
      comps[i] = bits_new;
    // The new model is gray with bits_new per component and keeps the source's alpha and
    // transparency flags.
    cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                                   comps, cm.hasAlpha(),
                                   cm.isAlphaPremultiplied(),
                                   cm.getTransparency(), bytes ? DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT);

    ParameterBlock pb = new ParameterBlock();
    pb.addSource(im);
    pb.add(bmap_lut);
    RenderingHints hints = layoutRHints(cm, null);
    // The lookup output follows the layout hint, and for 8 or more bits a forcecomponent pass with
    // the same hint follows so the data buffer type matches the declared model.
    RenderedOp ri = JAI.create("lookup", pb, hints);

    //Ensure DataBuffer type match
    if(bits_new >= 8)
      ri = JAI.create("forcecomponent", ri, hints);
  
    return ri;
    }

  /**
   * Expand RGB samples to requested size
   */
  public static RenderedImage expandRGBSamples(RenderedImage im, int bits_new)
    {
    // Widening only; an image already at or beyond bits_new is returned unchanged.
    int bits_old = ImgUtils.sampleSize(im);
    if(bits_old >= bits_new) return im;

    // Palettes are first expanded to direct RGB or RGBA samples; if that already reaches bits_new
    // no table is built.
    if (im.getColorModel() instanceof IndexColorModel)
      {
      im = expandLUTtoDiscreteRGB(im);
      bits_old=im.getSampleModel().getSampleSize(0);
      if(bits_old >= bits_new) return im;
      }

    int scnt = im.getSampleModel().getNumBands();
  
    Object bmap = null;
    LookupTableJAI bmap_lut = null;
    boolean bytes = false;
    int i;
    // As with gray, the only depth above 8 that is accepted is 16.
    if(bits_new > 8)
      {
      if(bits_new != 16)
        throw new RuntimeImgException("Cannot expand RGB samples to "+bits_new+
                                          " bits",716);
      bytes=false;
      bmap = new short[scnt][1 << 16];
      for (i = 0 ; i < ((short [][])bmap)[0].length; i++)
        ((short [][])bmap)[0][i] = (short)(i * ((1 << bits_new) - 1)/((1 << bits_old) - 1));
      for (i = 1; i < scnt; i++)
        System.arraycopy(((short [][])bmap)[0], 0, ((short [][])bmap)[i], 0, ((short [][])bmap)[0].length);
      bmap_lut = new LookupTableJAI((short [][])bmap, true);
      }
    else
      {
      bytes=true;
      bmap = new byte[scnt][1 << 8];
      // Here the byte table is filled across all 256 entries with the scaling formula, not just up
      // to the old maximum.
      for (i = 0 ; i < ((byte [][])bmap)[0].length; i++)
        ((byte [][])bmap)[0][i] =
        (byte)(i * ((1 << bits_new) - 1)/((1 << bits_old) - 1)); 
      for (i = 1; i < scnt; i++)
        System.arraycopy(((byte [][])bmap)[0], 0, ((byte [][])bmap)[i], 0, ((byte [][])bmap)[0].length);
      bmap_lut = new LookupTableJAI((byte [][])bmap);
      }

    // Create a color model with the new component depth
    ColorModel cm = im.getColorModel();
    int[] comps = new int[scnt];
    for (i = 0; i < comps.length; i++)
      comps[i] = bits_new;
    // The source color space is kept and only the component size and data type change.
    cm = new ComponentColorModel(cm.getColorSpace(),
             comps, cm.hasAlpha(),
             cm.isAlphaPremultiplied(), cm.getTransparency(),
             bytes ? DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT);

    ParameterBlock pb = new ParameterBlock();
    pb.addSource(im);
    pb.add(bmap_lut);
    return JAI.create("lookup", pb, layoutRHints(cm, null));
    } 

  // Distribute samples
  public static RenderedImage quantizeGray(RenderedImage im, int bits, int alpha)
   {
    // Only gray images are accepted; color input throws.
    if (!ImgUtils.colorModelIsGray(im.getColorModel()))
      throw new RuntimeImgException(719);

    // An image already at the requested depth is returned without change.
    if(ImgUtils.imBitDepth(im) == bits)
      return im;

    // Handle 16 down to 8 bit conversion
    if((8 == bits) && (ALPHA_NONE != alpha) &&
        (ImgUtils.imBitDepth(im) == 16))
      {
      // use 32 to 8 conversion
      im = copyGrayToRGB(im);
      // 16-bit gray with alpha is reduced to 8 bits by spreading it into RGB bands, running the
      // 32-to-8 quantizer, then taking gray again and setting the requested alpha form.
      im = MedianCutQuantizer.rgb32to8(im);
      im = forceGray(im);
      im = coerceAlpha(im, alpha);
      return im;
      }

    // Placeholder for 16 to 8 without alpha or RGB
    if(bits >= 8)
      return im;

    // make sure we are working with direct samples
    im = enforceDirect(im);
    // Only the first band is kept, so any alpha band is dropped on the sub-8-bit path.
    if(im.getSampleModel().getNumBands() > 1)
      {
      ParameterBlock pb = new ParameterBlock();
      pb.addSource(im).add(new int []{0});
      im = JAI.create("bandselect", pb);
      }

    // 16 evenly spaced gray levels
    byte[] band = new byte[1<<4];
    // Sixteen gray levels spread evenly from 0 to 255 in steps of 17 form the palette, whatever
    // the requested bit count below 8.
    for (int j = 0; j < band.length; j++)
      band[j]=(byte)(j*17);

    // Map each 8 bit sample to the nearest level
    byte[] lut = new byte[1 << 8];
    for (int i = 0; i < lut.length; i++)
      {
      // Adding 8 before dividing by 17 rounds to the nearest level: 100 maps to 108 / 17 = 6,
      // which is gray 102, and 255 maps to 15.
      lut[i] = (byte)((i + 8) / 17);
      }
    LookupTableJAI lut_op = new LookupTableJAI(lut);

    // Create a colormodel for the new image
    ColorModel cm = new IndexColorModel(bits, band.length, band, band, band);

    ParameterBlock pb = new ParameterBlock();
    pb.addSource(im).add(lut_op);
    // The lookup writes the level index, and the layout hint labels those indices with the
    // 16-entry gray palette.
    return JAI.create("lookup", pb, layoutRHints(cm, null));
    }

  // Convert linear indexed gray image to direct color image
  public static RenderedImage lutGrayToDirect(RenderedImage im)
    {
    // Leave non-indexed images alone
    ColorModel cm = im.getColorModel();
    // Non-indexed images pass through unchanged; a color palette throws.
    if (!(cm instanceof IndexColorModel))
      return im;
    if (!ImgUtils.colorModelIsGray(cm))
      throw new RuntimeImgException(719);

    int sampleSize = ImgUtils.imBitDepth(im);
    IndexColorModel icm = (IndexColorModel)cm;

    // force a component model so JAI can process in non native terms
    if(!(im.getSampleModel() instanceof ComponentSampleModel)) 
      im = JAI.create("forcecomponent", im);

    // 4-bit gray palettes become 4-bit direct gray and always lose their alpha.
    if(sampleSize == 4)
      {
      im = coerceAlpha(im, ALPHA_NONE);
      ColorModel cm_new =
          new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                                new int [] {4}, false, false,
                                Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
      // A plain ramp needs no remapping: the indices already are the gray values, so only the
      // color model is replaced.
      if(ImgUtils.colorModelIsGrayRamp(icm))
        return JAI.create("setlayout", im, cm_new);

      byte gray[] = new byte[256];
      icm.getReds(gray);
      // Other 4-bit palettes map each index to its red value divided by 16, so 255 becomes 15 and
      // fits in 4 bits.
      for(int i = 0; i < gray.length; i++)
        gray[i] = (byte)((gray[i] & 0xFF) /16);

      // The palette is first replaced with the direct gray model so the following lookup reads the
      // index samples as plain values.
      im = JAI.create("setlayout", im, cm_new);
      im = JAI.create("lookup", im, new LookupTableJAI(gray));
      SampleModel sm = new ComponentSampleModel(DataBuffer.TYPE_BYTE, 
                                 im.getWidth(), im.getHeight(), 1,  
                                 im.getWidth(), new int [] {0});
      // The final layout declares one byte per pixel in a single band, matching the lookup output.
      return JAI.create("setlayout", im, cm_new, sm);  
      }
  
    ColorSpace cm_s =
          ColorSpace.getInstance(ColorSpace.CS_GRAY);
    ColorModel cm_new =
          new ComponentColorModel(cm_s,
                                  new int [] {8},
                                  false, false,
                                  Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

    // An 8-bit gray ramp without alpha only needs its color model replaced, since index and gray
    // value are equal.
    if(ALPHA_NONE == ImgUtils.getAlphaType(icm) && ImgUtils.colorModelIsGrayRamp(icm))
      return JAI.create("setlayout", im, cm_new);

    boolean has_alpha=false;
    if(ALPHA_NONE != ImgUtils.getAlphaType(icm))
      has_alpha = true;
 
    // One row maps indices to gray (the red entries) and an optional second row maps them to
    // alpha; the rows hold 256 entries, and only the palette's own entries are filled from it.
    byte map[][] = new byte [has_alpha?2:1][256];
    icm.getReds(map[0]);

    if(ALPHA_FULL == ImgUtils.getAlphaType(icm))
      {
      icm.getAlphas(map[1]);
      } 
    else if(icm.getTransparentPixel() != -1)
      {
      // A single transparent index becomes alpha 0 and every other index alpha 255.
      for(int i = 0; i < map[1].length; i++)
        map[1][i] = (byte)0xFF;
      map[1][icm.getTransparentPixel()] = 0;
      }

    // Swapping in a plain gray model before the lookup makes the operator treat the indices as
    // sample values.
    im = JAI.create("setlayout", im, cm_new);
   
    // Map indices to gray and alpha values
    im = JAI.create("lookup", im, new LookupTableJAI(map));
    cm_s =
          ColorSpace.getInstance(ColorSpace.CS_GRAY);
    cm_new =
          new ComponentColorModel(cm_s,
                                  has_alpha ? new int [] {8, 8} : new int [] {8},
                                  has_alpha, icm.isAlphaPremultiplied(), 
                                  has_alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE,
                                  DataBuffer.TYPE_BYTE);
    // The sample model puts gray in band 0 and alpha, when present, in band 1, interleaved one
    // byte per band.
    SampleModel sm = new ComponentSampleModel(DataBuffer.TYPE_BYTE, 
                                 im.getWidth(), im.getHeight(), 
                                 1, im.getWidth(),
                                 has_alpha ? new int [] {0,1} : new int [] {0});
    return JAI.create("setlayout", im, cm_new, sm);
    }

  // Convert direct gray image to indexed gray image
  public static RenderedImage directGrayToLUT(RenderedImage im)
    {
    // Leave indexed images alone
    ColorModel cm = im.getColorModel();
    // Color input throws, and indexed gray is returned as it is.
    if (!ImgUtils.colorModelIsGray(cm))
      throw new RuntimeImgException(719);
    if (cm instanceof IndexColorModel)
      return im;

    // Keep only the gray band
    int scnt = im.getSampleModel().getNumBands();
    // Only band 0 is kept, so any alpha band is dropped before building the palette.
    if(scnt > 1)
      {
      ParameterBlock pb = new ParameterBlock();
      pb.addSource(im).add(new int [] {0});
      im = JAI.create("bandselect", pb);
      cm = im.getColorModel();
      }
    int scale = ImgUtils.imBitDepth(cm);

    // An identity ramp of 2 to the power of the depth: an 8-bit image gets 256 entries where entry
    // i has gray value i, so the sample data is reused unchanged.
    byte[] band = new byte[1<<scale];
    for (int i = 0; i < band.length; i++)
      band[i]=(byte)i;

    cm = new IndexColorModel(scale, band.length, band, band, band);

    // setlayout swaps only the color model; the samples are read as indices from here on.
    return JAI.create("setlayout", im, cm);
    }

  // Copy a grayscale image into first three bands, when direct
  // just componentize to bands
  public static RenderedImage copyGrayToRGB(RenderedImage im)
    {
    // expand
    if(im.getColorModel() instanceof IndexColorModel)
      return expandLUTtoDiscreteRGB(im);

    // Source band for each destination band
    int[] select = null;
    // Band 0 is copied into red, green and blue, and band 1 becomes the fourth band when the image
    // carries full alpha.
    if(ALPHA_FULL == ImgUtils.getAlphaType(im))
      {
      select = new int[] {0, 0, 0, 1};
      } 
    else
      {
      select = new int[] {0, 0, 0};
      }

    ParameterBlock pb = new ParameterBlock();
    pb.addSource(im);
    pb.add(select);

    // Every output band takes band 0's sample size, so the declared model matches the copied data.
    int []bits = new int[select.length];
    int []bands = new int[select.length];
    for(int i = 0; i < bits.length; i++)
      {
      bits[i] = im.getSampleModel().getSampleSize(0);
      bands[i] = i;
      }

    ColorModel cm = im.getColorModel();
    int transType = cm.getTransparency();
    // The result is labelled sRGB and keeps the source's alpha flags and transfer type.
    return JAI.create("copyband", pb,
                      layoutRHints(new ComponentColorModel(
                                   ColorSpace.getInstance(ColorSpace.CS_sRGB),
                                   bits, cm.hasAlpha(),
                                   cm.isAlphaPremultiplied(), transType,
                                   cm.getTransferType()), null));
    }

  // Select first three bands
  public static RenderedImage selectThreeBands(RenderedImage im)
    {
    // Palettes are first expanded into direct bands so that a band selection has real color
    // samples to work on.
    if (im.getColorModel() instanceof IndexColorModel)
      im = expandLUTtoDiscreteRGB(im);

    // Bands past the third, usually alpha, are dropped; images with three or fewer bands are
    // returned as they are.
    if(ImgUtils.getExpandedNumBands(im)>3)
      return JAI.create("bandselect", im, new int [] {0,1,2});
    else
      return im;
    }

  // Clamp 16 bit samples to 8 bits
  public static RenderedImage reduceToByteSamples(RenderedImage im)
    {
    // Images whose first band is 8 bits or less are returned unchanged.
    SampleModel sm = im.getSampleModel();
    if(sm.getSampleSize(0) <= 8)
      return im;
    int[] comps = new int[sm.getNumBands()];
    for (int i = 0; i < comps.length; i++)
      comps[i] = 8;

    ColorModel cm = im.getColorModel();
    cm = new ComponentColorModel(cm.getColorSpace(),
             comps, cm.hasAlpha(), cm.isAlphaPremultiplied(),
             cm.getTransparency(), DataBuffer.TYPE_BYTE);
  
    // Each 16-bit value keeps only its high byte: 0xABCD becomes 0xAB. The table covers all 65536
    // inputs and is shared by every band.
    byte[] bmap = new byte[1<<16];
    for (int i = 0 ; i < bmap.length; i++)
      bmap[i] = (byte) ((i >> 8) & 0xFF);
    LookupTableJAI bmap_lut = new LookupTableJAI(bmap);

    ParameterBlock pb = new ParameterBlock();
    pb.addSource(im);
    pb.add(bmap_lut);
    return JAI.create("lookup", pb, layoutRHints(cm, null));
    }

  /**
   * Normalize source to r8g8b8 or r16g16b16.
   */
  public static RenderedImage enforceRGB(RenderedImage im,
                                         int bits, int interp,
                                         int alpha)
    {
    // Resolve required pixel interpretation
    if(bits <= 8)
      {
      // Depths of 8 or less must be palettes and deeper ones must be direct; asking for the other
      // form throws.
      if(INTERP_DIRECT == interp)
        throw new RuntimeImgException("Invalid depth & pixel interpretation",
                                      719);
      interp = INTERP_LUT;
      }
    else
      {
      if(INTERP_LUT == interp)
        throw new RuntimeImgException("Invalid depth & pixel interpretation",
                                      719);
      interp = INTERP_DIRECT;
      }

    // Resolve requested alpha rep
    if((alpha != ALPHA_NONE) && (ImgUtils.getAlphaType(im) == ALPHA_NONE))
      {
      // Alpha was asked for but the source has none, so depths above 24 drop the alpha share: 32
      // becomes 24 and 64 becomes 48.
      alpha = ALPHA_NONE;
      if(bits > 24)
        bits = bits * 3/4;
      }
    // Below 8 bits and at exactly 24 bits no alpha is kept.
    if(bits < 8)
      alpha = ALPHA_NONE;
    else if(bits == 24)
      alpha = ALPHA_NONE;

    // First convert color/alpha rep
    ColorSpace cs = im.getColorModel().getColorSpace();
    // Gray images become a gray palette when indexed output without alpha is wanted; otherwise
    // their gray band is copied into RGB.
    if(ColorSpace.TYPE_GRAY == cs.getType())
      {
      if((INTERP_LUT == interp) &&
         ((ImgUtils.getAlphaType(im)==ALPHA_NONE) || (alpha == ALPHA_NONE)))
        im = directGrayToLUT(im);
      else
        im = copyGrayToRGB(im);
      }
    else
    if(ColorSpace.TYPE_RGB != cs.getType())
      {
      // Color spaces other than gray and RGB are converted to opaque 8-bit sRGB.
      ColorModel cm = new ComponentColorModel(
                            ColorSpace.getInstance(ColorSpace.CS_sRGB),
                            new int [] {8, 8, 8},
                            false, false,
                            Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
      im = JAI.create("colorconvert", im, cm);
      } 

    // Convert sample layout
    int bits_cur = ImgUtils.imBitDepth(im);
    // Raising depth widens the palette for indexed output, expands palettes or gray to RGB bands,
    // or otherwise keeps three bands.
    if(bits > bits_cur)
      {
      if(INTERP_LUT == interp)
        im = expandLUT(im, bits);
      else
      if(im.getColorModel() instanceof IndexColorModel)
        im = expandLUTtoDiscreteRGB(im);
      else
      if(ImgUtils.colorModelIsGray(im.getColorModel()))
        im = copyGrayToRGB(im);
      else
        im = selectThreeBands(im);
      }
    else
    if(bits < bits_cur)
      {
      // Samples deeper than 32 bits per pixel are first cut to bytes, then this method is called
      // again, which now sees a depth of 32 or less.
      if(bits_cur > 32) // Handle 64
        {
        im = reduceToByteSamples(im);
        im = enforceRGB(im, bits, interp, alpha);
        }
      else
      if(bits < 16) // Placeholder for eventual 16 to 8 without alpha
        im = quantizeRGB(im, bits, alpha);
      else
        im = selectThreeBands(im);
      }
    else
    if((INTERP_LUT == interp) != (im.getColorModel() instanceof IndexColorModel))
      {
      // When the depth already matches but the form does not, gray switches to a palette, and
      // color keeps three bands and recurses if the depth then differs.
      if((INTERP_LUT == interp) && ImgUtils.colorModelIsGray(im.getColorModel()))
        im = directGrayToLUT(im);
      else
        {
        im = selectThreeBands(im);
        if(bits != ImgUtils.imBitDepth(im))
          im = enforceRGB(im, bits, interp, alpha);
        }
      }

    // Normalize alpha rep
    im = coerceAlpha(im, alpha);

    return im;
    } 

  // add entries to LUT
  public static RenderedImage expandLUT(RenderedImage im, int bits)
    {
    // Only palettes smaller than the requested depth are widened; direct images and palettes
    // already deep enough are returned.
    if((bits <= ImgUtils.imBitDepth(im))
    || !(im.getColorModel() instanceof IndexColorModel))
      return im;

    IndexColorModel icm = (IndexColorModel)(im.getColorModel());
    // Resample source
    im = JAI.create("forcecomponent", im);
 
    // Resample color model
    int sz = 1<<bits;
    // The arrays have 2 to the power of bits entries and only the old entries are filled, so
    // widening a 16-entry palette to 8 bits adds 240 entries of black.
    byte [] reds   = new byte[sz];
    icm.getReds(reds);
    byte [] greens = new byte[sz];
    icm.getGreens(greens);
    byte [] blues    = new byte[sz];
    icm.getBlues(blues);
    IndexColorModel cm = null;
    // Full alpha is carried over per entry; otherwise the old transparent index, or -1, is kept.
    if(ImgUtils.getAlphaType(icm)==ALPHA_FULL)
      {
      byte [] alphas = new byte[sz];
      icm.getAlphas(alphas);
      cm = new IndexColorModel(bits,
               sz, reds, greens, blues, alphas); 
      }
    else
      {
      int transparency = icm.getTransparentPixel();
      cm = new IndexColorModel(bits,
               sz, reds, greens, blues, transparency); 
      }

    // Replace color model
    im = JAI.create("setlayout", im, cm);

    // forcecomponent and setlayout leave the index values alone, so each pixel still names the
    // same color.
    return im;
  }

  /**
   * Expand linear indexed to discrete altho contiguous RGB image
   */
  public static RenderedImage expandLUTtoDiscreteRGB(RenderedImage im)
    {
    // Direct images and gray palettes with fewer than three expanded bands come back unchanged.
    if(!(im.getColorModel() instanceof IndexColorModel))
      return im;
    int bands = ImgUtils.getExpandedNumBands(im);

    // Gray palettes are left alone
    if(bands < 3)
      return im;

    // A single transparent index needs a fourth band to carry its transparency.
    IndexColorModel cm = (IndexColorModel)(im.getColorModel());
    // Add an alpha band for the transparent pixel
    if((cm.getTransparentPixel()!=-1) && (bands == 3))
      bands++;

    // Create lookup table for all bands
    byte map[][] = new byte[bands][cm.getMapSize()];
    cm.getReds(map[0]);
    cm.getGreens(map[1]);
    cm.getBlues(map[2]);
    // Full alpha comes straight from the palette; a single transparent index gives alpha 255
    // everywhere except 0 at that index.
    if(ImgUtils.getAlphaType(cm)==ALPHA_FULL)
      {
      cm.getAlphas(map[3]);
      }
    else
    if (ImgUtils.getAlphaType(cm)==ALPHA_PIXEL)
      {
      for(int k = 0; k < map[3].length; k++)
        map[3][k]=(byte)0xFF;
      map[3][cm.getTransparentPixel()] = 0; 
      }

    // The lookup turns each index into its red, green, blue and optional alpha values, giving a
    // direct image with three or four bands.
    return JAI.create("lookup", im, new LookupTableJAI(map));
    }

  // Change representation of transparency data
  public static RenderedImage coerceAlpha(RenderedImage im, int alpha)
    {
    // ALPHA_ALL returns the image as it is.
    if(ALPHA_ALL == alpha)
      return im;

    // alpha cm
    if(im.getColorModel() instanceof IndexColorModel)
      {
      IndexColorModel icm=(IndexColorModel)(im.getColorModel());
      // A palette without alpha is returned unchanged, so this method never adds transparency to a
      // palette.
      if(ImgUtils.getAlphaType(icm)==ALPHA_NONE)
        {
        // it has no alpha
        return im;
        }
      else
      if(alpha==ALPHA_FULL && ImgUtils.getAlphaType(icm)==ALPHA_PIXEL) 
        {
        // needs full alpha - it has indexed data
        // it needs to be transformed into continuos alpha
        int tp = icm.getTransparentPixel();
        // A single transparent index becomes a full alpha array: 255 everywhere and 0 at that
        // index.
        byte reds[] = new byte[icm.getMapSize()];
        icm.getReds(reds);
        byte greens[] = new byte[icm.getMapSize()];
        icm.getGreens(greens);
        byte blues[] = new byte[icm.getMapSize()];
        icm.getBlues(blues);
        byte alphas[] = new byte[icm.getMapSize()];
        for(int i = 0; i < alphas.length; i++)
          alphas[i]=(byte)0xFF;
        alphas[tp]=0;
        IndexColorModel cm = new IndexColorModel(icm.getPixelSize(),
                                 reds.length, reds, greens, blues, alphas);
        return JAI.create("setlayout", im, cm);
        }
      else
      if(alpha==ALPHA_PIXEL && ALPHA_FULL==ImgUtils.getAlphaType(icm))
        {
        // needs pixel alpha - it has continuos alpha 

        // fix alpha
        byte reds[] = new byte[icm.getMapSize()];
        // For full alpha changed to a single transparent index, partial alpha values are dropped
        // and only fully transparent entries stay transparent.
        icm.getReds(reds);
        byte greens[] = new byte[icm.getMapSize()];
        icm.getGreens(greens);
        byte blues[] = new byte[icm.getMapSize()];
        icm.getBlues(blues);
        byte alphas[] = new byte[icm.getMapSize()];
        icm.getAlphas(alphas);
        // Use first occurance of transparency
        // set transparent condition on others
        int tp = -1;
        byte remap [] = null;
        // The first entry with alpha 0 becomes the transparent index; later ones are recorded in
        // remap so their pixels can be pointed at it.
        for(int k = 0; k < alphas.length; k++)
          if(alphas[k] == 0)
            {
            if(tp == -1)
              tp = k;
            else
              {
              if(null == remap)
                {
                remap = new byte[icm.getMapSize()];
                for(int i = 0; i < remap.length; i++)
                  remap[i] = (byte)i;
                }
              remap[k] = (byte)tp;
              }
            }

        // Reading the indices as gray samples lets the lookup replace each extra transparent index
        // with the first one.
        if(null != remap)
          {
          // Remap all other fully transparent entries
          // to the single transparent pixel
          int [] t = {im.getSampleModel().getSampleSize(0)};
          im = JAI.create("setlayout", im,
                           new ComponentColorModel(
                           ColorSpace.getInstance(ColorSpace.CS_GRAY),
                           t, false, false,
                           Transparency.OPAQUE, DataBuffer.TYPE_BYTE));
          im = JAI.create("lookup", im, new LookupTableJAI(remap));
          }
        // When no entry had alpha 0, tp stays -1 and the new palette has no transparent pixel.
        IndexColorModel cm = new IndexColorModel(icm.getPixelSize(),
                                 reds.length, reds, greens, blues, tp);
        return JAI.create("setlayout", im, cm);
 
        }
      else
      if(ImgUtils.getAlphaType(icm)!=alpha)
        {

        // Any other mismatch rebuilds the palette with color only, dropping alpha.
        byte reds[] = new byte[icm.getMapSize()];
        byte greens[] = new byte[icm.getMapSize()];
        byte blues[] = new byte[icm.getMapSize()];
        icm.getReds(reds);
        icm.getGreens(greens);
        icm.getBlues(blues);
        // just remove alpha
        IndexColorModel cm = new IndexColorModel(icm.getPixelSize(),
                                 reds.length, reds, greens, blues);
        return JAI.create("setlayout", im, cm);
        }
      return im;
      }

    // direct cm
    if(alpha == ALPHA_NONE)
      {
      // For direct images only ALPHA_NONE acts: RGBA keeps three bands and gray+alpha keeps band
      // 0; direct images with the other alpha requests are returned as they are.
      int bands = ImgUtils.getExpandedNumBands(im);
      // Only rgb and gray 
      if(bands>3)
        im = selectThreeBands(im);
      else 
      if(bands == 2)
        im=JAI.create("bandselect", im, new int [] {0});
      }

    return im;
    }

  /**
   * Quantize an RGB image to a 4 or 8 bit palette.
   */
  public static RenderedImage quantizeRGB(RenderedImage im,
                                          int bits, int alpha)
    {
    // An image already at the requested depth is returned, and more than 8 bits throws.
    ColorModel cm = im.getColorModel();
    if (ImgUtils.imBitDepth(im) == bits)
      return im;

    else
    if (bits > 8)
      throw new RuntimeImgException(719);

    // Samples deeper than 32 bits per pixel are first brought to 32-bit RGBA.
    if(ImgUtils.imBitDepth(im) > 32) // Handle 64
      im = enforceRGB(im, 32, INTERP_DIRECT, alpha);

    // Palettes are expanded first so the quantizers always see direct RGB or RGBA.
    im = expandLUTtoDiscreteRGB(im);
    // Requests above 4 bits get an 8-bit palette; 4 bits and below get the 16-entry palette.
    return  bits > 4 ? rgb8Quantize(im, alpha) : rgb4Quantize(im);
    }

  /**
   * Translate the image so that its origin is at 0,0
   */
  public static RenderedImage homeImage(RenderedImage im)
    {
    // Translating by the negated minimum puts the top-left corner at 0,0; an image already there
    // is returned unchanged.
    int im_minx = im.getMinX();
    int im_miny = im.getMinY();

    if((0 == im_minx) && (0 == im_miny))
      return im;

    ParameterBlock pb = new ParameterBlock();
    pb.addSource(im);
    pb.add((float)-im_minx).add((float)-im_miny);
    return JAI.create("translate", pb);
    }

   /**
   * Ensure that the rendered image has a sample analog to
   * direct color.
   */
  public static RenderedImage enforceDirect(RenderedImage im)
    {
    // Gray images become direct 8-bit gray, or stay direct at a higher depth, and color palettes
    // become direct RGB or RGBA bands.
    if (ImgUtils.colorModelIsGray(im.getColorModel()))
      im = expandGraySamples(im, 8);
    else
    if (im.getColorModel() instanceof IndexColorModel)
      im = CvtOps.expandLUTtoDiscreteRGB(im);
    return im;
    }

/**************************************************************/
/*** Internal operations                                    ***/
/**************************************************************/

  // create byte rgb indexed images
  private static RenderedImage rgb8Quantize(RenderedImage im, int alpha)
    {
    // Without a quantize property, error diffusion with the 4-9-6 color cube is used.
    int dither = 1;
    Object quantize_present = im.getProperty("im_quantize_method");
    if (quantize_present != null &&
	               quantize_present != java.awt.Image.UndefinedProperty)
      {
      String quantize_method =(String) quantize_present;
      // Median cut reads its color count from im_quantize_argument, defaulting to 1, and uses the
      // 32-to-8 quantizer only when the image keeps full alpha.
      if(quantize_method.equals("median_cut"))
        {
        int ncolors = 1;
        Object num_colors_prop = im.getProperty("im_quantize_argument");
        if (num_colors_prop != null && 
	    num_colors_prop != java.awt.Image.UndefinedProperty)
          ncolors=((Integer)num_colors_prop).intValue();
        // The accurate speed setting in im_tparams turns on the bitrev flag passed to the
        // quantizer.
        boolean bitrev = CvtOps.getTParamsField(im, CvtCommand.TPARAMS_QUANTIZE_SPEED) == CvtCommand.TPARAMS_QUANTIZE_SPEED_ACCURATE;
        im = coerceAlpha(im, alpha);
        if(ImgUtils.getAlphaType(im)!=ALPHA_FULL)
          return MedianCutQuantizer.rgb24to8(im, bitrev, ncolors);
        else
          return MedianCutQuantizer.rgb32to8(im, ncolors);
        }
      else
      if(quantize_method.equals("octree"))
        {
        int ncolors = 1;
        Object num_colors_prop = im.getProperty("im_quantize_argument");
        if (num_colors_prop != null && 
	    num_colors_prop != java.awt.Image.UndefinedProperty)
          ncolors=((Integer)num_colors_prop).intValue();
        boolean bitrev = CvtOps.getTParamsField(im, CvtCommand.TPARAMS_QUANTIZE_SPEED) == CvtCommand.TPARAMS_QUANTIZE_SPEED_ACCURATE;
        // Octree requests also use the median cut quantizer, always on the alpha-free image.
        return MedianCutQuantizer.rgb24to8
                    (coerceAlpha(im, ALPHA_NONE), bitrev, ncolors);
        }
      else
        dither = quantize_method.equals("ordered_dither") ? 0 : 1;
      }

    // Both dither paths drop alpha, so they produce an opaque palette.
    im = coerceAlpha(im, ALPHA_NONE);
    ParameterBlock pb = new ParameterBlock();

    // reduce to the 4-9-6 color cube in rgb space with dithering
    ColorCube cube = ColorCube.BYTE_496;
    // The 4-9-6 cube holds 4 x 9 x 6 = 216 colors, which fit in the 256-entry palette built below.
    pb.addSource(im).add(cube);
    if(dither == 1)
      pb.add(KernelJAI.ERROR_FILTER_FLOYD_STEINBERG);
    else
      pb.add(KernelJAI.DITHER_MASK_443);

    // make a color model
    byte rgb [] [] = new byte[3][256]; // Just rgb
    // Cube entries are copied in from the adjusted offset, so the palette index written by the
    // operator names the matching color.
    int offset = cube.getAdjustedOffset();
    int numColors = ((LookupTableJAI)cube).getNumEntries();
    for (int i = 0; i < rgb.length; i++)
      {
      System.arraycopy(((LookupTableJAI)cube).getByteData(i), 0,
                   rgb[i], offset, numColors);
      } 
    IndexColorModel cm = new IndexColorModel(8, rgb[0].length, rgb[0], rgb[1], rgb[2]);

    // The sample model holds one byte per pixel for the palette index.
    SampleModel sm =
       RasterFactory.createPixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
                  im.getWidth(), im.getHeight(), 1);

    // dither
    RenderedOp bi = null;
    // ordered_dither uses a 4x4x3 dither mask; all other methods use Floyd-Steinberg error
    // diffusion.
    if(dither == 0)
      bi = JAI.create("ordereddither", pb, layoutRHints(cm, sm));
    else 
      bi = JAI.create("errordiffusion", pb, layoutRHints(cm, sm));

    return bi;
    }

  // create byte rgb4 indexed images
  private static RenderedImage rgb4Quantize(RenderedImage im)
    {
    // Octree and median cut both use the 4-bit quantizer; any other method falls through to error
    // diffusion.
    Object quantize_present = im.getProperty("im_quantize_method");
    if (quantize_present != null &&
	               quantize_present != java.awt.Image.UndefinedProperty)
      {
      String quantize_method =(String)quantize_present;
      if(quantize_method.equals("octree") ||
         quantize_method.equals("median_cut"))
        {
        int ncolors = 1;
        Object num_colors_prop = im.getProperty("im_quantize_argument");
        if (num_colors_prop != null && 
	    num_colors_prop != java.awt.Image.UndefinedProperty)
           ncolors=((Integer)num_colors_prop).intValue();
        // bitrev defaults to true and follows the accurate speed setting only when im_tparams is
        // present.
        boolean bitrev = true;
        Object bit_fill_prop = im.getProperty("im_tparams");
        if (bit_fill_prop != null && 
	    bit_fill_prop != java.awt.Image.UndefinedProperty)
           bitrev = CvtOps.getTParamsField(im, CvtCommand.TPARAMS_QUANTIZE_SPEED) == CvtCommand.TPARAMS_QUANTIZE_SPEED_ACCURATE;
        return MedianCutQuantizer.rgb24to4(
                       coerceAlpha(im, ALPHA_NONE), bitrev, ncolors);
        } 
      }

    im = coerceAlpha(im, ALPHA_NONE);

    ParameterBlock pb = new ParameterBlock();

    // reduce to the 2-3-2 color cube in rgb space with dithering
    ColorCube cube = ColorCube.createColorCube(DataBuffer.TYPE_BYTE, new int[] { 2, 3, 2 });
    // The 2-3-2 cube holds 12 colors, leaving 4 of the 16 palette entries unused.
    pb.addSource(im).add(cube);
    pb.add(KernelJAI.ERROR_FILTER_FLOYD_STEINBERG);

    // make a color model
    byte rgb [][] = new byte[3][16]; // Just rgb
    // Cube entries go in from the adjusted offset so each written index names its cube color.
    int offset = cube.getAdjustedOffset();
    int numColors = ((LookupTableJAI)cube).getNumEntries();
    for (int i = 0; i < rgb.length; i++)
      {
      System.arraycopy(((LookupTableJAI)cube).getByteData(i), 0,
                   rgb[i], offset, numColors); 
      }
    // A 4-bit palette of 16 entries; entries the cube does not fill stay black.
    IndexColorModel cm = new IndexColorModel(4, rgb[0].length,
                               rgb[0], rgb[1], rgb[2]);

    // Only the color model is set, so the operator picks the sample layout itself.
    return JAI.create("errordiffusion", pb, layoutRHints(cm, null));
    } 


  // RHints stubs
  private static RenderingHints layoutRHints(ImageLayout layout)
    {
    // Wraps a ready layout in a rendering hint.
    return new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);
    }

  private static RenderingHints layoutRHints(ColorModel cm,
                                             SampleModel sm)
    {
    // Only the non-null models are set, so the operator works out the rest of the layout.
    ImageLayout layout = new ImageLayout();
    if(null != cm)
      layout.setColorModel(cm);
    if(null != sm)
      layout.setSampleModel(sm);	
    return new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);
    }

  // Compute the number of bits needed for the specified number of colors
  private static int numColorsToBits(int numColors)
    {
    // Counts the bits needed to index numColors entries: 256 gives 8 and 257 gives 9, and 1 or
    // less gives 0.
    int bits = 0;
    numColors--;
    while (numColors > 0)
      {
      numColors = (numColors & 0x7fffffff) >> 1;
      bits++;
      }
    return bits;
    }

  private static boolean hasTParams(RenderedImage im, int param)
                {
                // True when any bit of the mask is set in the im_tparams Integer; an absent
                // property gives false.
                Object status = im.getProperty("im_tparams");
                if ((null == status) ||
                    (Image.UndefinedProperty == status))
                  return false;
                else
                  {
                  if ((((Integer)status).intValue() & param) != 0)
                    return true;
                  else
                    return false;
                  }
                }

  private static int getTParams(RenderedImage im, int param)
                {
                // Returns the masked bits unshifted, so the result must be compared with values at
                // the same bit position; an absent property gives 0.
                Object status = im.getProperty("im_tparams");
                if ((null == status) ||
                    (Image.UndefinedProperty == status))
                  return 0;
                else
                  return (((Integer)status).intValue() & param);
                }

  // Extract the bit field selected by the mask, shifted down
  private static int getTParamsField(RenderedImage im, int param)
                {
                // Like getTParams, but shifted down to the field's lowest bit: mask 0x30 with
                // status 0x25 gives 0x20, shifted by 4 to 2.
                Object status = im.getProperty("im_tparams");
                if ((null == status) ||
                    (Image.UndefinedProperty == status))
                  return 0;
                else
		  {
                  // An absent property or empty field returns 0, the default choice for each
                  // caller.
                  int retval = (((Integer)status).intValue() & param);
		  if(retval == 0)
		    return 0;
		  // Walk thru bit array
		  // until field found
                  for(int shift = 0; shift < 24; shift++)
		    {
		    // Only the low 24 bits are searched, so a mask whose lowest set bit is higher returns
		    // 0.
		    if((1 == (0x1 & (param >>> shift))))
		      {
		      return (retval>>>shift);
		      }
		    }
		  return 0;
		  }
                }



/**************************************************************/
/*** ImageOps-style operations (JAI-like API)               ***/
/**************************************************************/

  public static RenderedImage convolveOp(RenderedImage im, 
                                         KernelJAI kernel)
    {
    // Copying edge pixels outward gives the kernel samples past the border, so the output keeps
    // the source size.
    RenderingHints hints =
      new RenderingHints(JAI.KEY_BORDER_EXTENDER,
                         BorderExtender.createInstance(
                           BorderExtender.BORDER_COPY));
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(im).add(kernel);
    return JAI.create("convolve", pb, hints);
    }

  /**
   * Same border handling for unsharp masking; gain is passed with the kernel in that order.
   */
  public static RenderedImage unsharpOp(RenderedImage im, 
                                        KernelJAI kernel, 
                                        float gain)
    {
    RenderingHints hints =
      new RenderingHints(JAI.KEY_BORDER_EXTENDER,
                         BorderExtender.createInstance(
                           BorderExtender.BORDER_COPY));
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(im).add(kernel).add(gain);
    return JAI.create("unSharpMask", pb, hints);
    }

  /**
   * Passes per-band min, max and replacement arrays straight to JAI threshold.
   */
  public static RenderedImage thresholdOp(RenderedImage im,
                                          double[] min, double[] max, double[] constants)
    {
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(im).add(min).add(max).add(constants);
    return JAI.create("threshold", pb);
    }

  public static RenderedImage histogramOp(RenderedImage im,
                                          Histogram hist)
    {
    // The ROI covers the whole image and both sampling periods are 1, so every pixel is counted;
    // JAI attaches the histogram to the result as a property.
    ROIShape roi = new ROIShape(new Rectangle(im.getWidth(), im.getHeight()));
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(im).add(roi);
    pb.add(1); // Set the X sampling period
    pb.add(1); // Set the Y sampling period
    return JAI.create("histogram", pb);
    }

  public static KernelJAI getGaussianKernel(int kernelSz)
    {
    // create kernel
    int dim = 2*kernelSz+1;
    // Weights follow exp(-(i - k)^2 / k^2) with k = kernelSz at the center index.
    float v = 1.0F / (kernelSz*kernelSz);
    float[] data = new float[dim];
    float total = (float)0;
    for (int i=0; i<dim; i++) 
      {
      // For kernelSz 1 the raw weights are e^-1, 1 and e^-1, about 0.368, 1 and 0.368.
      float val = (float)(Math.exp(-(i-kernelSz)*(i-kernelSz)*v));
      data[i] = val;
      total += val;
      }
    // Dividing by the total makes the weights sum to 1: 0.368, 1, 0.368 become about 0.212, 0.576
    // and 0.212.
    v = (float)1.0/total;
    for (int i=0; i<dim; i++)
      data[i] *= v;
    // The same data is used for both axes, giving a separable square kernel of width 2k+1 with its
    // center at k, k.
    return new KernelJAI(dim, dim, kernelSz, kernelSz, data, data);
    }

  }
