package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:choices element. */
public class XFormsUIChoicesElement extends XFormsUIAbstractElement
{
  public XFormsUIChoicesElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
