package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:case element. */
public class XFormsUICaseElement extends XFormsUIAbstractElement
{
  public XFormsUICaseElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
