package oracle.xclient.connector.renderer.xforms;

import oracle.xclient.connector.ControllableNode;

public class Input  extends Control
{
  public void annotate(ControllableNode n)
  {
    n.type = '0';
  }
}
