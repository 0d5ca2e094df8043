package oracle.xml.xforms.processor;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.xforms.doc.XFormsAbstractElement;
import oracle.xml.xforms.doc.model.XFormsInstanceElement;
import oracle.xml.xforms.exception.XFormsException;

/**
 * Stand-in for the XForms processor's (oracle.xml.xforms) host interface that loads the
 * instances with a src and the schemas of the models.
 */
public interface ResourceLoader
{
  XFormsInstanceElement loadInstanceElement(XFormsInstanceElement instance) throws XFormsException;

  XMLSchema[] loadSchema(XFormsAbstractElement element) throws XFormsException;
}
