package oracle.xml.xforms.doc.action;

import oracle.xml.xforms.doc.XFormsReferrerAbstractElement;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:insert action (run by XFormsProcessor). */
public class XFormsActionInsertElement extends XFormsReferrerAbstractElement
{
  public XFormsActionInsertElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
