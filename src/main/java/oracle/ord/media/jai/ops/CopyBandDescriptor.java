package oracle.ord.media.jai.ops;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.OperationDescriptor;
import javax.media.jai.OperationDescriptorImpl;

/** See specifications in {@link CopyBandOpImage}. */
public class
CopyBandDescriptor extends OperationDescriptorImpl
  implements RenderedImageFactory
{
  /**
   * The resource strings that provide the general documentation
   * and specify the parameter list for this operation.
   */
  private static final String[][] resources = {
          {"GlobalName",  "CopyBand"},
          {"LocalName",   "CopyBand"},
          {"Vendor",      "vendor.example"},
          {"Description", "An operation that copies image bands"},
          {"DocURL",      "http://www.vendor.example"},
          {"Version",     "1.0"},
          {"arg0Desc",    "band selection array"}
  };

  /** The parameter name list for this operation. */
  private static final String[] paramNames = {"band selection"};

  /** The parameter class list for this operation. */
  private static final Class[] paramClasses = { CopyBandDescriptor.intArrayClass != null ?
      CopyBandDescriptor.intArrayClass : (intArrayClass = classForName("[I"))};

  /** The parameter default value list for this operation. */
  private static final Object[] paramDefaults = { OperationDescriptor.NO_PARAMETER_DEFAULT };

  /** The parameter valid value list for this operation. */
  private static final Object[] validParamValues = { null };
  
  /**
   * Cache for the int[] class used by paramClasses. It is still null while that initializer runs,
   * so classForName fills it in.
   */
  static Class intArrayClass;

  
  /** Constructor. */
  public CopyBandDescriptor() {
    // One rendered-mode source and one int[] parameter with no default, so callers must supply the
    // selection.
    super(resources, new String[]{"rendered"}, 1, paramNames, paramClasses,
        paramDefaults, validParamValues);
  }


  /**
   * Create an output image that is a copy of a set of source bands
   */
  public RenderedImage create(ParameterBlock args, RenderingHints hints)
  {
    RenderedImage image1 = (RenderedImage)args.getSource(0);
    // The selection is not range-checked here. CopyBandOpImage checks it against the source band
    // count when tiles are computed.
    int[] bandSelection = (int[])args.getObjectParameter(0);
    ImageLayout il = null;
    if (hints != null && hints.containsKey(JAI.KEY_IMAGE_LAYOUT))
      il = (ImageLayout)hints.get(JAI.KEY_IMAGE_LAYOUT);
    return new CopyBandOpImage(image1, bandSelection, il);
  }
  
  /**
   * Rethrows as an Error so the lookup can run inside a static field initializer, where a checked
   * exception cannot propagate.
   */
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
