/*
 * Stand-in for Java Advanced Imaging (com.sun.media.jai.codec.ImageDecoderImpl),
 * which no registry serves: a decoder base holding the stream and the
 * parameters; subclasses implement decodeAsRenderedImage(int).
 */
package com.sun.media.jai.codec;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;

public abstract class ImageDecoderImpl implements ImageDecoder
{
  protected SeekableStream input;
  protected ImageDecodeParam param;

  public ImageDecoderImpl(SeekableStream input, ImageDecodeParam param)
  {
    this.input = input;
    this.param = param;
  }

  public ImageDecodeParam getParam()
  {
    return param;
  }

  public SeekableStream getInputStream()
  {
    return input;
  }

  /** One page unless a subclass says otherwise. */
  public int getNumPages() throws IOException
  {
    return 1;
  }

  public Raster decodeAsRaster() throws IOException
  {
    return decodeAsRenderedImage(0).getData();
  }

  public RenderedImage decodeAsRenderedImage() throws IOException
  {
    return decodeAsRenderedImage(0);
  }

  public abstract RenderedImage decodeAsRenderedImage(int page) throws IOException;
}
