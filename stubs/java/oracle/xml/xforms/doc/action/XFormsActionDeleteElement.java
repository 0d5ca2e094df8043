package oracle.xml.xforms.doc.action;

import oracle.xml.xforms.doc.XFormsReferrerAbstractElement;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:delete action (run by XFormsProcessor). */
public class XFormsActionDeleteElement extends XFormsReferrerAbstractElement
{
  public XFormsActionDeleteElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
