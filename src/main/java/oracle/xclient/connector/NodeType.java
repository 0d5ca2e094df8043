package oracle.xclient.connector;

import org.w3c.dom.Node;

/**
 * The node type that the ControllableNodes of one rendering pass report through
 * <code>getNodeType()</code>. One object is shared by the nodes of a pass: they are
 * elements while the pass renders them, and the Annotator (or the JNIWalker for an
 * inserted row) sets the type to 130 when the pass is done.
 */
public class NodeType
{
  private int type = Node.ELEMENT_NODE;

  public void setType(int type)
  {
    this.type = type;
  }

  public int getType()
  {
    return type;
  }
}
