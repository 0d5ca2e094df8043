package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:upload element. */
public class XFormsUIUploadElement extends XFormsUIAbstractElement
{
  public XFormsUIUploadElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
