package oracle.xml.xforms.doc.action;

import oracle.xml.xforms.doc.XFormsReferrerAbstractElement;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:message action (run by XFormsProcessor). */
public class XFormsActionMessageElement extends XFormsReferrerAbstractElement
{
  public XFormsActionMessageElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
