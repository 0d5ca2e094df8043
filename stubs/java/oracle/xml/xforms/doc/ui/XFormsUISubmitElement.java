package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:submit element. */
public class XFormsUISubmitElement extends XFormsUIAbstractElement
{
  public XFormsUISubmitElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
