package oracle.xml.xforms.doc.ui;

import oracle.xml.xforms.doc.RepeatProperties;

/**
 * Stand-in for the XForms processor's (oracle.xml.xforms) xf:repeat element; its
 * startindex (default 1) and number (default all) attributes give its properties.
 */
public class XFormsUIRepeatElement extends XFormsUIAbstractElement
{
  private RepeatProperties properties;

  public XFormsUIRepeatElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }

  public RepeatProperties getRepeatProperties()
  {
    if (properties == null)
      properties = new RepeatProperties(attr("startindex") == null ? 1 : Integer.parseInt(attr("startindex").trim()),
                                        attr("number") == null ? -1 : Integer.parseInt(attr("number").trim()));
    return properties;
  }
}
