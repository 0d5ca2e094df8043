package oracle.xml.xforms.doc.action;

import oracle.xml.xforms.doc.XFormsReferrerAbstractElement;
import oracle.xml.xforms.exception.XFormsException;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:load action. */
public class XFormsActionLoadElement extends XFormsReferrerAbstractElement
{
  public XFormsActionLoadElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }

  /**
   * The URI to load: the resource (or src) attribute, else the value of the node ref
   * refers to (in the repeat rows of the event being processed); null if none.
   */
  public String getUri()
  {
    if (attr("resource") != null || attr("src") != null)
      return attr("resource") != null ? attr("resource") : attr("src");
    try {
      return getXFormsDocument().getProcessor().value(this, null);
    } catch (XFormsException e) {
      return null;
    }
  }
}
