package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:secret element. */
public class XFormsUISecretElement extends XFormsUIAbstractElement
{
  public XFormsUISecretElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
