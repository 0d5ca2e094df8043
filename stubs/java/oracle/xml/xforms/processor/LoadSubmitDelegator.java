package oracle.xml.xforms.processor;

import oracle.xml.xforms.doc.action.XFormsActionLoadElement;
import oracle.xml.xforms.doc.model.XFormsSubmissionElement;
import oracle.xml.xforms.exception.XFormsException;

/**
 * Stand-in for the XForms processor's (oracle.xml.xforms) host interface: the host loads
 * the documents of xf:load and sends the data of xf:submit/xf:send.
 */
public interface LoadSubmitDelegator
{
  void loadDocument(XFormsProcessor processor, XFormsActionLoadElement load) throws XFormsException;

  void submit(XFormsProcessor processor, XFormsSubmissionElement submission) throws XFormsException;
}
