package oracle.xclient.connector.renderer.xforms;

import oracle.xclient.connector.ControllableNode;

public class Range
    extends Control {

  public Range() {
  }

  public void annotate(ControllableNode node) {
    node.type = '9';
  }


}
