package oracle.xml.xforms.doc;

import java.util.Vector;

import oracle.xml.xforms.exception.XFormsException;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the XForms processor's (oracle.xml.xforms) played message: an xf:message
 * (or a control's help or hint) with its level, shown in the repeat rows it was played in.
 */
public class XFormsMessage
{
  private final String level;
  private final Element message;
  private final Vector rows;

  public XFormsMessage(String level, Element message, Vector rows)
  {
    this.level = level;
    this.message = message;
    this.rows = rows;
  }

  /** One of XFormsConstants.MESSAGE_LEVEL_*. */
  public String getLevel()
  {
    return level;
  }

  /** The content of the message element. */
  public NodeList getMessageNodes()
  {
    return message.getChildNodes();
  }

  /** The value of the xf:output with this unique id, as one text node. */
  public NodeList getReplacementValue(String uniqueId)
  {
    XFormsDocument doc = (XFormsDocument)message.getOwnerDocument();
    String value;
    try {
      value = doc.getProcessor().value(doc.getProcessor().find(uniqueId), rows);
    } catch (XFormsException e) {
      value = null;
    }
    DocumentFragment f = doc.createDocumentFragment();
    f.appendChild(doc.createTextNode(value == null ? "" : value));
    return f.getChildNodes();
  }
}
