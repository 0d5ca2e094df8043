package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:range element. */
public class XFormsUIRangeElement extends XFormsUIAbstractElement
{
  public XFormsUIRangeElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
