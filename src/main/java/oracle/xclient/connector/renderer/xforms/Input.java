/*
 * Renders an XForms input through Control's shared path, tagging the node as INPUT.
 */
package oracle.xclient.connector.renderer.xforms;

import oracle.xclient.connector.ControllableNode;
import oracle.xclient.connector.renderer.JNIConstants;

public class Input  extends Control
{
  public void annotate(ControllableNode n)
  {
    n.type = JNIConstants.INPUT;
  }
}
