package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:textarea element. */
public class XFormsUITextareaElement extends XFormsUIAbstractElement
{
  public XFormsUITextareaElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
