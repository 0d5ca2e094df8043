package oracle.xml.parser.v2;

/**
 * Stand-in for Oracle's oracle.xml.parser.v2.XMLNSNode: a node of this parser that
 * holds children (XMLElement and XMLDocument); the DOM child methods come from Node.
 */
public interface XMLNSNode extends XMLNode
{
}
