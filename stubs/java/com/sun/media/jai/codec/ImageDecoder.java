/*
 * Stand-in for Java Advanced Imaging (com.sun.media.jai.codec.ImageDecoder),
 * which no registry serves: decodes an image from a SeekableStream.
 */
package com.sun.media.jai.codec;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;

/**
 * This stub lacks JAI's setParam and decodeAsRaster(int).
 */
public interface ImageDecoder
{
  ImageDecodeParam getParam();

  SeekableStream getInputStream();

  int getNumPages() throws IOException;

  Raster decodeAsRaster() throws IOException;

  RenderedImage decodeAsRenderedImage() throws IOException;

  RenderedImage decodeAsRenderedImage(int page) throws IOException;
}
