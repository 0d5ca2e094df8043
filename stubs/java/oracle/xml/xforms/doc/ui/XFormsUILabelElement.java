package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:label element. */
public class XFormsUILabelElement extends XFormsUIAbstractElement
{
  public XFormsUILabelElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
