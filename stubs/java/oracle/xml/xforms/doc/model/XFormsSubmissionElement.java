package oracle.xml.xforms.doc.model;

import java.util.ArrayList;
import java.util.List;

import oracle.xml.xforms.exception.XFormsException;
import oracle.xml.xforms.exception.XFormsSubmitException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Stand-in for the XForms processor's (oracle.xml.xforms) xf:submission element. */
public class XFormsSubmissionElement extends XFormsModelItemElement
{
  public XFormsSubmissionElement(String name, String prefix, String namespace)
  {
    super(name, prefix, namespace);
  }

  /** The node submitted: that of ref or bind, else the root of the model's instance data. */
  public Node getSubmitInstanceNode() throws XFormsException
  {
    Node n = attr("ref") != null || attr("bind") != null ? getReferencedNode()
      : getXFormsModelElement().getXFormsInstanceElement();
    if (n instanceof XFormsInstanceElement)
      for (n = n.getFirstChild(); n != null && !(n instanceof Element); n = n.getNextSibling())
        ;
    if (n == null)
      throw new XFormsSubmitException("the submission refers to no instance data");
    return n;
  }

  /** The separator of the parameters of a GET (default ';'). */
  public String getSeparator()
  {
    return attr("separator") == null ? ";" : attr("separator");
  }

  /** The names and the values of the leaf elements under node: {names, values}. */
  public String[][] getParameterValuePairs(Node node)
  {
    List<String> names = new ArrayList<String>(), values = new ArrayList<String>();
    leaves(node, names, values);
    return new String[][] {names.toArray(new String[0]), values.toArray(new String[0])};
  }

  /** The leaf elements under node as name=value pairs joined by the separator (not escaped). */
  public String getParameters(Node node)
  {
    String[][] p = getParameterValuePairs(node);
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < p[0].length; i++)
      s.append(i > 0 ? getSeparator() : "").append(p[0][i]).append('=').append(p[1][i]);
    return s.toString();
  }

  public boolean isReplaceInstance()
  {
    return "instance".equals(attr("replace"));
  }

  private static void leaves(Node n, List<String> names, List<String> values)
  {
    boolean leaf = true;
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
      if (c instanceof Element) {
        leaf = false;
        leaves(c, names, values);
      }
    if (leaf && n instanceof Element) {
      names.add(n.getLocalName());
      values.add(n.getTextContent());
    }
  }
}
