package oracle.xml.xforms.doc.model;

import oracle.xml.xforms.doc.XFormsReferrerAbstractElement;

import org.w3c.dom.Node;

/** Stand-in for the XForms processor's (oracle.xml.xforms) element inside an xf:model. */
public class XFormsModelItemElement extends XFormsReferrerAbstractElement
{
  public XFormsModelItemElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }

  /** The xf:model the element is in, or null. */
  public XFormsModelElement getXFormsModelElement()
  {
    Node p = getParentNode();
    while (p != null && !(p instanceof XFormsModelElement))
      p = p.getParentNode();
    return (XFormsModelElement)p;
  }
}
