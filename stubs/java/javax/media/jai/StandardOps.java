/*
 * Part of the stand-in for Java Advanced Imaging: the standard operations
 * that the image library creates by name (crop, rotate, transpose, scale,
 * translate, lookup, binarize, bandcombine, bandselect, colorconvert,
 * threshold, ordereddither, errordiffusion, convolve, unsharpmask, histogram,
 * stream, filestore). Each computes its result at once into one raster;
 * Java 2D does the band combining (BandCombineOp), color conversion
 * (ColorConvertOp) and convolution (ConvolveOp). A layout hint (JAI.KEY_IMAGE_LAYOUT) gives the result's
 * color model and sample model where the operation allows.
 */
package javax.media.jai;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BandCombineOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Kernel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;

import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;

final class StandardOps
{
  private StandardOps()
  {
  }

  static void register(OperationRegistry r)
  {
    Object[][] ops = {
      {"crop", (RenderedImageFactory) StandardOps::crop},
      {"translate", (RenderedImageFactory) StandardOps::translate},
      {"transpose", (RenderedImageFactory) StandardOps::transpose},
      {"scale", (RenderedImageFactory) StandardOps::scale},
      {"rotate", (RenderedImageFactory) StandardOps::rotate},
      {"lookup", (RenderedImageFactory) StandardOps::lookup},
      {"binarize", (RenderedImageFactory) StandardOps::binarize},
      {"bandcombine", (RenderedImageFactory) StandardOps::bandCombine},
      {"bandselect", (RenderedImageFactory) StandardOps::bandSelect},
      {"colorconvert", (RenderedImageFactory) StandardOps::colorConvert},
      {"threshold", (RenderedImageFactory) StandardOps::threshold},
      {"ordereddither", (RenderedImageFactory) StandardOps::orderedDither},
      {"errordiffusion", (RenderedImageFactory) StandardOps::errorDiffusion},
      {"convolve", (RenderedImageFactory) StandardOps::convolve},
      {"unsharpmask", (RenderedImageFactory) StandardOps::unsharpMask},
      {"histogram", (RenderedImageFactory) StandardOps::histogram},
      {"stream", (RenderedImageFactory) StandardOps::stream},
      {"filestore", (RenderedImageFactory) StandardOps::fileStore}};
    for (Object[] op : ops)
    {
      r.registerFactory("rendered", (String) op[0], "", op[1]);
    }
  }

  // ---- helpers

  private static RenderedImage src(ParameterBlock pb)
  {
    return (RenderedImage) pb.getSource(0);
  }

  private static float f(ParameterBlock pb, int i)
  {
    return ((Number) pb.getObjectParameter(i)).floatValue();
  }

  private static Object param(ParameterBlock pb, int i, Object dflt)
  {
    return i < pb.getNumParameters() && pb.getObjectParameter(i) != null ? pb.getObjectParameter(i) : dflt;
  }

  private static ImageLayout layout(RenderingHints h)
  {
    return h == null ? null : (ImageLayout) h.get(JAI.KEY_IMAGE_LAYOUT);
  }

  private static Rectangle bounds(RenderedImage im)
  {
    return new Rectangle(im.getMinX(), im.getMinY(), im.getWidth(), im.getHeight());
  }

  /** A copy of the image's data over its bounds. */
  private static WritableRaster data(RenderedImage im)
  {
    WritableRaster r = Raster.createWritableRaster(
      im.getSampleModel().createCompatibleSampleModel(im.getWidth(), im.getHeight()),
      new Point(im.getMinX(), im.getMinY()));
    return im.copyData(r);
  }

  /**
   * A raster over the bounds for the result: of the layout's sample model if
   * it has one, else of the source's if that is component-based with the
   * bands and data type wanted, else pixel-interleaved.
   */
  private static WritableRaster dest(RenderedImage src, ImageLayout l, int bands, int type, Rectangle b)
  {
    SampleModel sm = l != null && l.isValid(ImageLayout.SAMPLE_MODEL_MASK) ? l.getSampleModel(null) : null;
    if (sm == null)
    {
      SampleModel s = src.getSampleModel();
      sm = s instanceof ComponentSampleModel && s.getNumBands() == bands && s.getDataType() == type
           ? s : RasterFactory.createPixelInterleavedSampleModel(type, b.width, b.height, bands);
    }
    return Raster.createWritableRaster(sm.createCompatibleSampleModel(b.width, b.height), b.getLocation());
  }

