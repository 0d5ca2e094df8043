package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:item element. */
public class XFormsUIItemElement extends XFormsUIAbstractElement
{
  public XFormsUIItemElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
