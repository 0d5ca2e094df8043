package oracle.xml.xforms.doc.ui;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:itemset element. */
public class XFormsUIItemsetElement extends XFormsUIAbstractElement
{
  public XFormsUIItemsetElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }
}
