/*
 * Drives one shared JNIConnector the way the browser does: load() reloads the sample form before
 * each test, and each test sends events by mask and element id. It then checks the
 * BrowserInstruction actions, values and messages that come back, and the files written under the
 * temporary output folder. Events within one test build on the document state left by the earlier
 * ones.
 */
package oracle.xclient.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xforms.exception.XFormsException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * What the browser asks of the connector, through JNIConnector as the browser calls it, over the native
 * stand-in library and the sample form example/testexpense/newReport.xforms (ids are the
 * form's element numbers: 15 purpose, 19 currency, 36 add, 41 toSummary, 50 check, 55 next,
 * 58 gone, 62/64/66/68 the submits post, get, update, save).
 */
public class JNIConnectorTest {

  /**
   * Loaded by load() before every test; its path resolves to example/testexpense/newReport.xforms
   * because xclient.root is example.
   */
  static final String FORM = "omc://forms-host.example/testexpense/newReport.xforms";

  /**
   * One folder for the whole class, created before browser() runs so that its path can become
   * xclient.out; submits, saves and rewritten pages land here, and read() reads them back.
   */
  @ClassRule
  public static TemporaryFolder out = new TemporaryFolder();

  static JNIConnector connector;
  XMLDocument doc;

  @BeforeClass
  public static void browser() throws Throwable {
    System.setProperty("xclient.root", "example");
    System.setProperty("xclient.out", out.getRoot().getPath());
    connector = new JNIConnector();
  }

  @AfterClass
  public static void online() {
    // Clears the setting that loadAction sets to false, so it cannot reach test classes run later
    // in the same JVM.
    System.clearProperty("xclient.online");
  }

  @Before
  public void load() throws Exception {
    System.clearProperty("xclient.online");
    // With false as the last argument the document is returned; rewriteLinksAndSave shows that
    // true writes the page and returns null instead.
    doc = (XMLDocument)connector.loadDocument(FORM, null, null, false);
  }

  /** The control with this id in the annotated document, found through getNodeIterator. */
  ControllableNode control(String id) {
    // Returns the first ControllableNode whose unique id matches, or null when none does.
    NodeIterator it = JNIConnector.getNodeIterator(doc);
    for (Node n = it.nextNode(); n != null; n = it.nextNode())
      if (n instanceof ControllableNode && id.equals(((ControllableNode)n).getUniqueID()))
        return (ControllableNode)n;
    return null;
  }

  String actions(BrowserInstruction[] b) {
    StringBuilder s = new StringBuilder();
    for (BrowserInstruction i : b)
      s.append(i.getAction());
    return s.toString();
  }