  /** The layout's color model, else the source's if it fits the raster, else a component one. */
  private static ColorModel cm(RenderedImage src, ImageLayout l, Raster r)
  {
    if (l != null && l.isValid(ImageLayout.COLOR_MODEL_MASK))
    {
      return l.getColorModel(null);
    }
    ColorModel c = src.getColorModel();
    if (c != null && c.isCompatibleSampleModel(r.getSampleModel()))
    {
      return c;
    }
    return ImageCodec.createComponentColorModel(r.getSampleModel());
  }

  /**
   * A BufferedImage over a raster at 0,0 (the Java 2D operations work on
   * these) with the image's color model, or a component one if that does not fit.
   */
  private static BufferedImage image(RenderedImage s, WritableRaster r)
  {
    ColorModel c = s.getColorModel();
    if (c == null || !c.isCompatibleRaster(r))
    {
      c = ImageCodec.createComponentColorModel(r.getSampleModel());
    }
    return new BufferedImage(c, r, c.isAlphaPremultiplied(), null);
  }

  private static RenderedImage result(WritableRaster r, ColorModel cm, RenderedImage src)
  {
    return new RasterImage(r, cm, src);
  }

  private static int maxValue(Raster r, int band)
  {
    int bits = r.getSampleModel().getSampleSize(band);
    return r.getTransferType() == DataBuffer.TYPE_SHORT ? Short.MAX_VALUE
           : bits >= 31 ? Integer.MAX_VALUE : (1 << bits) - 1;
  }

  private static int clamp(double v, int max)
  {
    long l = Math.round(v);
    return (int) (l < 0 ? 0 : l > max ? max : l);
  }

  // ---- geometric operations

  /** crop(src; float x, y, width, height): the rectangle, at its place. */
  static RenderedImage crop(ParameterBlock pb, RenderingHints h)
  {
    RenderedImage s = src(pb);
    Rectangle r = new Rectangle2D.Float(f(pb, 0), f(pb, 1), f(pb, 2), f(pb, 3)).getBounds();
    if (!bounds(s).contains(r))
    {
      throw new IllegalArgumentException("crop: rectangle " + r + " not within the image");
    }
    WritableRaster wr = Raster.createWritableRaster(
      s.getSampleModel().createCompatibleSampleModel(r.width, r.height), r.getLocation());
    return result(s.copyData(wr), s.getColorModel(), s);
  }

  /** translate(src; float dx, dy): the image moved by whole pixels. */
  static RenderedImage translate(ParameterBlock pb, RenderingHints h)
  {
    RenderedImage s = src(pb);
    WritableRaster wr = data(s);
    return result(wr.createWritableTranslatedChild(s.getMinX() + Math.round(f(pb, 0)),
                                                   s.getMinY() + Math.round(f(pb, 1))), s.getColorModel(), s);
  }

  /** transpose(src, TransposeType): flipped or turned by quarters, at the source's origin. */
  static RenderedImage transpose(ParameterBlock pb, RenderingHints h)
  {
    RenderedImage s = src(pb);
    TransposeType t = (TransposeType) pb.getObjectParameter(0);
    Raster in = data(s);
    int w = s.getWidth();
    int ht = s.getHeight();
    int x0 = s.getMinX();
    int y0 = s.getMinY();
    boolean turn = t == TransposeDescriptor.ROTATE_90 || t == TransposeDescriptor.ROTATE_270
                   || t == TransposeDescriptor.FLIP_DIAGONAL || t == TransposeDescriptor.FLIP_ANTIDIAGONAL;
    int dw = turn ? ht : w;
    int dh = turn ? w : ht;
    WritableRaster out = Raster.createWritableRaster(s.getSampleModel().createCompatibleSampleModel(dw, dh),
                                                     new Point(x0, y0));
    Object px = null;
    for (int y = 0; y < ht; y++)
    {
      for (int x = 0; x < w; x++)
      {
        int dx, dy;
        switch (t.getValue())
        {
        case 0: dx = x; dy = ht - 1 - y; break;              // FLIP_VERTICAL
        case 1: dx = w - 1 - x; dy = y; break;               // FLIP_HORIZONTAL
        case 2: dx = y; dy = x; break;                       // FLIP_DIAGONAL
        case 3: dx = ht - 1 - y; dy = w - 1 - x; break;      // FLIP_ANTIDIAGONAL
        case 4: dx = ht - 1 - y; dy = x; break;              // ROTATE_90
        case 5: dx = w - 1 - x; dy = ht - 1 - y; break;      // ROTATE_180
        default: dx = y; dy = w - 1 - x;                     // ROTATE_270
        }
        px = in.getDataElements(x0 + x, y0 + y, px);
        out.setDataElements(x0 + dx, y0 + dy, px);
      }
    }
    return result(out, s.getColorModel(), s);
  }

