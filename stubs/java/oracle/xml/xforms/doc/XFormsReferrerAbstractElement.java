package oracle.xml.xforms.doc;

import java.util.Vector;

import oracle.xml.xforms.exception.XFormsException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the XForms processor's (oracle.xml.xforms) element that refers to instance
 * data by ref, nodeset or bind. A vector gives the 0-based rows of the enclosing repeats
 * and itemsets, innermost last.
 */
public class XFormsReferrerAbstractElement extends XFormsAbstractElement
{
  public XFormsReferrerAbstractElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }

  public Node getReferencedNode() throws XFormsException
  {
    return getReferencedNode(new Vector());
  }

  /** The first node referred to, or null. */
  public Node getReferencedNode(Vector rows) throws XFormsException
  {
    NodeList l = getReferencedNodeList(rows);
    return l == null || l.getLength() == 0 ? null : l.item(0);
  }

  /** The nodes referred to, or null if the element has no ref, nodeset or bind. */
  public NodeList getReferencedNodeList(Vector rows) throws XFormsException
  {
    return getXFormsDocument().getProcessor().nodes(this, rows);
  }
}
