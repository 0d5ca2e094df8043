/*
 * Stand-in for Java Advanced Imaging (com.sun.media.jai.codec.ImageEncoder),
 * which no registry serves: encodes an image to an OutputStream.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This stub lacks JAI's encode(Raster, ColorModel).
 */
public interface ImageEncoder
{
  ImageEncodeParam getParam();

  void setParam(ImageEncodeParam param);

  OutputStream getOutputStream();

  void encode(RenderedImage im) throws IOException;
}
