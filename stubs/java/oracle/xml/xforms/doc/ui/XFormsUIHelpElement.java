package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:help element. */
public class XFormsUIHelpElement extends XFormsUIAbstractElement
{
  public XFormsUIHelpElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
