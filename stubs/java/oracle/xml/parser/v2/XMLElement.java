package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * Stand-in for Oracle's oracle.xml.parser.v2.XMLElement, on Xerces' ElementNSImpl.
 * An element made with <code>new</code> belongs to no document yet (Xerces keeps it in
 * a shared document of orphans); it takes the document of the node it is inserted
 * into, or of the XMLDocument that adopts it. An absent attribute reads as null.
 */
public class XMLElement extends ElementNSImpl implements XMLNSNode
{
  /** The document of elements made with <code>new</code> until they are inserted. */
  static final XMLDocument ORPHANS = new XMLDocument();

  /**
   * @param name the qualified name
   * @param prefix the prefix, or null
   * @param localName the local name
   * @param namespace the namespace URI, or null
   */
  public XMLElement(String name, String prefix, String localName, String namespace)
  {
    super(ORPHANS, namespace, prefix == null || name.indexOf(':') >= 0 ? name : prefix + ":" + localName);
  }

  /**
   * @param name the qualified name
   * @param prefix the prefix, or null
   * @param namespace the namespace URI, or null
   */
  public XMLElement(String name, String prefix, String namespace)
  {
    this(name, prefix, name.substring(name.indexOf(':') + 1), namespace);
  }

  /** An element of a document (XMLDocument.createElementNS). */
  protected XMLElement(XMLDocument doc, String namespace, String qualifiedName)
  {
    super(doc, namespace, qualifiedName);
  }

  /** The value of the attribute, or null when the element has no such attribute. */
  public String getAttribute(String name)
  {
    // The DOM's Element.getAttribute gives an empty string for an absent attribute; this override
    // gives null instead.
    return hasAttribute(name) ? super.getAttribute(name) : null;
  }

  public Node insertBefore(Node newChild, Node refChild) throws DOMException
  {
    own(newChild, ownerDocument);
    return super.insertBefore(newChild, refChild);
  }

  /** Moves an element made elsewhere (and its subtree) into the document doc. */
  static void own(Node n, CoreDocumentImpl doc)
  {
    if (n instanceof XMLElement && n.getOwnerDocument() != doc)
      ((XMLElement)n).setOwnerDocument(doc);
  }
}
