package oracle.xml.xforms.doc;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.xforms.XFormsConstants;
import oracle.xml.xforms.doc.model.XFormsInstanceElement;
import oracle.xml.xforms.doc.model.XFormsInstanceItemElement;
import oracle.xml.xforms.doc.model.XFormsModelElement;
import oracle.xml.xforms.exception.XFormsException;
import oracle.xml.xforms.processor.XFormsProcessor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the XForms processor's (oracle.xml.xforms) form document: its models, the
 * UI changes recorded while recordUIChanges() is on (replayed by ChangeWalker) and the
 * messages played.
 */
public class XFormsDocument extends XMLDocument
{
  private XFormsProcessor processor;
  private int ids;
  private boolean recording;
  private final List<Object[]> changes = new ArrayList<Object[]>();
  private final Vector played = new Vector();
  private final UIProperties ui = new UIProperties();

  public XFormsProcessor getProcessor()
  {
    return processor;
  }

  public void setProcessor(XFormsProcessor processor)
  {
    this.processor = processor;
  }

  String nextId()
  {
    return String.valueOf(++ids);
  }

  public XFormsModelElement getFirstModel()
  {
    XFormsModelElement[] models = getAllXFormsModelElements();
    return models.length == 0 ? null : models[0];
  }

  public XFormsModelElement[] getAllXFormsModelElements()
  {
    List<XFormsModelElement> models = new ArrayList<XFormsModelElement>();
    NodeList l = getElementsByTagNameNS(XFormsConstants.XFORMS_NAMESPACE, "model");
    for (int i = 0; i < l.getLength(); i++)
      if (l.item(i) instanceof XFormsModelElement)
        models.add((XFormsModelElement)l.item(i));
    return models.toArray(new XFormsModelElement[models.size()]);
  }

  public XFormsModelElement getXFormsModel(String id)
  {
    for (XFormsModelElement m : getAllXFormsModelElements())
      if (id.equals(m.attr("id")))
        return m;
    return null;
  }

  /**
   * Puts the instance data of another document (its first xf:instance's data, else its root
   * element) in the place of the instance data root.
   */
  public void replaceInstanceData(XFormsInstanceItemElement root, XFormsDocument data) throws XFormsException
  {
    NodeList l = data.getElementsByTagNameNS(XFormsConstants.XFORMS_NAMESPACE, "instance");
    Node n = l.getLength() > 0 ? l.item(0).getFirstChild() : data.getDocumentElement();
    while (n != null && !(n instanceof Element))
      n = n.getNextSibling();
    if (!(n instanceof XFormsInstanceItemElement))
      throw new XFormsException("no instance data to replace the instance with");
    adoptNode(n);
    Node instance = root.getParentNode();
    instance.replaceChild(n, root);
    ((XFormsInstanceItemElement)n).setXFormsInstanceElementRecursive((XFormsInstanceElement)instance);
  }

  /** Forgets the changes recorded and stops recording. */
  public void clearUIChanges()
  {
    changes.clear();
    recording = false;
  }

  /** Records the UI changes from now on (the processor notes the state of the controls). */
  public void recordUIChanges() throws XFormsException
  {
    recording = true;
    if (processor != null)
      processor.watch();
  }

  /** Records a change while recording: a kind (see ChangeWalker.walk) and its arguments. */
  public void recordChange(Object... change)
  {
    if (recording)
      changes.add(change);
  }

  public List<Object[]> getRecordedChanges()
  {
    return changes;
  }

  /** Plays a message: the UI context keeps it until reset. */
  public void play(XFormsMessage message)
  {
    played.addElement(message);
    recordChange("message", message);
  }

  public UIProperties getUIProperties()
  {
    return ui;
  }

  /** The UI properties of the document, which are also its UI context: the messages played. */
  public class UIProperties
  {
    public UIProperties getUIContext()
    {
      return this;
    }

    public Enumeration getPlayedMessages()
    {
      return played.elements();
    }

    public void resetUIContext()
    {
      played.clear();
    }
  }
}