  /**
   * The source resampled through the transform into the destination bounds:
   * each destination pixel centre mapped back into the source and
   * interpolated there, the source extended by copying its edges; with clip,
   * pixels that map outside the source are 0. (Resampled here rather than by
   * AffineTransformOp, which draws gray and 16-bit images through sRGB and so
   * changes their samples.)
   */
  private static RenderedImage affine(RenderedImage s, AffineTransform t, Interpolation interp, Rectangle d,
                                      boolean clip)
  {
    Raster in = data(s);
    int w = s.getWidth();
    int h = s.getHeight();
    int nb = in.getNumBands();
    float[] src = in.getPixels(s.getMinX(), s.getMinY(), w, h, (float[]) null);
    WritableRaster out = Raster.createWritableRaster(
      s.getSampleModel().createCompatibleSampleModel(d.width, d.height), d.getLocation());
    AffineTransform inv;
    try
    {
      inv = t.createInverse();
    }
    catch (java.awt.geom.NoninvertibleTransformException e)
    {
      throw new IllegalArgumentException(e);
    }
    int type = interp.getType();
    int taps = type == Interpolation.INTERP_NEAREST ? 1 : type == Interpolation.INTERP_BILINEAR ? 2 : 4;
    double a = type == Interpolation.INTERP_BICUBIC_2 ? -1.0 : -0.5;
    double[] pt = new double[2];
    double[] wx = new double[taps];
    double[] wy = new double[taps];
    float[] row = new float[d.width * nb];
    for (int dy = 0; dy < d.height; dy++)
    {
      java.util.Arrays.fill(row, 0);
      for (int dx = 0; dx < d.width; dx++)
      {
        pt[0] = d.x + dx + 0.5;
        pt[1] = d.y + dy + 0.5;
        inv.transform(pt, 0, pt, 0, 1);
        double sx = pt[0] - s.getMinX() - 0.5;
        double sy = pt[1] - s.getMinY() - 0.5;
        if (clip && (sx < -0.5 || sy < -0.5 || sx >= w - 0.5 || sy >= h - 0.5))
        {
          continue;
        }
        int ix = taps == 1 ? (int) Math.floor(sx + 0.5) : (int) Math.floor(sx) - (taps == 4 ? 1 : 0);
        int iy = taps == 1 ? (int) Math.floor(sy + 0.5) : (int) Math.floor(sy) - (taps == 4 ? 1 : 0);
        weights(sx - Math.floor(sx), taps, a, wx);
        weights(sy - Math.floor(sy), taps, a, wy);
        for (int b = 0; b < nb; b++)
        {
          double v = 0;
          for (int j = 0; j < taps; j++)
          {
            int yy = Math.max(0, Math.min(h - 1, iy + j));
            for (int i = 0; i < taps; i++)
            {
              int xx = Math.max(0, Math.min(w - 1, ix + i));
              v += wx[i] * wy[j] * src[(yy * w + xx) * nb + b];
            }
          }
          row[dx * nb + b] = clamp(v, maxValue(in, b));
        }
      }
      out.setPixels(d.x, d.y + dy, d.width, 1, row);
    }
    return result(out, s.getColorModel(), s);
  }

