package oracle.xml.xforms.doc.model;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:bind element. */
public class XFormsBindElement extends XFormsModelItemElement
{
  public XFormsBindElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
