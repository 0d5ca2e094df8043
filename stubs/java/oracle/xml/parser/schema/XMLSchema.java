package oracle.xml.parser.schema;

import javax.xml.validation.Schema;

/**
 * Stand-in for Oracle's oracle.xml.parser.schema.XMLSchema: a schema built by
 * XSDBuilder, held as a javax.xml.validation Schema.
 */
public class XMLSchema
{
  private final Schema schema;

  public XMLSchema(Schema schema)
  {
    this.schema = schema;
  }

  /** The schema, to validate with (Schema.newValidator). */
  public Schema getSchema()
  {
    return schema;
  }
}
