package oracle.xml.xforms.doc.action;

import oracle.xml.xforms.doc.XFormsReferrerAbstractElement;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:send action (run by XFormsProcessor). */
public class XFormsActionSendElement extends XFormsReferrerAbstractElement
{
  public XFormsActionSendElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
