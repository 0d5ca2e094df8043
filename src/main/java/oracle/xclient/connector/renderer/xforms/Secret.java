package oracle.xclient.connector.renderer.xforms;

import oracle.xclient.connector.ControllableNode;

public class Secret
    extends Control {

  public Secret() {
  }

  public void annotate(ControllableNode node) {
    node.type = '1';
    }
}
