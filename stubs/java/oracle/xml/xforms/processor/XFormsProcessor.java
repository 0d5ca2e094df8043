package oracle.xml.xforms.processor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.xml.xforms.XFormsConstants;
import oracle.xml.xforms.doc.XFormsAbstractElement;
import oracle.xml.xforms.doc.XFormsDocument;
import oracle.xml.xforms.doc.XFormsMessage;
import oracle.xml.xforms.doc.action.XFormsActionLoadElement;
import oracle.xml.xforms.doc.model.XFormsBindElement;
import oracle.xml.xforms.doc.model.XFormsInstanceElement;
import oracle.xml.xforms.doc.model.XFormsModelElement;
import oracle.xml.xforms.doc.model.XFormsSchemaElement;
import oracle.xml.xforms.doc.model.XFormsSubmissionElement;
import oracle.xml.xforms.doc.ui.XFormsUIAbstractElement;
import oracle.xml.xforms.doc.ui.XFormsUICaseElement;
import oracle.xml.xforms.doc.ui.XFormsUIItemsetElement;
import oracle.xml.xforms.doc.ui.XFormsUIRepeatElement;
import oracle.xml.xforms.doc.ui.XFormsUISelectElement;
import oracle.xml.xforms.doc.ui.XFormsUISubmitElement;
import oracle.xml.xforms.exception.XFormsException;
import oracle.xml.xforms.exception.XFormsSubmitException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for Oracle's XForms processor (oracle.xml.xforms), which cannot be had: a plain
 * engine that lets the connector run. It resolves ref, nodeset and bind on the instance
 * data with javax.xml.xpath (absolute paths start at the instance's root; instance('id')
 * and index('id') are known; a vector of 0-based rows picks the rows of the enclosing
 * repeats and itemsets, innermost last), sets values, runs the actions of triggers
 * (setvalue, insert, delete, toggle, message, send, load, action) and records in the
 * document the changes ChangeWalker replays. Relevance and read-only state come from the
 * form's binds (inherited from ancestors), else a node is relevant and writable.
 */
public class XFormsProcessor
{
  private static final String XF = XFormsConstants.XFORMS_NAMESPACE;
  private static final String EVENTS = "http://www.w3.org/2001/xml-events";
  /** The controls whose value, relevance and read-only state the UI shows. */
  private static final List<String> CONTROLS = List.of("input", "secret", "textarea", "output", "range",
    "upload", "trigger", "submit", "select", "select1", "group", "repeat");
  private static final Pattern INDEX = Pattern.compile("index\\(\\s*['\"]([^'\"]*)['\"]\\s*\\)");
  private static final Pattern INSTANCE = Pattern.compile("instance\\(\\s*['\"]([^'\"]*)['\"]\\s*\\)");
  private static final Pattern ABSOLUTE = Pattern.compile("(^|[\\s(\\[,|=<>])/");
  private static final Pattern ROOT = Pattern.compile("\\$root/(?![\\w*@./])");
  private static final XPathFactory XPATH = XPathFactory.newInstance();

  private final LoadSubmitDelegator delegator;
  private final ResourceLoader loader;
  private XFormsDocument doc;
  /** The controls' state when recording started: key uid+rows to {element, rows, value, relevant, readonly}. */
  private Map<String, Object[]> shown;
  /** The xf:select that received a value in this event (further values add to it). */
  private Element selecting;
  /** The rows of the event being processed. */
  private Vector current = new Vector();

  public XFormsProcessor(LoadSubmitDelegator delegator, ResourceLoader loader)
  {
    this.delegator = delegator;
    this.loader = loader;
  }

  public void setXFormsDocument(XFormsDocument doc)
  {
    this.doc = doc;
    doc.setProcessor(this);
    shown = null;
  }

