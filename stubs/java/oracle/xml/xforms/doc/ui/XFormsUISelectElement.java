package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:select element. */
public class XFormsUISelectElement extends XFormsUIAbstractElement
{
  public XFormsUISelectElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
