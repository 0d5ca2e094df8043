package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:switch element. */
public class XFormsUISwitchElement extends XFormsUIAbstractElement
{
  public XFormsUISwitchElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