  /** Numbers the elements and loads the models' schemas and the instances that have a src. */
  public void constructModels() throws XFormsException
  {
    NodeList all = doc.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++)
      if (all.item(i) instanceof XFormsAbstractElement)
        ((XFormsAbstractElement)all.item(i)).getUniqueId();
    if (loader == null)
      return;
    for (XFormsModelElement m : doc.getAllXFormsModelElements()) {
      if (m.attr("schema") != null)
        loader.loadSchema(m);
      for (Node c = m.getFirstChild(); c != null; c = c.getNextSibling())
        if (c instanceof XFormsSchemaElement)
          loader.loadSchema((XFormsSchemaElement)c);
        else if (c instanceof XFormsInstanceElement && ((XFormsInstanceElement)c).attr("src") != null)
          loader.loadInstanceElement((XFormsInstanceElement)c);
    }
  }

  /** Puts the repeats on their start rows. */
  public void initializeModels() throws XFormsException
  {
    NodeList l = doc.getElementsByTagNameNS(XF, "repeat");
    for (int i = 0; i < l.getLength(); i++)
      if (l.item(i) instanceof XFormsUIRepeatElement) {
        XFormsUIRepeatElement r = (XFormsUIRepeatElement)l.item(i);
        r.getRepeatProperties().setIndex(r.getRepeatProperties().getStartIndex());
      }
  }

  /** Help and hint show the control's xf:help (modeless) or xf:hint (ephemeral); other events are taken as they are. */
  public void processEvent(String type, String uid, Vector rows) throws XFormsException
  {
    XFormsAbstractElement e = target(uid, rows);
    boolean help = XFormsConstants.HELP.equals(type);
    if (help || XFormsConstants.HINT.equals(type))
      for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
        if (c instanceof XFormsUIAbstractElement && c.getLocalName().equals(help ? "help" : "hint"))
          doc.play(new XFormsMessage(help ? XFormsConstants.MESSAGE_LEVEL_MODELESS
                                     : XFormsConstants.MESSAGE_LEVEL_EPHEMERAL, (Element)c, current));
  }

  /** An xf:submit submits its submission; any other control runs its DOMActivate actions. */
  public void processActivateEvent(String uid, Vector rows) throws XFormsException
  {
    XFormsAbstractElement e = target(uid, rows);
    if (e instanceof XFormsUISubmitElement)
      submit(e.attr("submission"));
    else
      run(e, current);
  }

  /** Sets the value of the node the control refers to. */
  public void processInput(String uid, Vector rows, String value) throws XFormsException
  {
    Node n = node(target(uid, rows), current);
    if (n != null)
      setValue(n, value);
  }

  /** Focus stays with the browser: nothing to do. */
  public void processUIFocusIn(String uid)
  {
  }

  /**
   * Sets the value of a select's node to that of a value element (in the rows idx); an
   * xf:select gathers the values of one event, separated by spaces.
   */
  public void processSelect(String uid, Vector rows, String valueUid, Vector idx) throws XFormsException
  {
    XFormsAbstractElement s = target(uid, rows), v = find(valueUid);
    Node n = node(s, current);
    if (n == null)
      return;
    String value = v.attr("ref") != null || v.attr("bind") != null ? value(v, idx) : v.getTextContent();
    if (s instanceof XFormsUISelectElement && s == selecting)
      value = text(n) + " " + value;
    selecting = s;
    setValue(n, value);
  }

  /** Records the changes of value, relevance and read-only state of the controls since the last call. */
  public void refreshModels() throws XFormsException
  {
    // Only changes are recorded here; no calculate bind is ever evaluated, unlike an XForms
    // processor, which recalculates and revalidates the model before a refresh.
    if (shown == null)
      return;
    Map<String, Object[]> now = state();
    for (Map.Entry<String, Object[]> en : now.entrySet()) {
      Object[] a = en.getValue(), b = shown.get(en.getKey());
      if (b == null)
        continue;
      Vector rows = ((Vector)a[1]).isEmpty() ? null : (Vector)a[1];
      if (a[2] != null && !a[2].equals(b[2]))
        doc.recordChange("value", a[0], a[2], rows);
      if (!a[3].equals(b[3]))
        doc.recordChange("relevant", a[0], a[3], rows);
      if (!a[4].equals(b[4]))
        doc.recordChange("readonly", a[0], a[4], rows);
    }
    shown = now;
  }

  /** Notes the controls' state: the document starts recording an event's changes. */
  public void watch() throws XFormsException
  {
    shown = state();
    selecting = null;
  }

  /** The element with this unique id. */
  public XFormsAbstractElement find(String uid) throws XFormsException
  {
    NodeList all = doc.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++)
      if (all.item(i) instanceof XFormsAbstractElement && ((XFormsAbstractElement)all.item(i)).getUniqueId().equals(uid))
        return (XFormsAbstractElement)all.item(i);
    throw new XFormsException("no element with unique id " + uid);
  }

  /** The nodes e's bind, nodeset or ref selects in the rows (null: those of the event), or null if it has none. */
  public NodeList nodes(XFormsAbstractElement e, Vector rows) throws XFormsException
  {
    rows = rows == null ? current : rows;
    return nodes(e, rows, rows.size());
  }

  /** The first node of nodes(e, rows), or null. */
  public Node node(XFormsAbstractElement e, Vector rows) throws XFormsException
  {
    NodeList l = nodes(e, rows);
    return l == null || l.getLength() == 0 ? null : l.item(0);
  }

  /** The value of e in the rows (null: those of the event): an xf:output's value expression, else the text of its node. */
  public String value(XFormsAbstractElement e, Vector rows) throws XFormsException
  {
    rows = rows == null ? current : rows;
    if (e.attr("value") != null && "output".equals(e.getLocalName())) {
      Node c = context(e, rows, rows.size());
      return c == null ? null : (String)eval(e.attr("value"), c, e, XPathConstants.STRING);
    }
    Node n = node(e, rows);
    return n == null ? null : text(n);
  }

  /** Whether no bind makes the node or an ancestor not relevant (null: no node). */
  public boolean relevant(Node n) throws XFormsException
  {
    return !property(n, "relevant", false);
  }

  /** Whether a bind makes the node or an ancestor read-only (null: no node). */
  public boolean readOnly(Node n) throws XFormsException
  {
    return property(n, "readonly", true);
  }

  /** Whether n and its descendants meet the required and constraint properties of the binds. */
  public boolean valid(Node n) throws XFormsException
  {
    // Only required and constraint are checked; a bind's type and the model's schemas are not,
    // unlike an XForms processor, which also validates against them.
    NodeList binds = doc.getElementsByTagNameNS(XF, "bind");
    for (int i = 0; i < binds.getLength(); i++) {
      XFormsAbstractElement b = (XFormsAbstractElement)binds.item(i);
      for (Node m : bound(b)) {
        Node p = m;
        while (p != null && p != n)
          p = parent(p);
        if (p == null)
          continue;
        if (b.attr("required") != null && bool(b.attr("required"), m, b) && text(m).length() == 0
            || b.attr("constraint") != null && !bool(b.attr("constraint"), m, b))
          return false;
      }
    }
    return true;
  }

  private XFormsAbstractElement target(String uid, Vector rows) throws XFormsException
  {
    XFormsAbstractElement e = find(uid);
    current = rows == null ? new Vector() : rows;
    int k = current.size();
    for (Node p = e.getParentNode(); p != null && k > 0; p = p.getParentNode())
      if (p instanceof XFormsUIRepeatElement || p instanceof XFormsUIItemsetElement) {
        k--;
        if (p instanceof XFormsUIRepeatElement)
          ((XFormsUIRepeatElement)p).getRepeatProperties().setIndex(((Integer)current.get(k)).intValue() + 1);
      }
    return e;
  }

  /** The nodes of e in the first n of the rows. */
  private NodeList nodes(XFormsAbstractElement e, Vector rows, int n) throws XFormsException
  {
    if (e.attr("bind") != null) {
      Element b = byId(e.attr("bind"));
      if (!(b instanceof XFormsBindElement))
        throw new XFormsException("no bind " + e.attr("bind"));
      return list(bound((XFormsBindElement)b));
    }
    String x = e.attr("nodeset") != null ? e.attr("nodeset") : e.attr("ref");
    if (x == null)
      return null;
    Node c = context(e, rows, n);
    return c == null ? list(new ArrayList<Node>()) : (NodeList)eval(x, c, e, XPathConstants.NODESET);
  }

  /**
   * The evaluation context of e: the node of the nearest ancestor with a binding (a repeat's
   * or itemset's in row n-1 of the rows), else the root of the model's instance data.
   */
  private Node context(XFormsAbstractElement e, Vector rows, int n) throws XFormsException
  {
    for (Node p = e.getParentNode(); p instanceof XFormsAbstractElement && !(p instanceof XFormsModelElement);
         p = p.getParentNode()) {
      XFormsAbstractElement a = (XFormsAbstractElement)p;
      if (a.attr("ref") == null && a.attr("nodeset") == null && a.attr("bind") == null)
        continue;
      boolean set = a instanceof XFormsUIRepeatElement || a instanceof XFormsUIItemsetElement;
      int i = set && n > 0 ? ((Integer)rows.get(--n)).intValue() : 0;
      NodeList l = nodes(a, rows, n);
      return l != null && i < l.getLength() ? l.item(i) : null;
    }
    return root(model(e));
  }

  /** The model of e: the one it is in, or that of the nearest model attribute, or the first. */
  private XFormsModelElement model(Node e)
  {
    for (Node p = e; p instanceof XFormsAbstractElement; p = p.getParentNode()) {
      if (p instanceof XFormsModelElement)
        return (XFormsModelElement)p;
      if (((XFormsAbstractElement)p).attr("model") != null)
        return doc.getXFormsModel(((XFormsAbstractElement)p).attr("model"));
    }
    return doc.getFirstModel();
  }

  /** The root of the instance data of the model's first instance, or null. */
  private static Node root(XFormsModelElement m)
  {
    return m == null ? null : first(m.getXFormsInstanceElement());
  }

  private static Node first(Node n)
  {
    Node c = n == null ? null : n.getFirstChild();
    while (c != null && !(c instanceof Element))
      c = c.getNextSibling();
    return c;
  }

  /** The nodes a bind selects, in each node of its parent bind. */
  private List<Node> bound(XFormsAbstractElement b) throws XFormsException
  {
    List<Node> in = new ArrayList<Node>(), out = new ArrayList<Node>();
    if (b.getParentNode() instanceof XFormsBindElement)
      in = bound((XFormsBindElement)b.getParentNode());
    else if (root(model(b)) != null)
      in.add(root(model(b)));
    for (Node c : in) {
      NodeList l = (NodeList)eval(b.attr("nodeset"), c, b, XPathConstants.NODESET);
      for (int i = 0; i < l.getLength(); i++)
        out.add(l.item(i));
    }
    return out;
  }

  /** Whether the property (an XPath of the binds) of n or an ancestor evaluates to is. */
  private boolean property(Node n, String property, boolean is) throws XFormsException
  {
    NodeList binds = doc.getElementsByTagNameNS(XF, "bind");
    for (; n instanceof Element || n instanceof Attr; n = parent(n)) {
      if (n instanceof XFormsInstanceElement)
        break;
      for (int i = 0; i < binds.getLength(); i++) {
        XFormsAbstractElement b = (XFormsAbstractElement)binds.item(i);
        if (b.attr(property) != null && bound(b).contains(n) && bool(b.attr(property), n, b) == is)
          return true;
      }
    }
    return false;
  }

  private boolean bool(String x, Node c, XFormsAbstractElement e) throws XFormsException
  {
    return ((Boolean)eval(x, c, e, XPathConstants.BOOLEAN)).booleanValue();
  }

  /**
   * Evaluates an XPath expression with context node c, prefixes as declared on e; "/" is the
   * root of c's instance, instance('id') the root of that instance's data, index('id') the
   * current row of that repeat.
   */
  private Object eval(String x, final Node c, final XFormsAbstractElement e, QName type) throws XFormsException
  {
    Matcher m = INDEX.matcher(x);
    StringBuffer s = new StringBuffer();
    while (m.find()) {
      Element r = byId(m.group(1));
      if (!(r instanceof XFormsUIRepeatElement))
        throw new XFormsException("no repeat " + m.group(1));
      m.appendReplacement(s, String.valueOf(((XFormsUIRepeatElement)r).getRepeatProperties().getIndex()));
    }
    x = m.appendTail(s).toString();
    x = INSTANCE.matcher(x).replaceAll("\\$i.$1");
    x = ROOT.matcher(ABSOLUTE.matcher(x).replaceAll("$1\\$root/")).replaceAll("\\$root");
    XPath xp = XPATH.newXPath();
    xp.setNamespaceContext(new NamespaceContext() {
      public String getNamespaceURI(String prefix)
      {
        String uri = e.lookupNamespaceURI(prefix.length() == 0 ? null : prefix);
        return uri == null ? XMLConstants.NULL_NS_URI : uri;
      }
      public String getPrefix(String uri) { return e.lookupPrefix(uri); }
      public Iterator<String> getPrefixes(String uri) { return null; }
    });
    xp.setXPathVariableResolver(q -> {
      if (!q.getLocalPart().startsWith("i."))
        return instanceOf(c);
      NodeList l = doc.getElementsByTagNameNS(XF, "instance");
      for (int i = 0; i < l.getLength(); i++)
        if (q.getLocalPart().substring(2).equals(((Element)l.item(i)).getAttribute("id")))
          return first(l.item(i));
      return null;
    });
    try {
      return xp.evaluate(x, c, type);
    } catch (XPathExpressionException ex) {
      throw new XFormsException("XPath " + x + ": " + ex.getMessage());
    }
  }

  /** The xf:instance element of an instance node (for an absolute path). */
  private Node instanceOf(Node n)
  {
    Node p = n;
    while (p != null && !(p instanceof XFormsInstanceElement))
      p = parent(p);
    return p != null ? p : n.getOwnerDocument();
  }

  private static Node parent(Node n)
  {
    return n instanceof Attr ? ((Attr)n).getOwnerElement() : n.getParentNode();
  }

  /** The element of the document with this id attribute, or null. */
  private Element byId(String id)
  {
    NodeList all = doc.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++)
      if (id.equals(((Element)all.item(i)).getAttribute("id")))
        return (Element)all.item(i);
    return null;
  }

  private static String text(Node n)
  {
    return n instanceof Element ? n.getTextContent() : n.getNodeValue();
  }

  private static void setValue(Node n, String value)
  {
    if (n instanceof Element)
      n.setTextContent(value);
    else
      n.setNodeValue(value);
  }

  private static NodeList list(final List<Node> l)
  {
    return new NodeList() {
      public Node item(int i) { return i < l.size() ? l.get(i) : null; }
      public int getLength() { return l.size(); }
    };
  }

  /** The UI elements under n (not in models, actions or itemsets) with their rows: {element, rows}, in document order. */
  private void ui(Node n, Vector rows, List<Object[]> out) throws XFormsException
  {
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof XFormsUIAbstractElement)
        out.add(new Object[] {c, rows});
      if (c instanceof XFormsUIRepeatElement) {
        NodeList l = nodes((XFormsAbstractElement)c, rows);
        for (int i = 0; l != null && i < l.getLength(); i++) {
          Vector r = new Vector(rows);
          r.addElement(Integer.valueOf(i));
          ui(c, r, out);
        }
      } else if (c instanceof XFormsUIAbstractElement ? !(c instanceof XFormsUIItemsetElement)
                 : c instanceof Element && !XF.equals(c.getNamespaceURI()))
        ui(c, rows, out);
    }
  }

  private Map<String, Object[]> state() throws XFormsException
  {
    List<Object[]> controls = new ArrayList<Object[]>();
    ui(doc, new Vector(), controls);
    Map<String, Object[]> m = new LinkedHashMap<String, Object[]>();
    for (Object[] c : controls) {
      XFormsAbstractElement e = (XFormsAbstractElement)c[0];
      if (CONTROLS.contains(e.getLocalName())) {
        Node n = node(e, (Vector)c[1]);
        m.put(e.getUniqueId() + c[1], new Object[] {e, c[1], value(e, (Vector)c[1]),
                                                     Boolean.valueOf(relevant(n)), Boolean.valueOf(readOnly(n))});
      }
    }
    return m;
  }

  /** The repeats that show node n: {repeat, rows, 0-based index of n}. */
  private List<Object[]> shows(Node n) throws XFormsException
  {
    List<Object[]> controls = new ArrayList<Object[]>(), out = new ArrayList<Object[]>();
    ui(doc, new Vector(), controls);
    for (Object[] c : controls)
      if (c[0] instanceof XFormsUIRepeatElement) {
        NodeList l = nodes((XFormsAbstractElement)c[0], (Vector)c[1]);
        for (int i = 0; i < l.getLength(); i++)
          if (l.item(i) == n)
            out.add(new Object[] {c[0], c[1], Integer.valueOf(i)});
      }
    return out;
  }

  /** Runs the actions under e (those without ev:event or for DOMActivate). */
  private void run(Element e, Vector rows) throws XFormsException
  {
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (!(c instanceof XFormsAbstractElement) || !XF.equals(c.getNamespaceURI()))
        continue;
      XFormsAbstractElement a = (XFormsAbstractElement)c;
      // Actions for any other event never run in this stub, whereas an XForms processor runs them
      // when that event, such as DOMFocusIn or xforms-value-changed, reaches their element.
      if (a.hasAttributeNS(EVENTS, "event") && !"DOMActivate".equals(a.getAttributeNS(EVENTS, "event")))
        continue;
      switch (a.getLocalName()) {
        case "action": run(a, rows); break;
        case "setvalue":
          Node n = node(a, rows);
          if (n != null)
            setValue(n, a.attr("value") == null ? a.getTextContent() : (String)eval(a.attr("value"), n, a, XPathConstants.STRING));
          break;
        case "insert": case "delete": change(a, rows); break;
        case "toggle": toggle(a.attr("case")); break;
        case "message":
          doc.play(new XFormsMessage(a.attr("level") == null ? XFormsConstants.MESSAGE_LEVEL_MODAL : a.attr("level"), a, rows));
          break;
        case "send": submit(a.attr("submission")); break;
        case "load": // a load that fails is a link error of the form: the delegator
          try        // has recorded it, and the event goes on
          {
            if (delegator != null)
              delegator.loadDocument(this, (XFormsActionLoadElement)a);
          }
          catch (XFormsException linkError) { }
          break;
        default:
      }
    }
  }

  /**
   * xf:insert copies the last node of its nodeset before or after (position) the node at
   * (default: the last); xf:delete deletes the node at. The repeats that show the node get
   * an insert or delete; if none does, the UI is refreshed.
   */
  private void change(XFormsAbstractElement a, Vector rows) throws XFormsException
  {
    NodeList set = nodes(a, rows);
    int size = set == null ? 0 : set.getLength();
    if (size == 0)
      return;
    double at = a.attr("at") == null ? size : ((Double)eval(a.attr("at").replace("last()", String.valueOf(size)),
                                                              context(a, rows, rows.size()), a, XPathConstants.NUMBER)).doubleValue();
    Node n = set.item(Double.isNaN(at) ? size - 1 : (int)Math.max(1, Math.min(size, Math.round(at))) - 1);
    List<Object[]> repeats;
    String position = "before".equals(a.attr("position")) ? "before" : "after";
    if (a.getLocalName().equals("insert")) {
      Node copy = set.item(size - 1).cloneNode(true);
      n.getParentNode().insertBefore(copy, position.equals("after") ? n.getNextSibling() : n);
      repeats = shows(copy);
      for (Object[] r : repeats) {
        doc.recordChange("insert", r[0], r[1], r[2], position);
        ((XFormsUIRepeatElement)r[0]).getRepeatProperties().setIndex(((Integer)r[2]).intValue() + 1);
      }
    } else {
      repeats = shows(n);
      n.getParentNode().removeChild(n);
      for (Object[] r : repeats) {
        doc.recordChange("delete", r[0], r[1], r[2]);
        XFormsUIRepeatElement rep = (XFormsUIRepeatElement)r[0];
        rep.getRepeatProperties().setIndex(Math.max(1, Math.min(rep.getRepeatProperties().getIndex(), size - 1)));
      }
    }
    if (repeats.isEmpty())
      doc.recordChange("refresh");
  }

  /** Selects the case with this id in its switch (its selected attribute becomes true, the others' false). */
  private void toggle(String id) throws XFormsException
  {
    Element c = id == null ? null : byId(id);
    if (!(c instanceof XFormsUICaseElement))
      throw new XFormsException("no case " + id);
    Element selected = null, first = null;
    for (Node k = c.getParentNode().getFirstChild(); k != null; k = k.getNextSibling())
      if (k instanceof XFormsUICaseElement) {
        Element e = (Element)k;
        first = first == null ? e : first;
        if (selected == null && (!e.hasAttribute("selected") || "true".equalsIgnoreCase(e.getAttribute("selected"))))
          selected = e;
        e.setAttribute("selected", String.valueOf(e == c));
      }
    if ((selected == null ? first : selected) != c)
      doc.recordChange("switch", c.getParentNode(), id);
  }

  private void submit(String id) throws XFormsException
  {
    Element s = id == null ? null : byId(id);
    if (!(s instanceof XFormsSubmissionElement))
      throw new XFormsSubmitException("no submission " + id);
    if (delegator != null)
      delegator.submit(this, (XFormsSubmissionElement)s);
  }
}
