package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:select1 element. */
public class XFormsUISelect1Element extends XFormsUIAbstractElement
{
  public XFormsUISelect1Element(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
