/*
 * Defines an XForms button control whose annotate step leaves nodes unchanged.
 */
package oracle.xclient.connector.renderer.xforms;

import oracle.xclient.connector.ControllableNode;

public class Button extends Control
{
  public void annotate(ControllableNode n)
  {
  }
}
