/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.OperationDescriptorImpl),
 * which no registry serves: an OperationDescriptor built from the resource
 * table ("GlobalName" names the operation) and the parameter lists.
 */
package javax.media.jai;

public abstract class OperationDescriptorImpl implements OperationDescriptor
{
  protected final String[][] resources;
  private final int numSources;
  private final String[] paramNames;
  private final Object[] paramDefaults;

  public OperationDescriptorImpl(String[][] resources, String[] supportedModes, int numSources,
                                 String[] paramNames, Class[] paramClasses, Object[] paramDefaults,
                                 Object[] validParamValues)
  {
    this.resources = resources;
    this.numSources = numSources;
    this.paramNames = paramNames == null ? new String[0] : paramNames;
    this.paramDefaults = paramDefaults == null ? new Object[this.paramNames.length] : paramDefaults;
  }

  public String getName()
  {
    for (String[] r : resources)
    {
      if (r[0].equals("GlobalName"))
      {
        return r[1];
      }
    }
    return null;
  }

  public int getNumSources()
  {
    return numSources;
  }

  public int getNumParameters()
  {
    return paramNames.length;
  }

  public Object[] getParamDefaults()
  {
    return paramDefaults;
  }
}
