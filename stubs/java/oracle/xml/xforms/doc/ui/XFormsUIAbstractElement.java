package oracle.xml.xforms.doc.ui;

import java.util.Vector;

import oracle.xml.xforms.doc.XFormsReferrerAbstractElement;
import oracle.xml.xforms.exception.XFormsException;
import oracle.xml.xforms.view.RenderableXFormsUINode;

/**
 * Stand-in for the XForms processor's (oracle.xml.xforms) element of the UI (controls and
 * their parts); relevance and read-only state are those of the node referred to.
 */
public class XFormsUIAbstractElement extends XFormsReferrerAbstractElement implements RenderableXFormsUINode
{
  public XFormsUIAbstractElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }

  public boolean isRelevant() throws XFormsException
  {
    return isRelevant(new Vector());
  }

  public boolean isRelevant(Vector rows) throws XFormsException
  {
    return getXFormsDocument().getProcessor().relevant(getReferencedNode(rows));
  }

  public boolean isReadOnly() throws XFormsException
  {
    return isReadOnly(new Vector());
  }

  public boolean isReadOnly(Vector rows) throws XFormsException
  {
    return getXFormsDocument().getProcessor().readOnly(getReferencedNode(rows));
  }

  public String getValue() throws XFormsException
  {
    return getValue(new Vector());
  }

  public String getValue(Vector rows) throws XFormsException
  {
    return getXFormsDocument().getProcessor().value(this, rows);
  }
}
