/*
 * Registers a parameterless operation with one source, offered only in the "rendered" mode, and
 * acts as its own factory: create wraps the first source in a NullOpImage, passing on any
 * ImageLayout found in the rendering hints.
 */
package oracle.ord.media.jai.ops;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.NullOpImage;
import javax.media.jai.OperationDescriptorImpl;

public class WrapNullDescriptor
  extends OperationDescriptorImpl
  implements RenderedImageFactory
{
  private static final String prefix = "rendered";

  private static final String[][] resources = {
    {"GlobalName",  "WrapNull"},
    {"LocalName",   "WrapNull"},
    {"Vendor",      "vendor.example"},
    {"Description", "An operation that wraps an image in a NullOpImage"},
    {"DocURL",      "http://www.vendor.example"},
    {"Version",     "1.0"}};

  public WrapNullDescriptor()
  {
    // The single source count and four null arguments declare one source and no parameters, so
    // callers supply only the image.
    super(resources, new String[]{prefix}, 1, null, null, null, null);
  }

  public RenderedImage create(ParameterBlock paramBlock,
                              RenderingHints renderHints)
  {
    ImageLayout layout = null;
    // Without hints, or without a layout entry, layout stays null and is passed to NullOpImage as
    // null.
    if (renderHints != null && renderHints.containsKey(JAI.KEY_IMAGE_LAYOUT))
      layout = (ImageLayout) renderHints.get(JAI.KEY_IMAGE_LAYOUT);
    RenderedImage renderedImage = (RenderedImage) paramBlock.getSource(0);
    return new NullOpImage(renderedImage, layout, null, NullOpImage.OP_IO_BOUND);
  }
}
