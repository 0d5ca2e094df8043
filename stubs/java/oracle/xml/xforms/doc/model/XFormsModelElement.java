package oracle.xml.xforms.doc.model;

import oracle.xml.xforms.doc.XFormsAbstractElement;

import org.w3c.dom.Node;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:model element. */
public class XFormsModelElement extends XFormsAbstractElement
{
  public XFormsModelElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }

  /** The model's first xf:instance, or null. */
  public XFormsInstanceElement getXFormsInstanceElement()
  {
    for (Node c = getFirstChild(); c != null; c = c.getNextSibling())
      if (c instanceof XFormsInstanceElement)
        return (XFormsInstanceElement)c;
    return null;
  }
}
