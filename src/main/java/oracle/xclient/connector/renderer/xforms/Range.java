/*
 * A Control subclass whose annotate method only sets the node type to JNIConstants.RANGE.
 */
package oracle.xclient.connector.renderer.xforms;

import oracle.xclient.connector.ControllableNode;
import oracle.xclient.connector.renderer.JNIConstants;

public class Range
    extends Control {

  public Range() {
  }

  public void annotate(ControllableNode node) {
    node.type = JNIConstants.RANGE;
  }


}
