package oracle.xml.parser.v2;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Stand-in for Oracle's oracle.xml.parser.v2.XMLParseException: the error that
 * stopped a parse, with its position. The parse stops at the first fatal error,
 * so it holds one message.
 */
public class XMLParseException extends SAXException
{
  private final SAXParseException error;

  public XMLParseException(SAXParseException error)
  {
    super(error.getMessage(), error);
    this.error = error;
  }

  public int getNumMessages() { return 1; }
  public int getLineNumber(int i) { return error.getLineNumber(); }
  public int getColumnNumber(int i) { return error.getColumnNumber(); }
  public String getMessage(int i) { return error.getMessage(); }
}
