package oracle.xml.xforms.doc;

import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;

/**
 * Stand-in for the XForms processor's (oracle.xml.xforms) element of a form: every element
 * of a parsed form is one. Its unique id is a number, given in document order by
 * XFormsProcessor.constructModels (and on first use to elements made later).
 */
public class XFormsAbstractElement extends XMLElement
{
  private String uniqueId;

  /**
   * @param name the qualified name
   * @param prefix the prefix, or null or empty
   * @param namespace the namespace URI, or null or empty for none
   */
  public XFormsAbstractElement(String name, String prefix, String namespace)
  {
    super(name, prefix == null || prefix.length() == 0 ? null : prefix,
          namespace == null || namespace.length() == 0 ? null : namespace);
  }

  public String getUniqueId()
  {
    if (uniqueId == null)
      uniqueId = getXFormsDocument().nextId();
    return uniqueId;
  }

  public XFormsDocument getXFormsDocument()
  {
    return (XFormsDocument)getOwnerDocument();
  }

  /** A copy is a new element: it gets its own unique id. */
  public Node cloneNode(boolean deep)
  {
    XFormsAbstractElement copy = (XFormsAbstractElement)super.cloneNode(deep);
    copy.uniqueId = null;
    return copy;
  }

  /** The attribute's value, or null if the element has no such attribute. */
  public String attr(String name)
  {
    return hasAttribute(name) ? getAttribute(name) : null;
  }
}
