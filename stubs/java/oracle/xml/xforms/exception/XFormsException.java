package oracle.xml.xforms.exception;

/** Stand-in for the XForms processor's (oracle.xml.xforms) error: a form the engine cannot process. */
public class XFormsException extends Exception
{
  public XFormsException(String message)
  {
    super(message);
  }
}
