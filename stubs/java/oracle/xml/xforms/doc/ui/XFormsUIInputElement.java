package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:input element. */
public class XFormsUIInputElement extends XFormsUIAbstractElement
{
  public XFormsUIInputElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
