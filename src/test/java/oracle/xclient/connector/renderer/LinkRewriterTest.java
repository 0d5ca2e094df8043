/*
 * Checks LinkRewriter.createUrl against a base URL that setURL holds statically, so each test sets
 * the base before resolving.
 */
package oracle.xclient.connector.renderer;

import static org.junit.Assert.*;

import org.junit.Test;

public class LinkRewriterTest
{
  @Test
  public void createUrlResolvesAgainstTheDocumentUrl()
  {
    // the cases of LinkRewriter.main
    LinkRewriter.setURL("omc://foo.com:8080/test1/test2/du0d.test?howyoudoing=asdf");
    assertEquals("http://foo.com:8080/du0d.gif", LinkRewriter.createUrl("http://foo.com:8080/du0d.gif"));
    assertEquals("omc://foo.com:8080/test1/test2/du0d.gif", LinkRewriter.createUrl("du0d.gif"));
    assertEquals("omc://foo.com:8080/du0d.gif", LinkRewriter.createUrl("/du0d.gif"));
    assertEquals("omc://foo.com:8080/du0d.gif", LinkRewriter.createUrl("../../du0d.gif"));

    // Dot segments are dropped while resolving.
    assertEquals("omc://foo.com:8080/test1/test2/a/b.gif", LinkRewriter.createUrl("./a/./b.gif"));
    // an entire http url takes the document's protocol
    assertEquals("omc://bar.org/x.gif", LinkRewriter.createUrl("http://bar.org/x.gif", true));
  }

  @Test
  public void createUrlDefaultsThePortAndKeepsUrlsWithoutBase()
  {
    LinkRewriter.setURL("omc://foo.com/forms/a.xforms");
    // A base without a port gives 80 in the result.
    assertEquals("omc://foo.com:80/img/x.gif", LinkRewriter.createUrl("/img/x.gif"));
    LinkRewriter.setURL("a.xforms");
    // With a base that has no scheme or host, a relative link stays as written.
    assertEquals("x.gif", LinkRewriter.createUrl("x.gif"));
  }
}
