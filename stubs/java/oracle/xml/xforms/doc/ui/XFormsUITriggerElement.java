package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:trigger element. */
public class XFormsUITriggerElement extends XFormsUIAbstractElement
{
  public XFormsUITriggerElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
