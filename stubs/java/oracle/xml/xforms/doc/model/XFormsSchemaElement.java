package oracle.xml.xforms.doc.model;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:schema element. */
public class XFormsSchemaElement extends XFormsModelItemElement
{
  public XFormsSchemaElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
