package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:value element. */
public class XFormsUIValueElement extends XFormsUIAbstractElement
{
  public XFormsUIValueElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
