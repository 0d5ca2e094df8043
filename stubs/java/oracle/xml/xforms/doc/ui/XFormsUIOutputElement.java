package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:output element. */
public class XFormsUIOutputElement extends XFormsUIAbstractElement
{
  public XFormsUIOutputElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
