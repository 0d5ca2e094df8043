package oracle.xml.parser.v2;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.TypeInfo;

/**
 * Stand-in for Oracle's oracle.xml.parser.v2.XMLDocument, on Xerces' DocumentImpl.
 * <p>
 * Element creation: <code>createElementNS</code> makes plain XMLElements; a parser
 * that wants its own element classes overrides <code>DOMParser.createElement</code>
 * (and <code>DOMParser.createDocument</code> for its own document class). Elements
 * made with <code>new</code> join this document when inserted into it or one of its
 * nodes, or when adopted (<code>adoptNode</code>).
 * <p>
 * DOM error checking is off: the connector's nodes report node type 130 after
 * rendering, which Xerces' child type checks do not know. The document also answers
 * as an Element (the renderers take the document as their parent element); it has
 * no attributes.
 */
public class XMLDocument extends DocumentImpl implements XMLNSNode, Element
{
  public XMLDocument()
  {
    setErrorChecking(false);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException
  {
    return new XMLElement(this, namespaceURI, qualifiedName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName, String localName) throws DOMException
  {
    return createElementNS(namespaceURI, qualifiedName);
  }

  public Text createTextNode(String data)
  {
    return new XMLText(this, data);
  }

  public CDATASection createCDATASection(String data) throws DOMException
  {
    return new XMLCDATA(this, data);
  }

  public Node insertBefore(Node newChild, Node refChild) throws DOMException
  {
    XMLElement.own(newChild, this);
    return super.insertBefore(newChild, refChild);
  }

  /** Takes a node into this document, also an element made with <code>new</code>. */
  public Node adoptNode(Node source)
  {
    if (!(source instanceof XMLElement))
      return super.adoptNode(source);
    if (source.getParentNode() != null)
      source.getParentNode().removeChild(source);
    XMLElement.own(source, this);
    return source;
  }

  // the document as an Element without attributes
  public String getTagName() { return getNodeName(); }
  public String getAttribute(String name) { return null; }
  public String getAttributeNS(String ns, String name) { return ""; }
  public Attr getAttributeNode(String name) { return null; }
  public Attr getAttributeNodeNS(String ns, String name) { return null; }
  public boolean hasAttribute(String name) { return false; }
  public boolean hasAttributeNS(String ns, String name) { return false; }
  public void removeAttribute(String name) { }
  public void removeAttributeNS(String ns, String name) { }
  public void setAttribute(String name, String value) { throw noAttributes(); }
  public void setAttributeNS(String ns, String name, String value) { throw noAttributes(); }
  public Attr setAttributeNode(Attr a) { throw noAttributes(); }
  public Attr setAttributeNodeNS(Attr a) { throw noAttributes(); }
  public Attr removeAttributeNode(Attr a) { throw noAttributes(); }
  public void setIdAttribute(String name, boolean isId) { throw noAttributes(); }
  public void setIdAttributeNS(String ns, String name, boolean isId) { throw noAttributes(); }
  public void setIdAttributeNode(Attr a, boolean isId) { throw noAttributes(); }
  public TypeInfo getSchemaTypeInfo() { return null; }

  private static DOMException noAttributes()
  {
    return new DOMException(DOMException.NOT_SUPPORTED_ERR, "a document has no attributes");
  }
}
