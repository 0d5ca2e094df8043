package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:group element. */
public class XFormsUIGroupElement extends XFormsUIAbstractElement
{
  public XFormsUIGroupElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
