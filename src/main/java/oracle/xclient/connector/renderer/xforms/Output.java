/*
 * A Control subclass whose annotate method only sets the node type to JNIConstants.OUTPUT.
 */
package oracle.xclient.connector.renderer.xforms;

import oracle.xclient.connector.ControllableNode;
import oracle.xclient.connector.renderer.JNIConstants;

public class Output
    extends Control {

  public Output() {
  }

  public void annotate(ControllableNode node) {
    node.type = JNIConstants.OUTPUT;
  }
}
