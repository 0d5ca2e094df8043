package oracle.xml.parser.schema;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Stand-in for Oracle's oracle.xml.parser.schema.XSDBuilder: builds an XMLSchema from
 * a W3C XML Schema document with javax.xml.validation.
 */
public class XSDBuilder
{
  private final SchemaFactory factory;

  public XSDBuilder() throws XSDException
  {
    try {
      factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    } catch (IllegalArgumentException e) {
      throw new XSDException("no W3C XML Schema factory", e);
    }
  }

  /**
   * Builds the schema read from in.
   * @param baseURL the URL relative includes and imports are resolved against, or null
   * @return an XMLSchema
   */
  public Object build(InputStream in, URL baseURL) throws XSDException, IOException
  {
    StreamSource src = new StreamSource(in);
    if (baseURL != null)
      src.setSystemId(baseURL.toString());
    try {
      return new XMLSchema(factory.newSchema(src));
    } catch (SAXException e) {
      throw new XSDException(e.getMessage(), e);
    }
  }
}
