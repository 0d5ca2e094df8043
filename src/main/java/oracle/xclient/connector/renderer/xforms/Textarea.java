/*
 * Makes Control's rendering produce a textarea by stamping the TEXTAREA type in annotate.
 */
package oracle.xclient.connector.renderer.xforms;

public class Textarea extends oracle.xclient.connector.renderer.xforms.Control
{   
  public void annotate(oracle.xclient.connector.ControllableNode node)
    {
      node.type = oracle.xclient.connector.renderer.JNIConstants.TEXTAREA;
    }   
}
