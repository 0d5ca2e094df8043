package oracle.xml.xforms.doc.action;

import oracle.xml.xforms.doc.XFormsReferrerAbstractElement;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:toggle action (run by XFormsProcessor). */
public class XFormsActionToggleElement extends XFormsReferrerAbstractElement
{
  public XFormsActionToggleElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
