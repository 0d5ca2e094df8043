/*
 * Stand-in for Java Advanced Imaging (com.sun.media.jai.codec.ImageCodec),
 * which no registry serves: the registry of codecs by format name and the
 * members that the image library's codecs override and call.
 */
package com.sun.media.jai.codec;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public abstract class ImageCodec
{
  /** The registered codecs by lower-case format name, in order of registration. */
  private static final Map<String, ImageCodec> codecs = new LinkedHashMap<String, ImageCodec>();

  protected ImageCodec()
  {
  }

  /** Returns the codec registered under the given format name (any case), or null. */
  public static synchronized ImageCodec getCodec(String name)
  {
    return codecs.get(name.toLowerCase(Locale.US));
  }

  /** Registers a codec under its format name, replacing one of the same name. */
  public static synchronized void registerCodec(ImageCodec codec)
  {
    codecs.put(codec.getFormatName().toLowerCase(Locale.US), codec);
  }

  /** Removes the codec of the given format name. */
  public static synchronized void unregisterCodec(String name)
  {
    codecs.remove(name.toLowerCase(Locale.US));
  }

  /** The registered codecs, in order of registration. */
  public static synchronized Enumeration getCodecs()
  {
    return Collections.enumeration(new java.util.ArrayList<ImageCodec>(codecs.values()));
  }

  /** An encoder of the named format, or null when no such codec is registered. */
  public static ImageEncoder createImageEncoder(String name, OutputStream dst, ImageEncodeParam param)
  {
    ImageCodec codec = getCodec(name);
    return codec == null ? null : codec.createImageEncoder(dst, param);
  }

  /** A decoder of the named format, or null when no such codec is registered. */
  public static ImageDecoder createImageDecoder(String name, SeekableStream src, ImageDecodeParam param)
  {
    ImageCodec codec = getCodec(name);
    return codec == null ? null : codec.createImageDecoder(src, param);
  }

  /** The format name, e.g. "gif". */
  public abstract String getFormatName();

  /** The number of header bytes isFormatRecognized(byte[]) needs; 0 if it needs the stream. */
  public int getNumHeaderBytes()
  {
    return 0;
  }

  /** Whether the header bytes are of this format. */
  public boolean isFormatRecognized(byte[] header)
  {
    throw new RuntimeException("isFormatRecognized(byte[]) not implemented by " + getFormatName());
  }

  /**
   * Whether the stream, at its current position, holds this format; the
   * position is restored.
   */
  public boolean isFormatRecognized(SeekableStream src) throws IOException
  {
    int n = getNumHeaderBytes();
    if (n == 0)
    {
      throw new RuntimeException("isFormatRecognized(SeekableStream) not implemented by " + getFormatName());
    }
    long pos = src.getFilePointer();
    byte[] header = new byte[n];
    try
    {
      src.readFully(header);
    }
    finally
    {
      src.seek(pos);
    }
    return isFormatRecognized(header);
  }

  public abstract Class getDecodeParamClass();

  public abstract Class getEncodeParamClass();

  public abstract boolean canEncodeImage(RenderedImage im, ImageEncodeParam param);

  protected abstract ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param);

  protected abstract ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param);

  /**
   * A ComponentColorModel for a sample model of 1 to 4 bands (gray, gray and
   * alpha, RGB, RGB and alpha), or null for other band counts.
   */
  public static ColorModel createComponentColorModel(SampleModel sm)
  {
    int bands = sm.getNumBands();
    if (bands < 1 || bands > 4)
    {
      return null;
    }
    int type = sm.getTransferType();
    int[] bits = new int[bands];
    for (int i = 0; i < bands; i++)
    {
      bits[i] = sm.getSampleSize(i);
      if (type == java.awt.image.DataBuffer.TYPE_FLOAT || type == java.awt.image.DataBuffer.TYPE_DOUBLE)
      {
        bits[i] = java.awt.image.DataBuffer.getDataTypeSize(type);
      }
    }
    boolean alpha = bands == 2 || bands == 4;
    ColorSpace cs = ColorSpace.getInstance(bands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
    return new ComponentColorModel(cs, bits, alpha, false,
                                   alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, type);
  }

  /**
   * A gray-ramp IndexColorModel for a one-band sample model of at most 16 bits,
   * black at 0 if blackIsZero, else white at 0; null for other sample models.
   */
  public static ColorModel createGrayIndexColorModel(SampleModel sm, boolean blackIsZero)
  {
    int bits = sm.getSampleSize(0);
    if (sm.getNumBands() != 1 || bits > 16)
    {
      return null;
    }
    int n = 1 << bits;
    byte[] gray = new byte[n];
    for (int i = 0; i < n; i++)
    {
      int v = n == 1 ? 0 : (i * 255) / (n - 1);
      gray[i] = (byte) (blackIsZero ? v : 255 - v);
    }
    return new IndexColorModel(bits, n, gray, gray, gray);
  }
}
