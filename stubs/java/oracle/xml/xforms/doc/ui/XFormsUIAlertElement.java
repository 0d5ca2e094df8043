package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:alert element. */
public class XFormsUIAlertElement extends XFormsUIAbstractElement
{
  public XFormsUIAlertElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
