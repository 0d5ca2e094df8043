package oracle.xml.xforms.doc.model;

/**
 * Stand-in for the XForms processor's (oracle.xml.xforms) xf:instance element: its first
 * child is the root of its instance data (a parse drops the white space around it).
 */
public class XFormsInstanceElement extends XFormsModelItemElement
{
  public XFormsInstanceElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
