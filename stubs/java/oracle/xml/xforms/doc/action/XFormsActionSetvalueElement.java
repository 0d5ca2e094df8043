package oracle.xml.xforms.doc.action;

import oracle.xml.xforms.doc.XFormsReferrerAbstractElement;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:setvalue action (run by XFormsProcessor). */
public class XFormsActionSetvalueElement extends XFormsReferrerAbstractElement
{
  public XFormsActionSetvalueElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
