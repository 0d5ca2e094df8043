/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.OperationDescriptor),
 * which no registry serves: describes an operation's name and parameters.
 */
package javax.media.jai;

public interface OperationDescriptor
{
  /** The default of a parameter that must be given. */
  Object NO_PARAMETER_DEFAULT = new Object();

  String getName();

  int getNumSources();

  int getNumParameters();

  Object[] getParamDefaults();
}
