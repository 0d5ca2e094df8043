package oracle.xml.xforms.exception;

/** Stand-in for the XForms processor's (oracle.xml.xforms) error of a submission. */
public class XFormsSubmitException extends XFormsException
{
  public XFormsSubmitException(String message)
  {
    super(message);
  }
}
