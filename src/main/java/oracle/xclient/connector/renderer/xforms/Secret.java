/*
 * A Control subclass whose annotate method only sets the node type to JNIConstants.SECRET.
 */
package oracle.xclient.connector.renderer.xforms;

import oracle.xclient.connector.ControllableNode;
import oracle.xclient.connector.renderer.JNIConstants;

public class Secret
    extends Control {

  public Secret() {
  }

  public void annotate(ControllableNode node) {
    node.type = JNIConstants.SECRET;
    }
}
