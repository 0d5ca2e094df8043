package oracle.xml.parser.v2;

/**
 * Stand-in for Oracle's oracle.xml.parser.v2.XSLException: an XPath expression
 * could not be evaluated.
 */
public class XSLException extends Exception
{
  public XSLException(String msg)
  {
    super(msg);
  }
}
