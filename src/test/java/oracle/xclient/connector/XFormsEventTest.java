/*
 * Renders a small XForms page and plays events against it without the native library. render()
 * parses the form, constructs and initializes its models on an XFormsProcessor, and has Annotator
 * build the rendered tree. The annotation fills the RepeatNodes, SwitchState and LabelManager that
 * EventHandler.handleEvent then reads and updates. Tests find elements by id attribute, send an
 * event mask with a value, and check the action codes returned along with the instance text.
 */
package oracle.xclient.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.xforms.doc.XFormsAbstractElement;
import oracle.xml.xforms.doc.XFormsDOMParser;
import oracle.xml.xforms.doc.XFormsDocument;
import oracle.xml.xforms.processor.XFormsProcessor;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Rendering (Annotator) and event handling (EventHandler, JNIWalker) of the connector over a
 * small form, on the XForms processor stand-in; paths that need the native library are
 * not taken here (JNIConnector is passed as null).
 */
public class XFormsEventTest
{
  /**
   * Namespace of the xf prefix in every form here, also used to look up the switch element.
   */
  static final String XF = "http://www.w3.org/2002/xforms/cr";
  /**
   * The instance values drive the checks: the first bind makes name read-only once color is blue,
   * desc stops being relevant when it reads hidden, and name is shown both by the input and by the
   * output in case c2.
   */
  static final String FORM =
    "<html xmlns='http://www.w3.org/1999/xhtml' xmlns:xf='" + XF + "' xmlns:ev='http://www.w3.org/2001/xml-events'>"
    + "<head><xf:model><xf:instance id='i'>\n <order xmlns=''>\n  <name>Ann</name><color>red</color><tags>a c</tags><size>M</size><sizes><s>S</s><s>M</s><s>L</s></sizes>"
    + "<items><item><desc>pen</desc></item><item><desc>ink</desc></item></items></order>\n</xf:instance>"
    + "<xf:bind nodeset='/order/name' readonly=\"../color = 'blue'\"/>"
    + "<xf:bind nodeset='items/item/desc' relevant=\". != 'hidden'\"/></xf:model></head>"
    + "<body><xf:input id='name' ref='name'><xf:label>Name</xf:label><xf:hint>Your name</xf:hint></xf:input>"
    + "<xf:select1 id='color' ref='color'><xf:label>Color</xf:label><xf:help>Pick one</xf:help>"
    + "<xf:item><xf:label>Red</xf:label><xf:value>red</xf:value></xf:item>"
    + "<xf:item><xf:label>Blue</xf:label><xf:value>blue</xf:value></xf:item></xf:select1>"
    + "<xf:select id='tags' ref='tags'><xf:choices><xf:item><xf:label>A</xf:label><xf:value>a</xf:value></xf:item>"
    + "<xf:item><xf:label>B</xf:label><xf:value>b</xf:value></xf:item>"
    + "<xf:item><xf:label>C</xf:label><xf:value>c</xf:value></xf:item></xf:choices></xf:select>"
    + "<xf:select1 id='size' ref='size'><xf:itemset nodeset='/order/sizes/s'><xf:label ref='.'/><xf:value ref='.'/>"
    + "</xf:itemset></xf:select1>"
    + "<xf:repeat id='r' nodeset='items/item'><xf:input ref='desc'><xf:label>Item</xf:label></xf:input>"
    + "<xf:trigger><xf:label>Delete</xf:label><xf:delete ev:event='DOMActivate' nodeset='../item' at=\"index('r')\"/>"
    + "</xf:trigger></xf:repeat>"
    + "<xf:trigger id='add'><xf:label>Add</xf:label><xf:insert nodeset='items/item' at='last()' position='after'/></xf:trigger>"
    + "<xf:switch id='sw'><xf:case id='c1' selected='true'><xf:trigger id='next'><xf:label>Next</xf:label>"
    + "<xf:toggle case='c2'/></xf:trigger></xf:case><xf:case id='c2'><xf:output ref='name'/></xf:case></xf:switch>"
    + "<xf:trigger id='hi'><xf:label>Hi</xf:label><xf:message level='ephemeral'>Hello <xf:output ref='name'/>!</xf:message>"
    + "<xf:message>Saved</xf:message></xf:trigger></body></html>";

  XFormsDocument form;
  XFormsProcessor proc;
  /**
   * Fresh for each test, as JUnit makes a new instance per test; Annotator fills these and event()
   * passes them on.
   */
  RepeatNodes rn = new RepeatNodes();
  SwitchState sw = new SwitchState();
  LabelManager lm = new LabelManager();
  Node annotated;

  @Before
  public void render() throws Exception
  {
    render(FORM);
  }

