package oracle.ord.media.jai.ops;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.OperationDescriptorImpl;

/** See specifications in {@link ForceComponentOpImage}. */
public class
ForceComponentDescriptor extends OperationDescriptorImpl
  implements RenderedImageFactory
{
  /**
   * The resource strings that provide the general documentation
   * and specify the parameter list for this operation.
   */
  private static final String[][] resources = {
          {"GlobalName",  "ForceComponent"},
          {"LocalName",   "ForceComponent"},
          {"Vendor",      "vendor.example"},
          {"Description", "An operation that forces image samples to component"},
          {"DocURL",      "http://www.vendor.example"},
          {"Version",     "1.0"}
  };

  /**
   * Constructor.
   * <p>
   * The supported operation modes are:
   * <ul>
   * <li>"rendered"
   * </ul>
   */
  public ForceComponentDescriptor() {
    super(resources,
        new String[]{"rendered"},
        1,
        null,
        null,
        null,
        null);
  }


  /**
   * Create an output image that forces image samples to component
   */
  public RenderedImage create(ParameterBlock args, RenderingHints hints)
  {
    RenderedImage image1 = (RenderedImage)args.getSource(0);
    ImageLayout il = null;
    if (hints.containsKey(JAI.KEY_IMAGE_LAYOUT))
      il = (ImageLayout)hints.get(JAI.KEY_IMAGE_LAYOUT);
    return new ForceComponentOpImage(image1, il);
  }
  
}
