/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.OperationRegistry),
 * which no registry serves: operation descriptors and rendered-mode
 * factories by operation name, matched without regard to case.
 */
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OperationRegistry
{
  private final Map<String, OperationDescriptor> descriptors = new HashMap<String, OperationDescriptor>();
  private final Map<String, RenderedImageFactory> factories = new HashMap<String, RenderedImageFactory>();

  OperationRegistry()
  {
  }

  private static String key(String name)
  {
    return name.toLowerCase(Locale.US);
  }

  public synchronized void registerDescriptor(OperationDescriptor desc)
  {
    descriptors.put(key(desc.getName()), desc);
  }

  /** Registers the factory of an operation; only the "rendered" mode is kept. */
  public synchronized void registerFactory(String modeName, String opName, String productName, Object factory)
  {
    if ("rendered".equalsIgnoreCase(modeName))
    {
      factories.put(key(opName), (RenderedImageFactory) factory);
    }
  }

  public synchronized RenderedImageFactory getFactory(String opName)
  {
    RenderedImageFactory f = factories.get(key(opName));
    if (f == null)
    {
      throw new IllegalArgumentException("No operation named " + opName);
    }
    return f;
  }

  /**
   * Completes a parameter block with the descriptor's defaults for the
   * parameters it lacks; a missing parameter without default is an error.
   */
  synchronized ParameterBlock fillDefaults(String opName, ParameterBlock pb)
  {
    OperationDescriptor d = descriptors.get(key(opName));
    if (d == null || pb.getNumParameters() >= d.getNumParameters())
    {
      return pb;
    }
    pb = (ParameterBlock) pb.clone();
    Object[] defaults = d.getParamDefaults();
    for (int i = pb.getNumParameters(); i < d.getNumParameters(); i++)
    {
      if (defaults[i] == OperationDescriptor.NO_PARAMETER_DEFAULT)
      {
        throw new IllegalArgumentException(opName + ": parameter " + i + " is required");
      }
      pb.add(defaults[i]);
    }
    return pb;
  }
}
