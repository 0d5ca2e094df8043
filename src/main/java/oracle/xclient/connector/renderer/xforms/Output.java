package oracle.xclient.connector.renderer.xforms;

import oracle.xclient.connector.ControllableNode;

public class Output
    extends Control {

  public Output() {
  }

  public void annotate(ControllableNode node) {
    node.type = '3';
  }
}