  String read(String path) throws Exception {
    return new String(Files.readAllBytes(new File(out.getRoot(), path).toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void loadRendersAndWalks() throws Exception {
    assertEquals("Customer visit", control("15").getValue());
    assertEquals("EUR", control("25").getValue());
    assertEquals("Hotel", control("repeat8").getValue());
    // Started at control 15, the iterator yields the input element itself and then its id
    // attribute, so attributes come before children.
    NodeIterator it = JNIConnector.getNodeIterator(doc, control("15"));
    assertEquals("input", it.nextNode().getLocalName());
    assertEquals("id", it.nextNode().getNodeName());
    try {
      connector.loadDocument("omc://forms-host.example/testexpense/none.xforms", null, null, false);
      fail();
    } catch (JNIException e) {
      assertEquals(JNIException.XFORMS_LOAD_FAILED, e.getExceptionCode());
      assertEquals(404, e.getHttpErrorCode());
    }
  }

  @Test
  public void emptySchemaSourceAndLeadingVariable() throws Exception {
    new File(out.getRoot(), "odd").mkdirs();
    Files.write(new File(out.getRoot(), "odd/form.xforms").toPath(),
                ("<html xmlns='http://www.w3.org/1999/xhtml' xmlns:xf='http://www.w3.org/2002/xforms/cr'><head><xf:model>"
                 + "<xf:instance><d xmlns=''><a>1</a></d></xf:instance><xf:schema src=''/></xf:model></head>"
                 + "<body><xf:input id='in' ref='a'/></body></html>").getBytes());
    doc = (XMLDocument)connector.loadDocument("omc://forms-host.example/odd/form.xforms", null, null, false);
    // Unique ids count elements in document order from 1: html, head, model, instance, d, a,
    // schema and body come first, so the input is 9.
    assertEquals("1", control("9").getValue());
    // loadInstanceElement replaces ${dir} with this stored value, which gives odd/form.xforms.
    JNIConnector.getGlobalVarStore().put("dir", "odd");
    assertEquals("1", ((XMLNode)new JNISubmit().loadInstanceElement(null, "${dir}/form.xforms")).valueOf("d/a"));
    try {
      new JNISubmit().loadInstanceElement(null, "");
      fail();
    } catch (XFormsException e) {
    }
  }

  @Test
  public void rewriteLinksAndSave() throws Exception {
    assertNull(connector.loadDocument(FORM, "testexpense", null, true));
    String page = read("testexpense/newReport.xforms");
    assertTrue(page, page.contains("href=\"file://" + new File("example/testexpense/style.css").getAbsolutePath()));
    assertTrue(page, page.contains("src=\"" + new File("example/testexpense/logo.svg").getAbsolutePath()));
    new File(out.getRoot(), "site").mkdirs();
    Files.write(new File(out.getRoot(), "site/broken.html").toPath(),
                "<html xmlns='http://www.w3.org/1999/xhtml'><img src='none.png'/></html>".getBytes());
    try {
      // The page's image has no file behind it, so rewriting fails with URL_REWRITING_FAILED.
      connector.loadDocument("http://www.example/site/broken.html", "site", null, true);
      fail();
    } catch (JNIException e) {
      assertEquals(JNIException.URL_REWRITING_FAILED, e.getExceptionCode());
    }
  }

  @Test
  public void events() throws Exception {
    // Mask 64 with a new purpose gives two A instructions: the first carries the value and the
    // second targets element 45.
    BrowserInstruction[] b = connector.handleEvent(64, "15", "Team offsite", 0);
    assertEquals("AA", actions(b));
    assertEquals("Team offsite", b[0].getValue());
    assertEquals("45", b[1].getIdentifier());
    assertEquals("19", connector.handleEvent(1024, "19", "1", 0)[0].getIdentifier());
    assertEquals("3C", actions(connector.handleEvent(16, "36", null, 0)));
    assertEquals("2", actions(connector.handleEvent(16, "41", null, 0)));
    // The message is built from the purpose entered above, so these events must run in this order.
    assertEquals("Report for Team offsite in EUR", connector.handleEvent(16, "50", null, 0)[0].getMessage());
    assertEquals("", actions(connector.handleEvent(128, "15", null, 0)));
  }

  @Test
  public void submit() throws Exception {
    BrowserInstruction[] b = connector.handleEvent(16, "62", null, 0);
    assertEquals("B", actions(b));
    assertEquals("submitted/testexpense/submit/report.xml", b[0].getNavigationUrl());
    assertTrue(read("submitted/testexpense/submit/report.xml").contains("<purpose>Customer visit</purpose>"));
    // The get submit puts instance values into the query, spaces as +, and repeats desc and amount
    // once per row in order.
    assertEquals("submitted/testexpense/lookup.xml?purpose=Customer+visit&currency=USD"
                 + "&desc=Train&amount=42.50&desc=Hotel&amount=120.00",
                 connector.handleEvent(16, "64", null, 0)[0].getNavigationUrl());
    connector.handleEvent(64, "15", "Team offsite", 0);
    b = connector.handleEvent(16, "66", null, 0);
    assertEquals("D", actions(b));
    connector.handleEvent(16, "68", null, 0);
    assertTrue(read("saved/default/newReport.xml").contains("<purpose>Team offsite</purpose>"));
  }

  @Test
  public void loadAction() throws Exception {
    // The relative target is resolved against the form URL, and the default port 80 is added.
    assertEquals("omc://forms-host.example:80/testexpense/next.xforms",
                 connector.handleEvent(16, "55", null, 0)[0].getNavigationUrl());
    BrowserInstruction[] b = connector.handleEvent(16, "58", null, 0);
    // A missing target gives one instruction of action 7 whose message quotes the URL and the 404.
    assertEquals("7", actions(b));
    assertEquals("There was an error trying to load \"omc://forms-host.example:80/testexpense/gone.xforms\"."
                 + "  The server returned HTTP Error Code 404", b[0].getMessage());
    System.setProperty("xclient.online", "false");
    assertEquals("testexpense/next.xforms", connector.handleEvent(16, "55", null, 0)[0].getNavigationUrl());
  }

  @Test
  public void saveCurrentDocument() throws Exception {
    connector.handleEvent(64, "15", "Board meeting", 0);
    // The saved name recorded here is what the third argument of loadDocument below takes to
    // restore the edited value.
    connector.saveCurrentDocument();
    assertEquals("newReport", JNIConnector.getSavedInstanceName());
    doc = (XMLDocument)connector.loadDocument(FORM, null, "newReport", false);
    assertEquals("Board meeting", control("15").getValue());
  }
}
