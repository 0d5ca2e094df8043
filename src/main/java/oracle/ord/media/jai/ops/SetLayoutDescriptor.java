package oracle.ord.media.jai.ops;

import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.OperationDescriptorImpl;

/** See specifications in {@link SetLayoutOpImage}. */
public class
SetLayoutDescriptor extends OperationDescriptorImpl
  implements RenderedImageFactory
{
  /**
   * The resource strings that provide the general documentation
   * and specify the parameter list for this operation.
   */
  private static final String[][] resources = {
          {"GlobalName",  "SetLayout"},
          {"LocalName",   "SetLayout"},
          {"Vendor",      "vendor.example"},
          {"Description", "An operation that sets the image layout"},
          {"DocURL",      "http://www.vendor.example"},
          {"Version",     "1.0"},
          {"arg0Desc",    "Optional ColorModel"},
          {"arg1Desc",    "Optional SampleModel"}
  };

  /** The parameter name list for this operation. */
  private static final String[] paramNames = 
    { "colorModel", "sampleModel"};

  /** The parameter class list for this operation. */
  private static final Class[] paramClasses = { 
    SetLayoutDescriptor.colorModelClass != null ? SetLayoutDescriptor.colorModelClass : 
      (colorModelClass = classForName("java.awt.image.ColorModel")), 
    SetLayoutDescriptor.sampleModelClass != null ? SetLayoutDescriptor.sampleModelClass :
      (sampleModelClass = classForName("java.awt.image.SampleModel"))};

  /** The parameter default value list for this operation. */
  private static final Object[] paramDefaults = { null, null };

  /** The parameter valid value list for this operation. */
  private static final Object[] validParamValues = { null, null };
  
  static Class colorModelClass;
  static Class sampleModelClass;


  /** Constructor. */
  public SetLayoutDescriptor() {
    super(resources, new String[]{"rendered"}, 1, paramNames, paramClasses, 
        paramDefaults, validParamValues);
  }


  /**
   * Create an output image layout template
   */
  public RenderedImage create(ParameterBlock args, RenderingHints hints)
  {
    RenderedImage image1 = (RenderedImage)args.getSource(0);
    ImageLayout il = null;
    if (hints.containsKey(JAI.KEY_IMAGE_LAYOUT))
      il = (ImageLayout)hints.get(JAI.KEY_IMAGE_LAYOUT);
    ColorModel cm = (ColorModel)args.getObjectParameter(0);
    SampleModel sm = (SampleModel)args.getObjectParameter(1);

    return new SetLayoutOpImage(image1, il, cm, sm);
  }


  static Class classForName(String classname) 
  {
    try
    {
      return Class.forName(classname);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
}