  void render(String text) throws Exception
  {
    XFormsDOMParser p = new XFormsDOMParser();
    p.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    form = p.getDocument();
    proc = new XFormsProcessor(null, null);
    proc.setXFormsDocument(form);
    // Models are constructed and initialized before annotation, and rendered values such as Ann
    // come from the instance.
    proc.constructModels();
    proc.initializeModels();
    annotated = new Annotator().annotate(form, rn, sw, lm);
  }

  /** The unique id of the form element with this id attribute. */
  String uid(String id)
  {
    // Scans every element in document order and returns the processor's unique id of the first one
    // with that id attribute; when none matches, an AssertionError naming the id fails the test.
    NodeList all = form.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++)
      if (id.equals(((Element)all.item(i)).getAttribute("id")))
        return ((XFormsAbstractElement)all.item(i)).getUniqueId();
    throw new AssertionError(id);
  }

  /** The rendered node of a control, by its id attribute (through the connector's node iterator). */
  ControllableNode rendered(String id)
  {
    NodeIterator it = JNIConnector.getNodeIterator((XMLDocument)annotated);
    for (Node n = it.nextNode(); n != null; n = it.nextNode())
      if (n instanceof ControllableNode && id.equals(((Element)n).getAttribute("id")))
        return (ControllableNode)n;
    throw new AssertionError(id);
  }

  BrowserInstruction[] event(int mask, String id, String value) throws Exception
  {
    return EventHandler.handleEvent(mask, id, value, form, proc, rn, sw, lm, null);
  }

  String codes(BrowserInstruction[] b)
  {
    String s = "";
    for (BrowserInstruction i : b)
      s += i.getAction();
    return s;
  }

  @Test
  public void rendersControlsLabelsRowsCasesAndItems() throws Exception
  {
    ControllableNode name = rendered("name");
    assertEquals("Ann", name.getValue());
    assertEquals('0', name.getXFormsType());
    assertEquals(130, name.getNodeType());
    assertEquals("Name", name.getLabelNode().getFirstChild().getNodeValue());
    ControllableNode repeat = rn.getRepeatById(uid("r"));
    assertEquals(2, repeat.getChildNodes().getLength());
    ControllableNode row2 = (ControllableNode)repeat.getChildNodes().item(1);
    assertEquals("ink", ((ControllableNode)row2.getFirstChild()).getValue());
    // Select values are item indices: red is item 0 of red and blue, so color renders as 0; tags a
    // and c give 0 2; size M is index 1 of S, M and L.
    assertEquals("0", rendered("color").getValue());
    assertEquals("0 2", rendered("tags").getValue());
    assertEquals(3, rn.getSelect(uid("tags")).selectChildren.size());
    assertEquals("1", rendered("size").getValue());
    assertEquals("L", ((ControllableNode)rendered("size").selectChildren.get(2)).getLabelContent());
    assertTrue(rendered("c1").isVisible());
    assertEquals("c2", rendered("c1").getAlternatives()[0].getAttribute("id"));
    // The current case is c1, the one marked selected in the form.
    assertEquals(uid("c1"), sw.getCaseID((oracle.xml.xforms.doc.ui.XFormsUISwitchElement)form.getElementsByTagNameNS(XF, "switch").item(0)));
  }

  @Test
  public void controlsAfterAnEmptyOrBrokenRepeatOrItemsetStayInPlace() throws Exception
  {
    // no default namespace, a processing instruction, a repeat without nodeset, a nodeset that does not parse
    render("<html xmlns:xf='" + XF + "'><head><xf:model><xf:instance><d><a>1</a></d></xf:instance></xf:model></head>"
           + "<body><?page break?><xf:repeat id='r1'/><xf:repeat id='r2' nodeset='a['/>"
           + "<xf:select1 id='s' ref='a'><xf:itemset nodeset='b['><xf:label ref='.'/><xf:value ref='.'/></xf:itemset></xf:select1>"
           + "<xf:input id='in' ref='a'/></body></html>");
    // The empty repeat, the nodeset that fails to parse and the broken itemset must not shift or
    // swallow the input: it keeps its unique id, its value and its body parent.
    ControllableNode in = rendered("in");
    assertEquals(uid("in"), in.uniqueid);
    assertEquals("1", in.getValue());
    assertEquals("body", in.getParentNode().getLocalName());
  }

  @Test
  public void inputGivesNewValueToEveryControlOfTheNode() throws Exception
  {
    BrowserInstruction[] b = event(64, uid("name"), "Bob");
    // Two A instructions, one for each control bound to name: the input and the output in case c2.
    assertEquals("AA", codes(b));
    assertEquals(uid("name"), b[0].getIdentifier());
    assertEquals("Bob", b[0].getValue());
    assertEquals("Bob", form.getElementsByTagName("name").item(0).getTextContent());
  }

  @Test
  public void selectionsGiveItemIndicesAndBindsReadOnly() throws Exception
  {
    BrowserInstruction[] b = event(1024, uid("color"), "1");
    // Choosing blue (index 1) makes the readonly bind true, so name gets 6 instructions with
    // attribute value y around the A for the new selection.
    assertEquals("6A6", codes(b));
    assertEquals(uid("name"), b[0].getIdentifier());
    assertEquals("y", b[0].getChangedAttributeValues()[0]);
    assertEquals("1", b[1].getValue());
    b = event(1024, uid("tags"), "1 2");
    assertEquals("A", codes(b));
    assertEquals("1 2", b[0].getValue());
    // Indices 1 2 pick the values b and c, which are written to the instance separated by a space.
    assertEquals("b c", form.getElementsByTagName("tags").item(0).getTextContent());
    b = event(1024, uid("size"), "2");
    assertEquals("A", codes(b));
    assertEquals("2", b[0].getValue());
    assertEquals("L", form.getElementsByTagName("size").item(0).getTextContent());
  }

  @Test
  public void toggleShowsTheOtherCase() throws Exception
  {
    BrowserInstruction[] b = event(16, uid("next"), null);
    // Action 2 names the new case and the one it replaces; toggling again gives nothing, since c2
    // is already shown.
    assertEquals("2", codes(b));
    assertEquals(uid("c2"), b[0].getIdentifier());
    assertEquals(uid("c1"), b[0].getOldCaseIdentifier());
    assertEquals("", codes(event(16, uid("next"), null)));
    // switching to the case already shown keeps it shown
    sw.switchId((oracle.xml.xforms.doc.ui.XFormsUISwitchElement)form.getElementsByTagNameNS(XF, "switch").item(0), "c2");
    assertTrue(rendered("c1").getAlternatives()[0].isVisible());
  }

  @Test
  public void insertAndDeleteRows() throws Exception
  {
    BrowserInstruction[] b = event(16, uid("add"), null);
    assertEquals("3C", codes(b));
    ControllableNode repeat = rn.getRepeatById(uid("r"));
    // Inserting after the last of two rows gives index 2 in the repeat, and the C instruction then
    // reports three rows.
    assertEquals(2, b[0].getActionNode().getReproducedChildInsertIndex());
    assertEquals(repeat, b[0].getActionNode().getParentNode());
    assertEquals(3, b[1].getViewChildrenNo());
    assertEquals(uid("r"), b[1].getIdentifier());
    assertEquals(3, form.getElementsByTagName("item").getLength());
    // the delete trigger of the first row
    ControllableNode del = (ControllableNode)repeat.getFirstChild().getChildNodes().item(1);
    // Deleting the first row gives action 4 with row index 0; of pen, ink and the inserted row,
    // ink becomes the first desc.
    b = event(16, del.uniqueid, null);
    assertEquals('4', b[0].getAction());
    assertEquals(0, b[0].getIntValue());
    assertEquals(2, repeat.getChildNodes().getLength());
    assertEquals("ink", form.getElementsByTagName("desc").item(0).getTextContent());
  }

  @Test
  public void bindsMakeARowNotRelevant() throws Exception
  {
    ControllableNode row2 = (ControllableNode)rn.getRepeatById(uid("r")).getChildNodes().item(1);
    ControllableNode desc = (ControllableNode)row2.getFirstChild();
    BrowserInstruction[] b = event(64, desc.uniqueid, "hidden");
    // Writing hidden makes desc not relevant: after the A for the value, two 1 instructions go to
    // the control and then to its label.
    assertEquals("A11", codes(b));
    assertEquals(desc.uniqueid, b[0].getIdentifier());
    assertEquals(desc.uniqueid, b[1].getIdentifier());
    assertEquals(desc.getLabelNode().uniqueid, b[2].getIdentifier());
  }

  @Test
  public void messagesHelpAndHint() throws Exception
  {
    BrowserInstruction[] b = event(16, uid("hi"), null);
    // The ephemeral message comes first as 9, with its output resolved to the current name, and
    // then Saved as 7.
    assertEquals("97", codes(b));
    assertEquals("Hello Ann!", b[0].getMessage());
    assertEquals("Saved", b[1].getMessage());
    b = event(4, uid("color"), null);
    // Mask 4 on color returns its help text as one 8 instruction; mask 8 on name returns its hint.
    assertEquals("8", codes(b));
    assertEquals("Pick one", b[0].getMessage());
    assertEquals("Your name", event(8, uid("name"), null)[0].getMessage());
  }
}
