package oracle.xml.xforms.doc.model;

import oracle.xml.xforms.doc.XFormsAbstractElement;

/**
 * Stand-in for the XForms processor's (oracle.xml.xforms) element of instance data: its
 * node value is its text, as the controls read it.
 */
public class XFormsInstanceItemElement extends XFormsAbstractElement
{
  public XFormsInstanceItemElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }

  public String getNodeValue()
  {
    return getTextContent();
  }

  /**
   * Ties the item and its descendants to an instance element. Nothing to keep here: the
   * engine finds an item's instance as its xf:instance ancestor.
   */
  public void setXFormsInstanceElementRecursive(XFormsInstanceElement instance)
  {
  }
}