  /** The weights of the taps at a fraction f past the second tap (first for 1 and 2 taps). */
  private static void weights(double f, int taps, double a, double[] wt)
  {
    if (taps == 1)
    {
      wt[0] = 1;
    }
    else if (taps == 2)
    {
      wt[0] = 1 - f;
      wt[1] = f;
    }
    else
    {
      for (int i = 0; i < 4; i++)
      {
        double x = Math.abs(f - (i - 1));
        wt[i] = x <= 1 ? ((a + 2) * x - (a + 3)) * x * x + 1
                : x < 2 ? ((a * x - 5 * a) * x + 8 * a) * x - 4 * a : 0;
      }
    }
  }

  /**
   * scale(src; float xScale, yScale, xTrans, yTrans, Interpolation): x maps
   * to x * xScale + xTrans; the bounds' edges are rounded to whole pixels.
   */
  static RenderedImage scale(ParameterBlock pb, RenderingHints h)
  {
    RenderedImage s = src(pb);
    float sx = f(pb, 0);
    float sy = f(pb, 1);
    float tx = pb.getNumParameters() > 2 ? f(pb, 2) : 0;
    float ty = pb.getNumParameters() > 3 ? f(pb, 3) : 0;
    Interpolation in = (Interpolation) param(pb, 4, Interpolation.getInstance(Interpolation.INTERP_NEAREST));
    int x0 = (int) Math.ceil(s.getMinX() * sx + tx - 0.5);
    int y0 = (int) Math.ceil(s.getMinY() * sy + ty - 0.5);
    int x1 = (int) Math.ceil((s.getMinX() + s.getWidth()) * sx + tx - 0.5);
    int y1 = (int) Math.ceil((s.getMinY() + s.getHeight()) * sy + ty - 0.5);
    AffineTransform t = new AffineTransform(sx, 0, 0, sy, tx, ty);
    return affine(s, t, in, new Rectangle(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0)), false);
  }

  /**
   * rotate(src; float xOrigin, yOrigin, angle, Interpolation): turned by the
   * angle (radians, clockwise on the screen) about the origin; the bounds
   * hold the whole turned image, the corners filled with zeros.
   */
  static RenderedImage rotate(ParameterBlock pb, RenderingHints h)
  {
    RenderedImage s = src(pb);
    AffineTransform t = AffineTransform.getRotateInstance(f(pb, 2), f(pb, 0), f(pb, 1));
    Interpolation in = (Interpolation) param(pb, 3, Interpolation.getInstance(Interpolation.INTERP_NEAREST));
    Rectangle2D b = t.createTransformedShape(bounds(s)).getBounds2D();
    int x0 = (int) Math.floor(b.getMinX() + 1e-4);
    int y0 = (int) Math.floor(b.getMinY() + 1e-4);
    int x1 = (int) Math.ceil(b.getMaxX() - 1e-4);
    int y1 = (int) Math.ceil(b.getMaxY() - 1e-4);
    return affine(s, t, in, new Rectangle(x0, y0, x1 - x0, y1 - y0), true);
  }

  // ---- point operations

  /**
   * lookup(src, LookupTableJAI): each band through its table (one table for
   * all bands, or one band through each table giving as many bands); the
   * result has the table's data type.
   */
  static RenderedImage lookup(ParameterBlock pb, RenderingHints h)
  {
    RenderedImage s = src(pb);
    LookupTableJAI t = (LookupTableJAI) pb.getObjectParameter(0);
    Raster in = data(s);
    int sb = in.getNumBands();
    int db = sb == 1 ? t.getNumBands() : sb;
    WritableRaster out = dest(s, layout(h), db, t.getDataType(), bounds(s));
    int w = s.getWidth();
    int[] row = new int[w * sb];
    int[] o = new int[w * db];
    for (int y = 0; y < s.getHeight(); y++)
    {
      in.getPixels(s.getMinX(), s.getMinY() + y, w, 1, row);
      for (int x = 0; x < w; x++)
      {
        for (int b = 0; b < db; b++)
        {
          o[x * db + b] = t.lookup(b, row[x * sb + (sb == 1 ? 0 : b)]);
        }
      }
      out.setPixels(s.getMinX(), s.getMinY() + y, w, 1, o);
    }
    return result(out, cm(s, layout(h), out), s);
  }

  /** binarize(src, Double threshold): a one-bit image, 1 where band 0 is at least the threshold. */
  static RenderedImage binarize(ParameterBlock pb, RenderingHints h)
  {
    RenderedImage s = src(pb);
    double th = ((Number) pb.getObjectParameter(0)).doubleValue();
    Raster in = data(s);
    WritableRaster out = Raster.createWritableRaster(
      new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, s.getWidth(), s.getHeight(), 1),
      new Point(s.getMinX(), s.getMinY()));
    double[] row = new double[s.getWidth()];
    int[] o = new int[row.length];
    for (int y = s.getMinY(); y < s.getMinY() + s.getHeight(); y++)
    {
      in.getSamples(s.getMinX(), y, row.length, 1, 0, row);
      for (int x = 0; x < row.length; x++)
      {
        o[x] = row[x] >= th ? 1 : 0;
      }
      out.setSamples(s.getMinX(), y, row.length, 1, 0, o);
    }
    ImageLayout l = layout(h);
    ColorModel c = l != null && l.isValid(ImageLayout.COLOR_MODEL_MASK) ? l.getColorModel(null)
                   : new IndexColorModel(1, 2, new byte[] {0, -1}, new byte[] {0, -1}, new byte[] {0, -1});
    return result(out, c, s);
  }

  /**
   * bandcombine(src; double[][] matrix): band i = sum over j of
   * matrix[i][j] * band j, plus matrix[i][bands] if given; by BandCombineOp.
   */
  static RenderedImage bandCombine(ParameterBlock pb, RenderingHints h)
  {
    RenderedImage s = src(pb);
    double[][] m = (double[][]) pb.getObjectParameter(0);
    Raster in = data(s);
    WritableRaster out = dest(s, layout(h), m.length, in.getTransferType(), bounds(s));
    float[][] fm = new float[m.length][];
    for (int i = 0; i < m.length; i++)
    {
      fm[i] = new float[m[i].length];
      for (int j = 0; j < m[i].length; j++)
      {
        fm[i][j] = (float) m[i][j];
      }
    }
    new BandCombineOp(fm, null).filter(in, out);
    return result(out, cm(s, layout(h), out), s);
  }

  /** bandselect(src; int[] bands): the bands named, in that order. */
  static RenderedImage bandSelect(ParameterBlock pb, RenderingHints h)
  {
    RenderedImage s = src(pb);
    int[] sel = (int[]) pb.getObjectParameter(0);
    Raster in = data(s);
    WritableRaster out = dest(s, layout(h), sel.length, in.getTransferType(), bounds(s));
    int[] row = new int[s.getWidth()];
    for (int y = s.getMinY(); y < s.getMinY() + s.getHeight(); y++)
    {
      for (int b = 0; b < sel.length; b++)
      {
        in.getSamples(s.getMinX(), y, row.length, 1, sel[b], row);
        out.setSamples(s.getMinX(), y, row.length, 1, b, row);
      }
    }
    return result(out, cm(s, layout(h), out), s);
  }

  /** colorconvert(src, ColorModel): the colors converted into the color model's space, by ColorConvertOp. */
  static RenderedImage colorConvert(ParameterBlock pb, RenderingHints h)
  {
    RenderedImage s = src(pb);
    ColorModel c = (ColorModel) pb.getObjectParameter(0);
    ColorModel sc = s.getColorModel();
    BufferedImage in = new BufferedImage(sc, data(s).createWritableTranslatedChild(0, 0),
                                         sc.isAlphaPremultiplied(), null);
    WritableRaster out = c.createCompatibleWritableRaster(s.getWidth(), s.getHeight());
    new ColorConvertOp(null).filter(in, new BufferedImage(c, out, c.isAlphaPremultiplied(), null));
    return result(out.createWritableTranslatedChild(s.getMinX(), s.getMinY()), c, s);
  }

  /**
   * threshold(src; double[] low, high, constants): a sample within
   * [low, high] of its band becomes the band's constant (one value: all bands).
   */
  static RenderedImage threshold(ParameterBlock pb, RenderingHints h)
  {
    RenderedImage s = src(pb);
    double[] lo = (double[]) pb.getObjectParameter(0);
    double[] hi = (double[]) pb.getObjectParameter(1);
    double[] k = (double[]) pb.getObjectParameter(2);
    WritableRaster r = data(s);
    int[] row = new int[s.getWidth()];
    for (int b = 0; b < r.getNumBands(); b++)
    {
      int i = Math.min(b, lo.length - 1);
      for (int y = s.getMinY(); y < s.getMinY() + s.getHeight(); y++)
      {
        r.getSamples(s.getMinX(), y, row.length, 1, b, row);
        for (int x = 0; x < row.length; x++)
        {
          if (row[x] >= lo[i] && row[x] <= hi[Math.min(b, hi.length - 1)])
          {
            row[x] = clamp(k[Math.min(b, k.length - 1)], maxValue(r, b));
          }
        }
        r.setSamples(s.getMinX(), y, row.length, 1, b, row);
      }
    }
    return result(r, s.getColorModel(), s);
  }

  // ---- quantizing

  /**
   * ordereddither(src; ColorCube, KernelJAI[] masks): each band's level in
   * the cube rounded up where its fraction exceeds the mask's element at the
   * pixel; the result holds cube indices.
   */
  static RenderedImage orderedDither(ParameterBlock pb, RenderingHints h)
  {
    RenderedImage s = src(pb);
    ColorCube cube = (ColorCube) pb.getObjectParameter(0);
    KernelJAI[] masks = (KernelJAI[]) pb.getObjectParameter(1);
    int[] dims = cube.getDimension();
    int[] mult = cube.getMultipliers();
    Raster in = data(s);
    int sb = in.getNumBands();
    WritableRaster out = dest(s, layout(h), 1, DataBuffer.TYPE_BYTE, bounds(s));
    int w = s.getWidth();
    int[] row = new int[w * sb];
    int[] o = new int[w];
    for (int y = 0; y < s.getHeight(); y++)
    {
      in.getPixels(s.getMinX(), s.getMinY() + y, w, 1, row);
      for (int x = 0; x < w; x++)
      {
        int idx = cube.getAdjustedOffset();
        for (int b = 0; b < dims.length; b++)
        {
          double frac = row[x * sb + b] * (dims[b] - 1) / (double) maxValue(in, b);
          int level = (int) frac;
          KernelJAI m = masks[Math.min(b, masks.length - 1)];
          if (frac - level > m.getElement(x % m.getWidth(), y % m.getHeight()))
          {
            level++;
          }
          idx += Math.min(level, dims[b] - 1) * mult[b];
        }
        o[x] = idx;
      }
      out.setSamples(s.getMinX(), s.getMinY() + y, w, 1, 0, o);
    }
    return result(out, cm(s, layout(h), out), s);
  }

  /**
   * errordiffusion(src; LookupTableJAI colorMap, KernelJAI filter): each
   * pixel (plus the error passed to it) becomes the index of the nearest map
   * entry, and its error is passed on to the pixels after it by the filter.
   */
  static RenderedImage errorDiffusion(ParameterBlock pb, RenderingHints h)
  {
    RenderedImage s = src(pb);
    LookupTableJAI map = (LookupTableJAI) pb.getObjectParameter(0);
    KernelJAI k = (KernelJAI) pb.getObjectParameter(1);
    Raster in = data(s);
    int nb = Math.min(in.getNumBands(), map.getNumBands());
    int sb = in.getNumBands();
    int w = s.getWidth();
    int kw = k.getWidth();
    int kh = k.getHeight();
    int xo = k.getXOrigin();
    int yo = k.getYOrigin();
    WritableRaster out = dest(s, layout(h), 1, DataBuffer.TYPE_BYTE, bounds(s));
    float[][] err = new float[kh - yo][w * nb];
    int[] row = new int[w * sb];
    int[] o = new int[w];
    float[] v = new float[nb];
    for (int y = 0; y < s.getHeight(); y++)
    {
      in.getPixels(s.getMinX(), s.getMinY() + y, w, 1, row);
      for (int x = 0; x < w; x++)
      {
        for (int b = 0; b < nb; b++)
        {
          v[b] = row[x * sb + b] + err[0][x * nb + b];
        }
        int idx = nearest(map, v, maxValue(in, 0));
        o[x] = idx;
        for (int b = 0; b < nb; b++)
        {
          float e = v[b] - map.lookup(b, idx);
          for (int ky = yo; ky < kh; ky++)
          {
            for (int kx = ky == yo ? xo + 1 : 0; kx < kw; kx++)
            {
              int tx = x + kx - xo;
              if (tx >= 0 && tx < w)
              {
                err[ky - yo][tx * nb + b] += e * k.getElement(kx, ky);
              }
            }
          }
        }
      }
      out.setSamples(s.getMinX(), s.getMinY() + y, w, 1, 0, o);
      float[] first = err[0];
      System.arraycopy(err, 1, err, 0, err.length - 1);
      java.util.Arrays.fill(first, 0);
      err[err.length - 1] = first;
    }
    return result(out, cm(s, layout(h), out), s);
  }

  /** The index of the map entry nearest the color: per band for a cube, else by distance. */
  private static int nearest(LookupTableJAI map, float[] v, int max)
  {
    if (map instanceof ColorCube)
    {
      ColorCube c = (ColorCube) map;
      int[] dims = c.getDimension();
      int[] mult = c.getMultipliers();
      int idx = c.getAdjustedOffset();
      for (int b = 0; b < v.length; b++)
      {
        idx += clamp(v[b] * (dims[b] - 1) / max, dims[b] - 1) * mult[b];
      }
      return idx;
    }
    int best = 0;
    double bestD = Double.MAX_VALUE;
    for (int i = 0; i < map.getNumEntries(); i++)
    {
      double d = 0;
      for (int b = 0; b < v.length; b++)
      {
        double diff = v[b] - map.lookup(b, i);
        d += diff * diff;
      }
      if (d < bestD)
      {
        bestD = d;
        best = i;
      }
    }
    return best;
  }

  // ---- area operations

  /**
   * The data convolved with the kernel by ConvolveOp, the source first
   * extended by copies of its edges so that every pixel has its surround.
   */
  private static WritableRaster convolved(RenderedImage s, KernelJAI k)
  {
    Raster in = data(s);
    int w = s.getWidth();
    int h = s.getHeight();
    int kw = k.getWidth();
    int kh = k.getHeight();
    int xo = k.getXOrigin();
    int yo = k.getYOrigin();
    WritableRaster pad = Raster.createWritableRaster(
      s.getSampleModel().createCompatibleSampleModel(w + kw - 1, h + kh - 1), null);
    Object px = null;
    for (int y = 0; y < pad.getHeight(); y++)
    {
      for (int x = 0; x < pad.getWidth(); x++)
      {
        int sx = Math.max(0, Math.min(w - 1, x - xo));
        int sy = Math.max(0, Math.min(h - 1, y - yo));
        px = in.getDataElements(s.getMinX() + sx, s.getMinY() + sy, px);
        pad.setDataElements(x, y, px);
      }
    }
    WritableRaster out = pad.createCompatibleWritableRaster();
    new ConvolveOp(new Kernel(kw, kh, k.getKernelData()), ConvolveOp.EDGE_NO_OP, null)
      .filter(image(s, pad), image(s, out));
    return out.createWritableChild((kw - 1) / 2, (kh - 1) / 2, w, h, s.getMinX(), s.getMinY(), null);
  }

  /** convolve(src; KernelJAI), the borders extended by copying. */
  static RenderedImage convolve(ParameterBlock pb, RenderingHints h)
  {
    RenderedImage s = src(pb);
    return result(convolved(s, (KernelJAI) pb.getObjectParameter(0)), s.getColorModel(), s);
  }

  /** unsharpmask(src; KernelJAI, float gain): src + gain * (src - src convolved with the kernel). */
  static RenderedImage unsharpMask(ParameterBlock pb, RenderingHints h)
  {
    RenderedImage s = src(pb);
    float gain = pb.getNumParameters() > 1 ? f(pb, 1) : 1F;
    Raster blur = convolved(s, (KernelJAI) pb.getObjectParameter(0));
    WritableRaster r = data(s);
    int w = s.getWidth();
    int[] a = new int[w];
    int[] b = new int[w];
    for (int band = 0; band < r.getNumBands(); band++)
    {
      for (int y = s.getMinY(); y < s.getMinY() + s.getHeight(); y++)
      {
        r.getSamples(s.getMinX(), y, w, 1, band, a);
        blur.getSamples(s.getMinX(), y, w, 1, band, b);
        for (int x = 0; x < w; x++)
        {
          a[x] = clamp(a[x] + gain * (a[x] - b[x]), maxValue(r, band));
        }
        r.setSamples(s.getMinX(), y, w, 1, band, a);
      }
    }
    return result(r, s.getColorModel(), s);
  }

  /**
   * histogram(src; ROIShape, Integer xPeriod, Integer yPeriod [, int[] bins,
   * double[] low, double[] high]): the source's data with the property
   * "histogram", the counts of the samples inside the region at the periods.
   */
  static RenderedImage histogram(ParameterBlock pb, RenderingHints h)
  {
    RenderedImage s = src(pb);
    ROIShape roi = (ROIShape) param(pb, 0, null);
    int xp = ((Number) param(pb, 1, 1)).intValue();
    int yp = ((Number) param(pb, 2, 1)).intValue();
    int nb = s.getSampleModel().getNumBands();
    int[] bins = new int[nb];
    double[] lo = new double[nb];
    double[] hi = new double[nb];
    java.util.Arrays.fill(bins, 256);
    java.util.Arrays.fill(hi, 256);
    Histogram hist = new Histogram((int[]) param(pb, 3, bins), (double[]) param(pb, 4, lo),
                                   (double[]) param(pb, 5, hi));
    WritableRaster r = data(s);
    int[] px = new int[nb];
    for (int y = s.getMinY(); y < s.getMinY() + s.getHeight(); y += yp)
    {
      for (int x = s.getMinX(); x < s.getMinX() + s.getWidth(); x += xp)
      {
        if (roi == null || roi.contains(x, y))
        {
          r.getPixel(x, y, px);
          for (int b = 0; b < nb; b++)
          {
            hist.count(b, px[b]);
          }
        }
      }
    }
    RasterImage im = new RasterImage(r, s.getColorModel(), s);
    im.setProperty("histogram", hist);
    return im;
  }

  // ---- input and output

  /**
   * stream(SeekableStream [, ImageDecodeParam]): the image decoded by the
   * first registered codec that recognizes the stream.
   */
  static RenderedImage stream(ParameterBlock pb, RenderingHints h)
  {
    SeekableStream in = (SeekableStream) pb.getObjectParameter(0);
    ImageDecodeParam p = (ImageDecodeParam) param(pb, 1, null);
    try
    {
      for (Enumeration e = ImageCodec.getCodecs(); e.hasMoreElements();)
      {
        ImageCodec c = (ImageCodec) e.nextElement();
        boolean known;
        try
        {
          known = c.isFormatRecognized(in);
        }
        catch (java.io.EOFException x)
        {
          known = false;
        }
        if (known)
        {
          return ImageCodec.createImageDecoder(c.getFormatName(), in, p).decodeAsRenderedImage();
        }
      }
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    throw new IllegalArgumentException("stream: no codec recognizes the data");
  }

  /**
   * filestore(src, String file, String format [, ImageEncodeParam]): the
   * image written to the file by the format's codec; the result is the source.
   */
  static RenderedImage fileStore(ParameterBlock pb, RenderingHints h)
  {
    RenderedImage s = src(pb);
    String format = (String) param(pb, 1, "tiff");
    try (OutputStream out = new FileOutputStream((String) pb.getObjectParameter(0)))
    {
      com.sun.media.jai.codec.ImageEncoder enc =
        ImageCodec.createImageEncoder(format, out, (ImageEncodeParam) param(pb, 2, null));
      if (enc == null)
      {
        throw new IllegalArgumentException("filestore: no codec for " + format);
      }
      enc.encode(s);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    return s;
  }
}
