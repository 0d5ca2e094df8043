package oracle.xml.xforms.util;

import oracle.xml.xforms.exception.XFormsException;
import oracle.xml.xforms.processor.XFormsProcessor;

import org.w3c.dom.Node;

/** Stand-in for the XForms processor's (oracle.xml.xforms) utilities. */
public class Util
{
  /**
   * Whether an instance node and its descendants meet the required and constraint
   * properties the form's binds give them.
   */
  public static boolean revalidateInstanceItem(XFormsProcessor processor, Node node) throws XFormsException
  {
    return processor.valid(node);
  }
}
