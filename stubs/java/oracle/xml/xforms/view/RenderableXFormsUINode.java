package oracle.xml.xforms.view;

import java.util.Vector;

import oracle.xml.xforms.exception.XFormsException;

/**
 * Stand-in for the XForms processor's (oracle.xml.xforms) view of a form control: its
 * relevance, read-only state and value, outside repeats or in the repeat rows of a vector.
 */
public interface RenderableXFormsUINode
{
  boolean isRelevant() throws XFormsException;

  boolean isRelevant(Vector rows) throws XFormsException;

  boolean isReadOnly() throws XFormsException;

  boolean isReadOnly(Vector rows) throws XFormsException;

  String getValue() throws XFormsException;

  String getValue(Vector rows) throws XFormsException;
}
