package oracle.xml.parser.schema;

/**
 * Stand-in for Oracle's oracle.xml.parser.schema.XSDException: a schema could not be built.
 */
public class XSDException extends Exception
{
  public XSDException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
