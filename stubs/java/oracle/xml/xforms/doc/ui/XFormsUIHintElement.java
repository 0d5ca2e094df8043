package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:hint element. */
public class XFormsUIHintElement extends XFormsUIAbstractElement
{
  public XFormsUIHintElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
