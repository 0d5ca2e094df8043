package oracle.xclient.connector.renderer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import oracle.xclient.connector.JNICLogger;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNSNode;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Rewrites resource links in XHTML and XForms content so that they point
// at the resources deployed through the native connector.
public class LinkRewriter 
{
    /**
     * Static state shared by every caller. Each rewriteDocument overwrites baseUrl, protocol and
     * the mid-tier values, so it covers one document at a time.
     */
    private static boolean errorFlag = false;
    private static String  appName = null;
    private static URL   baseUrl = null;
    private static String midtieruri = null;
    private static String midtierqp = null;
    private static String protocol = null;

    public static void setAppName(String requestApp)
    {
        // this is the name of the requested application for the current
        // form actually requested.
        appName = requestApp;
    }
    public static String getAppName()
    {
        return appName;
    }

    /**
     * Set by rewrite on any failed link and kept until resetErrorFlag.
     */
    public static void setErrorFlag() { errorFlag = true; }
    public static void resetErrorFlag() { errorFlag = false; }
    public static boolean getErrorFlag() { return errorFlag; }

    public static void setURL(String url)
    {
        int index = url.indexOf("//");
        // no "//" in the url: no base url
        if (index == -1) {
            baseUrl = null;
            return;
        }
        else
            protocol = url.substring(0, index + 2);

        // parse the rest of the url as an http url; the real protocol is kept separately
        String newUrl = "http://" + url.substring(index+2);
        try {
            baseUrl = new URL(newUrl);
        }
        catch (MalformedURLException e) {
            System.out.println(e);
            baseUrl = null;
        }
    }

    public static String createUrl(String url, boolean needEntireUrl)
    {
        if (baseUrl == null)
            return url;

        // does the url have "protocol://" in it?
        if (url.indexOf("://") != -1) {
            if (url.indexOf("http") == 0 && needEntireUrl) {
                String hostPort = url.substring(7);
                url = protocol + hostPort;
            }
            return url;
        }        

        // create a protocol/host/port string
        String host = baseUrl.getHost();
        String hpUrl = protocol + host;
        int port = baseUrl.getPort();
        // The port is always written out, so a missing port becomes 443 for https and 80
        // otherwise.
        if (port == -1) port = "https://".equalsIgnoreCase(protocol) ? 443 : 80;
        hpUrl += ":" + port;

        // absolute path: append it to protocol/host/port
        char c1 = url.charAt(0);
        if (c1 == '/')
            return hpUrl + url;

        String newUrl = hpUrl + baseUrl.getPath();

        // "/fdajl/fdjsa/fdas_yt/foo" => "/fdajl/fdjsa/fdas_yt/"
        String truncUrl = newUrl.substring(0, newUrl.lastIndexOf('/')+1);
        if (c1 != '.')
            return truncUrl + url;

        // Drop the trailing slash so each kept segment is appended as "/segment".
        String resultUrl = truncUrl.substring(0, truncUrl.length()-1);

        // walk the relative path segment by segment: "." is skipped,
        // ".." drops the last segment of resultUrl, anything else is appended
        StringTokenizer st = new StringTokenizer(url, "/");
        while (st.hasMoreTokens()) {
            url = st.nextToken();
            if (url.equals(".")) {
                resultUrl += ""; // '.' -- don't change anything
            }
            else if (url.equals("..")) {
                resultUrl = resultUrl.substring(0, resultUrl.lastIndexOf('/', resultUrl.length()-1));
            }
            else {
                resultUrl += "/" + url;
            }
        }
        return resultUrl;
    }

    public static String createUrl(String url)
    {
        // default - don't need a protocol
        return createUrl(url, false);
    }

    /**
     * setURL and setMidTierValues must run before render, because createUrl and deployResource
     * read this state.
     */
    public static void rewriteDocument(XMLDocument doc, String url)
    {
        // Reset the baseURL
        setURL(url);

        Node result = doc.getDocumentElement();

        // get midtiervalues from the form
        setMidTierValues(doc);

        render(result);
    }

