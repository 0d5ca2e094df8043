package oracle.xclient.connector;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import oracle.xml.parser.v2.DOMParser;

import org.junit.Test;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class XCNodeIteratorTest
{
  @Test
  public void walksDepthFirstWithAttributesBeforeChildren() throws Exception
  {
    DOMParser p = new DOMParser();
    p.parse(new ByteArrayInputStream("<a x='1' y='2'><b z='3'>t</b><c/></a>".getBytes("UTF-8")));
    NodeIterator it = new XCNodeIterator(p.getDocument());

    StringBuilder order = new StringBuilder();
    // Document order, with each attribute right after its element and before the element's
    // children.
    for (Node n = it.nextNode(); n != null; n = it.nextNode())
      order.append(n.getNodeName()).append(' ');
    // an attribute's value is its text child (DOM)
    assertEquals("#document a x #text y #text b z #text #text c ", order.toString());

    // at the end, previousNode steps back from the last node
    assertEquals("t", it.previousNode().getNodeValue());
    // The text of attribute z comes just before b's text child.
    assertEquals("3", it.previousNode().getNodeValue());
    // After previousNode, nextNode returns the node that follows the one just returned.
    assertEquals("t", it.nextNode().getNodeValue());

    // nothing before the first node
    it = new XCNodeIterator(p.getDocument());
    assertSame(p.getDocument(), it.nextNode());
    assertNull(it.previousNode());
  }
}