    /**
     * Takes the first Element child of the document, i.e. the document element.
     */
    public static void setMidTierValues(XMLDocument doc)
    {
        // The midTierURI and midTierQP attributes can be found in the top level 
        // element of the xml form
        XMLNSNode xmldoc = (XMLNSNode) doc;

        Element element = null;
        NodeList nodeList = xmldoc.getChildNodes();
        Node cpresult = null;
        for (int i = 0, length = nodeList.getLength(); i < length; i++) {
            cpresult = nodeList.item(i);
            if (cpresult instanceof Element) {
                element = (Element)cpresult;
                break;
            }
        }

        if (element == null) {
            midtieruri = null;
            midtierqp = null;
            return;
        }

        // element should be some top level element with midTierURI and midTierQP
        String uri = element.getAttribute("midTierURI");
        String qp  = element.getAttribute("midTierQP");

        if (uri != null && qp != null) {
            midtieruri = uri;
            midtierqp = qp;
        } else {
            // no uri or qp -> no link rewriting
            midtieruri = null;
            midtierqp = null;           
        }
    }

    /**
     * Rewrites links on known XHTML and XForms elements, then recurses. The subtree of an XForms
     * model is not descended.
     */
    public static void render(Node input)
    {
        String uri = input.getNamespaceURI();
        String name = input.getLocalName();

        if (uri != null && uri.equals(HTMLFactory.URI)) {
            // All links in XHTML should be of this kind
            if (name.equalsIgnoreCase("img")) {
                rewrite(input, "src", false);
            } else if (name.equalsIgnoreCase("frame") ||
                       name.equalsIgnoreCase("script")) {
                // These pass addProtocol true; img and the XForms elements pass false.
                rewrite(input, "src", true);
            } else if (name.equalsIgnoreCase("link")) {
                rewrite(input, "href", true);
            }
        }
        else if (uri != null && uri.equals(XFormsFactory.URI)) {
            if (name.equalsIgnoreCase("model")) {
                rewrite(input, "schema", false);
            } else if (name.equalsIgnoreCase("submit")) {
                rewrite(input, "src", false);
            } else if (name.equalsIgnoreCase("trigger")) {
                rewrite(input, "src", false);
            }        
        }

        if (uri != null && uri.equals(XFormsFactory.URI) && input.getLocalName().equals("model")) {
            return; // don't rewrite if anything's in a model!
        }

        // render children, too
        NodeList nodeList = input.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); i++)
            render(nodeList.item(i));
    }

    /**
     * Every attribute named tag is rewritten. A failure sets the error flag and is logged, and the
     * loop continues with the remaining attributes.
     */
    private static void rewrite(Node thisNode, String tag, boolean addProtocol)
    {
        NamedNodeMap nodeMap = thisNode.getAttributes();
        int i;

        for (i = 0; i < nodeMap.getLength(); i++) {
            Attr attr= (Attr)nodeMap.item(i);
            String val = attr.getValue();
            String attrName = attr.getName();

            if (attrName.equals(tag) && val != null) {
                try {
                    val = createUrl(val);
                    String newAddress = deployResource(val, addProtocol);
                    attr.setValue(newAddress);
                }
                catch (Exception e) {
                    // Set an error flag
                    setErrorFlag();

                    // Log and continue
                    JNICLogger.logMessage(JNICLogger.lsError,"Failed to add resource to deploy list rewriting links: " +  val);
                }
            }
        }
    }

    protected static String deployResource(String url, boolean addProtocol)
        throws Exception
    {
        // without an application name the url itself is passed in its place
        String aName = getAppName();
        if (aName == null)
            return deployNativeResource(url, url, addProtocol, midtieruri, midtierqp);
        else
            return deployNativeResource(url, aName, addProtocol, midtieruri, midtierqp);
    }

    /**
     * Implemented in native code through JNI.
     */
    private static native String deployNativeResource(String linkName, String appName, boolean addProtocol, String midtieruri, String midtierqp)
        throws Exception;

    // manual test of createUrl
    public static void main(String args[]) throws Throwable
    {
        String url="http://foo.com:8080/du0d.gif";
        String partialUrl = "du0d.gif";
        String partialUrl2 = "/du0d.gif";
        String partialUrl3 = "../../du0d.gif";
        setURL("omc://foo.com:8080/test1/test2/du0d.test?howyoudoing=asdf");
        System.out.println(createUrl(url));
        System.out.println(createUrl(partialUrl));
        System.out.println(createUrl(partialUrl2));
        System.out.println(createUrl(partialUrl3));
    }
}
