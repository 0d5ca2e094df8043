/*
 * Connects native client code to an XForms processor. The constructor loads the native library and
 * gives one JNISubmit to the processor. loadDocument does one of two things. It can parse a form,
 * construct and initialize its models, and annotate the tree. Or it can only rewrite the links of
 * a fetched document and write it back through a native output stream. handleEvent passes browser
 * events, together with the per-document repeat, switch and label state, to EventHandler. The
 * current form and that state are instance fields reset on each load or merge, while the
 * application name, instance names, URL, browser id and one-time-read flag are static and shared
 * by all connectors.
 */
package oracle.xclient.connector;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import oracle.xclient.connector.renderer.JNIConstants;
import oracle.xclient.connector.renderer.LinkRewriter;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNSNode;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XMLParser;
import oracle.xml.xforms.doc.XFormsDOMParser;
import oracle.xml.xforms.doc.XFormsDocument;
import oracle.xml.xforms.doc.XFormsNodeFactory;
import oracle.xml.xforms.doc.model.XFormsInstanceItemElement;
import oracle.xml.xforms.exception.XFormsException;
import oracle.xml.xforms.processor.XFormsProcessor;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.SAXException;

/**
 * JNI connector that loads XForms documents and manages their DOM tree
 *
 */
 public class JNIConnector
 {
	/**
	 * Processor holding the current form's models; the same JNISubmit was passed to it as both
	 * constructor arguments.
	 */
	private XFormsProcessor m_xfp;
	/**
	 * Produces the Document that each load, rerender and merge returns to the caller.
	 */
	private Annotator m_xfa;

	/**
	 * Current form; set to null at the start of each load and assigned only after a load succeeds,
	 * so a failed load leaves it null.
	 */
	private XFormsDocument m_xfd = null;
	/**
	 * Set by loadAndRewriteDocument from the input stream's URL and read by saveRewrittenDocument,
	 * so the rewritten document goes to the URL the stream reports.
	 */
	private String m_newUrl;
	private static String       m_currentUrl = null;
	/**
	 * Filled by setOffLineAppName; the next loadNewDocument uses it in place of its appName
	 * argument and clears it, so it applies to one load only.
	 */
	private static String       m_oldAppName = null;
	private static String       m_appName    = null;
	/**
	 * Cleared at the start of each load, then set from the stream's isOneTimeRead before parsing.
	 */
	private static boolean      m_oneTimeReadSource = false;
	/**
	 * Per-document state created by annotateXformsDoc, filled by the annotator and later handed to
	 * EventHandler; set to null before each reload or merge.
	 */
	private RepeatNodes         m_rn = null;
	private SwitchState         m_sw = null;
	private LabelManager        m_lm = null;
    /**
     * Overwritten on every handleEvent call before dispatch.
     */
    private static int          m_browserIdentifier ; 
    private static String       m_instanceName = null;
    private static String       m_savedInstanceName = null;
    /**
     * Process-wide map handed out by getGlobalVarStore; nothing here clears it, so entries outlive
     * document loads.
     */
    private static HashMap      m_globalVariables = new HashMap ();

	public static final boolean switchToControllableNodes = true;
	public static final String  libName = "xclient";

	/**
	 * Throws a plain Throwable if the native library cannot be loaded; none of the native methods
	 * below work until it is.
	 */
	public JNIConnector() throws Throwable
	{
		try{
		    System.loadLibrary(libName);
			System.err.println("loaded library");
		} catch (UnsatisfiedLinkError e) {
			  throw new Throwable("Couldn't load "+ libName +".dll: " + e.getMessage());
		}
		// One JNISubmit fills both collaborator roles of the processor.
		JNISubmit jni = new JNISubmit ();
		m_xfp = new XFormsProcessor(jni, jni);
		m_xfa = new Annotator();
	}

	/**
	 * This function loads a Document, or only rewrites its links when rewrite is set.
	 */
	public synchronized Document loadDocument(String url, String app,  String name, boolean rewrite)
		throws JNIException
	{
		Document return_value;

		// Every failure leaves as a JNIException: existing ones are rethrown unchanged, any other
		// throwable is wrapped with THROWABLE_UNKNOWN_ERROR, and each is logged with its trace
		// first.
		try {
			if (rewrite) {
				rewriteLinks(url,app);
				// Rewrite mode returns null, so callers get a Document only when rewrite is false.
				return_value =  null;
			} else {
				return_value =  loadNewDocument(url, app, name);
			}
		}
		catch (Throwable t) {
			if (t instanceof JNIException) {
				JNICLogger.logTrace(JNICLogger.lsError, t);
				throw (JNIException) t;
			} else {
				JNICLogger.logTrace(JNICLogger.lsError, t);
				throw new JNIException(t.getMessage(), JNIException.THROWABLE_UNKNOWN_ERROR);
			}
		}
		return return_value;
	}

	/** This function re-annotates a document without re-rendering XForm. */
	protected Document rerender () throws JNIException
	{
		// Re-annotates m_xfd as it stands, without parsing or re-initializing models, so a form
		// must already be loaded.
		m_rn = null;
		m_sw = null;
		m_lm = null;
		return annotateXformsDoc(m_xfd);
	}

	/** This function does the merge operation of replace instance
		Merges instance data from url instanceData into m_xfd */
	protected Document mergeInstance(String instanceData)
		throws JNIException
	{
		m_rn = null;
		m_sw = null;
		m_lm = null;

		XFormsDocument instDoc = null;
		// Parses the source as instance data only, then swaps it in for the first child of the
		// first model's instance element; the cast expects that child to be an instance item
		// element.
		try {
			// Load instanceElement in an XFormsDocument
			instDoc = loadInstanceElement(instanceData);

			// fetch the instanceElement from xfm
			XMLNSNode srcElm = m_xfd.getFirstModel().getXFormsInstanceElement();

			// replace child node in srcElm with instElm
			m_xfd.replaceInstanceData((XFormsInstanceItemElement)srcElm.getFirstChild(), instDoc);
		}
		catch (IOException ioe) {
			// Each failure kind gets its own code: I/O to XFORMS_LOAD_FAILED, model errors to
			// MODEL_CONSTRUCT_INIT_FAILED, parse errors to XML_PARSE_ERROR.
			String str = "Failed to instance data from " + instanceData + " into existing document.";
			JNIException jni = new JNIException(str, JNIException.XFORMS_LOAD_FAILED);
			JNICLogger.logMessage(JNICLogger.lsError, str);
			throw jni;
		}
		catch (XFormsException xf) {
			String str = "Failed to construct and/or initialize new instance for " + instanceData;
			JNIException jni = new JNIException(str, JNIException.MODEL_CONSTRUCT_INIT_FAILED);
			JNICLogger.logMessage(JNICLogger.lsError, str);
			throw jni;
		}
		catch (XMLParseException pe) {
			String str = "Failed to parse " + instanceData + " while trying to merge instance";
			JNIException jni = new JNIException(str, JNIException.XML_PARSE_ERROR);
			JNICLogger.logMessage(JNICLogger.lsError, str);

			// Logs each message the parser collected, with its line and column, before throwing
			// the single summary exception.
			int jno = pe.getNumMessages();
			for (int i=0; i<jno; i++) {
				str = "Parse error at Line " +
					pe.getLineNumber(i) + " Column " + pe.getColumnNumber(i) +
					", " + pe.getMessage(i);
				JNICLogger.logMessage(JNICLogger.lsError, str);
			}
			throw jni;
		}

		return annotateXformsDoc(m_xfd);
	}

	/* This function uses the JNIStream class to read in the url and returns
	   the instance data. It uses XFormsDOMParser to recognise only the
       instance data */

	public XFormsDocument loadInstanceElement (String path) throws IOException, XMLParseException, JNIException
	{
		JNIStream      jniStream = null;

		// An open failure is logged and rethrown unchanged.
		try {
			jniStream = new JNIStream (path);
		}
		catch (IOException io) {
			JNICLogger.logMessage (JNICLogger.lsError, "Couldn't load instance data from " + path);
			throw io;
		}

		// Parsing based on XFormsDOMParser
		XFormsDOMParser xfdp = new XFormsDOMParser();
		// Limits parsing to instance data, so the result holds the instance rather than a full
		// form.
		xfdp.setAttribute ("oracle.xml.parser.DOMParser.InstanceDataOnly", new Boolean (true));

		XFormsNodeFactory nodeFactory = new XFormsNodeFactory();
		// The factory, with namespaces on, makes the parser build XForms node types, which the
		// final cast to XFormsDocument relies on.
		xfdp.setAttribute ("oracle.xml.parser.DOMParser.NodeFactory", nodeFactory);
		xfdp.setAttribute ("oracle.xml.parser.DOMParser.NodeFactoryUseNameSpace", Boolean.TRUE);

		try {
			((XMLParser)xfdp).parse((InputStream)jniStream);

			xfdp.getDocument();
		}
		catch (SAXException se) {
			// Parse errors go back to the caller, which logs them per message; any other SAX
			// failure is logged with its wrapped cause and turned into a JNIException.
			if (se instanceof XMLParseException) {
				throw (XMLParseException)se;
			} else {
				Throwable t = (Throwable)se.getException();

				if (t != null) {
					JNICLogger.logMessage (JNICLogger.lsError, t.getMessage());
				}

				JNICLogger.logMessage(JNICLogger.lsError, se.getMessage());
				String s = "Couldn't parse isntance for replace instance merge";
				JNICLogger.logMessage (JNICLogger.lsError, s);
				throw new JNIException(s, JNIException.XML_PARSE_ERROR);
			}
		}
		finally {
			// Runs on every path, including parse failures.
			jniStream.close();
		}

		return (XFormsDocument)xfdp.getDocument();
	}

	private Document loadNewDocument(String path, String appName, String name )
		throws JNIException, Throwable
	{
		XFormsDocument return_doc = null;

		// Clears the previous form and its state before anything can fail.
		m_xfd  = null;
		m_appName = appName;
		m_rn = null;
		m_sw = null;
		m_lm = null;
		m_oneTimeReadSource = false;

        // instance data tracking: a given instance name is taken as saved,
        // otherwise the native side is asked for the saved status
        m_instanceName = name;
        m_savedInstanceName = null;
        if (m_instanceName == null)
        {
            if (checkSavedStatus (m_instanceName) == true)
                m_savedInstanceName = name;
        }
        else
            m_savedInstanceName = m_instanceName;

		// In case of online offline switch
		if (m_oldAppName != null) {
			// A name stored by setOffLineAppName overrides the appName argument for this one load.
			m_appName = m_oldAppName;
			m_oldAppName = null;
		}

		try {
			// The rewriter's URL and m_currentUrl are updated before loading, so they hold the new
			// path even if the load fails.
			LinkRewriter.setURL(path);
			m_currentUrl = path;
			return_doc = loadXformsDoc (path);
		}
		catch (IOException ioe) {
			String str = "Failed to open and load " + path;
			JNICLogger.logMessage(JNICLogger.lsError, str);
			// A JNIIOException's m_code is carried into the JNIException as its third argument.
			if ( ioe instanceof JNIIOException) {
				JNIIOException jniioe = (JNIIOException) ioe;
				throw  new JNIException(str, JNIException.XFORMS_LOAD_FAILED, jniioe.m_code);
			} else {
				throw  new JNIException(str, JNIException.XFORMS_LOAD_FAILED);
			}
		}
		catch (XFormsException xf) {
			String str = "Failed to construct and/or initialize the model for " + path;
			JNIException jni = new JNIException(str, JNIException.MODEL_CONSTRUCT_INIT_FAILED);
			JNICLogger.logMessage(JNICLogger.lsError, str);
			// Model failures are also traced at debug level, unlike parse and I/O failures.
			JNICLogger.logTrace(JNICLogger.lsDebug3, xf);
			throw jni;
		}
		catch (XMLParseException pe) {
			String str = "Failed to parse " + path;
			JNIException jni = new JNIException(str, JNIException.XML_PARSE_ERROR);
			JNICLogger.logMessage(JNICLogger.lsError, str);
			
			int jno = pe.getNumMessages();
			for (int i=0; i<jno; i++) {
				str = "Parse error at Line " +
					pe.getLineNumber(i) + " Column " + pe.getColumnNumber(i) +
					", " + pe.getMessage(i);
				JNICLogger.logMessage(JNICLogger.lsError, str);
			}
			throw jni;
		}

		// Reached only when the load succeeded.
		m_xfd = return_doc;
		return annotateXformsDoc(m_xfd);
	}

	private void rewriteLinks( String path, String appName)
		throws JNIException
	{
		XMLDocument xmld = null;

		try {
			// Resetting the flag first makes getErrorFlag reflect only this document; if it is set
			// after rewriting, the call fails with URL_REWRITING_FAILED and nothing is saved.
			LinkRewriter.resetErrorFlag();
			if (appName != null) {
				LinkRewriter.setAppName(appName);
			} else {
				LinkRewriter.setAppName(null);
			}
			xmld = loadAndRewriteDocument(path);
			if (LinkRewriter.getErrorFlag()) {
				throw new JNIException("Failed loading on one or more resources for url " + path,
									   JNIException.URL_REWRITING_FAILED);
			}
		}
		catch (IOException ioe) {
			String str = "Failed to open and load " + path + " for link rewriting";
			if (ioe instanceof JNIIOException) {
				JNIIOException jniioe = (JNIIOException) ioe;
				JNICLogger.logMessage(JNICLogger.lsError, "Loading url \""+ path + "\" failed to HTTP Error Code "
									  + jniioe.m_code );
				throw new JNIException(str, JNIException.XFORMS_LOAD_FAILED, jniioe.m_code);
			} else {
				JNICLogger.logMessage(JNICLogger.lsError, str);
				throw new JNIException(str, JNIException.XFORMS_LOAD_FAILED);
			}

		}
		catch (XMLParseException pe) {
			String str = "Failed to parse " + path;
			JNIException jni = new JNIException(str, JNIException.XML_PARSE_ERROR);
			JNICLogger.logMessage(JNICLogger.lsError, str);
			
			int jno = pe.getNumMessages();
			for (int i=0; i<jno; i++) {
				str = "Parse error at Line " +
					pe.getLineNumber(i) + " Column " + pe.getColumnNumber(i) +
					", " + pe.getMessage(i);
				JNICLogger.logMessage(JNICLogger.lsError, str);
			}
			throw jni;
		}

		try {
			// Saving happens only after a clean load and rewrite; a save failure is reported as
			// URL_REWRITING_SAVE_FAILED.
			saveRewrittenDocument(xmld);
		} catch (IOException ioe) {
			String str = "Failed to save " + path + " after link rewriting";
			JNIException jni = new JNIException(str, JNIException.URL_REWRITING_SAVE_FAILED);
			JNICLogger.logMessage(JNICLogger.lsError, str);
			throw jni;
		}
	}

	private void saveRewrittenDocument(XMLDocument xmlDoc) throws IOException
	{
		// Writes to m_newUrl, which loadAndRewriteDocument just set; the target is emptied before
		// the document is printed into it.
		JNIOutputStream jos = new JNIOutputStream(m_newUrl);
		try {
			jos.empty();
			xmlDoc.print(jos);
		}
		catch (NullPointerException npe) {
			// DOMNodes are deleted at this point... can't print anything
			throw new IOException("Couldn't print the rewritten document");
		}
		catch (IOException ioe) {
			//Re-throw the exception to our caller.
			throw ioe;
		}
		finally {
			//Make sure to close the stream up.
			jos.close();
		}
	}

	private XMLDocument loadAndRewriteDocument(String urlStr)
		throws IOException, XMLParseException, JNIException
	{
        String tmpFile = "c:\\test.xml";
		JNIStream in = new JNIStream(urlStr);

		DOMParser xmlp = new DOMParser();
		// Keeps CDATA sections as nodes, so the saved document keeps them.
		xmlp.retainCDATASection(true);

		XMLDocument xmldoc = null;

		try {
			((XMLParser)xmlp).parse(in);
			xmldoc = xmlp.getDocument();
			// Links are rewritten in place against the requested URL, and m_newUrl is taken from
			// the stream only after parse and rewrite both succeed.
			LinkRewriter.rewriteDocument(xmldoc, urlStr);
			m_newUrl = in.getURL();
		}

		catch (SAXException se) {
			if (se instanceof XMLParseException) {
				throw (XMLParseException)se;
			}
			else {
				JNICLogger.logMessage (JNICLogger.lsError, "Couldn't parse document for url rewriting");
				throw new JNIException("Couldn't parse document for url rewriting", JNIException.XML_PARSE_ERROR);
			}
		}
		finally {
			// Closes the input on every path.
			in.close();
		}

		return xmldoc;
	}

	private XFormsDocument  loadXformsDoc (String path)
		throws IOException,  XMLParseException, JNIException, XFormsException, Throwable
	{
		XFormsDocument xformsD = null;
        String tmpFile = "C:\\tmp\\m1035479508_49811390_0000.tmp";

		JNIStream jniStream = new JNIStream (path);

		XFormsDOMParser xfdp = new XFormsDOMParser();
		//Sets the retainCDATA flag.
		xfdp.retainCDATASection(true);
		XFormsNodeFactory nodeFactory = new XFormsNodeFactory();

		try {
			//Set the nodefactory
			xfdp.setAttribute ("oracle.xml.parser.DOMParser.NodeFactory", nodeFactory);
			xfdp.setAttribute ("oracle.xml.parser.DOMParser.NodeFactoryUseNameSpace", Boolean.TRUE);
			
			// save it locally for instance data tracking
			setOneTimeRead(jniStream.isOneTimeRead());
			((XMLParser)xfdp).parse(jniStream);

			xformsD = (XFormsDocument)xfdp.getDocument();

			// The processor must receive the document before constructModels and initializeModels,
			// which run in that order.
			m_xfp.setXFormsDocument (xformsD);

			// Reset to -1 so any value of 0 or more afterwards comes from this load; for example,
			// a code of 404 recorded during initialization becomes an XFORMS_LOAD_FAILED
			// JNIException carrying 404 and JNISubmit.errorMsg.
			JNISubmit.httpCode = -1;

			m_xfp.constructModels ();
			m_xfp.initializeModels ();

			if (JNISubmit.httpCode >= 0)
				throw new JNIException(JNISubmit.errorMsg, JNIException.XFORMS_LOAD_FAILED,
										JNISubmit.httpCode);
		}
		catch (SAXException se) {
			if (se instanceof XMLParseException) {
				throw (XMLParseException)se;
			}
			else {
				Throwable t = (Throwable)se.getException();

				if (t != null) {
					JNICLogger.logMessage (JNICLogger.lsError, t.getMessage());
				}

				JNICLogger.logMessage(JNICLogger.lsError, se.getMessage());
				String s = "Couldn't parse document for rendering";
				JNICLogger.logMessage (JNICLogger.lsError, s);
				throw new JNIException(s, JNIException.XML_PARSE_ERROR);
			}
		}
		catch (Throwable t) {
			// an HTTP error recorded during submission takes precedence
			if (JNISubmit.httpCode >= 0)
				throw new JNIException(JNISubmit.errorMsg, JNIException.XFORMS_LOAD_FAILED,
										JNISubmit.httpCode);
			// Otherwise the throwable propagates unchanged; loadDocument wraps anything that is
			// not a JNIException.
			throw t;
		} finally {
			// Closes the stream whether parsing succeeded or not.
			if (jniStream != null) {
				jniStream.close();
			}
		}
		return xformsD;
	}

	/**
	 * This function dispatches a browser event and returns the resulting browser instructions
	 */
    public synchronized BrowserInstruction[] handleEvent(int mask, String input, String pos, int browserIdentifier)
		throws JNIException
	{
		BrowserInstruction [] b = null;
		try {
			// Stored statically before dispatch, so code reached from EventHandler can read it
			// through getBrowserIdentifier.
			m_browserIdentifier = browserIdentifier;
			JNICLogger.logMessage (JNICLogger.lsDebug3, "handleEvent: event mask is "+ mask +
								   ", identifier is " + input + ", value is " + pos);

			// EventHandler gets the current form, the processor, the per-document state and this
			// connector; the logging loop below reads the result's length, so it must return an
			// array.
			b = EventHandler.handleEvent(mask, input, pos, m_xfd, m_xfp,  m_rn, m_sw, m_lm, this);

			for (int i = 0; i < b.length; i++)
				JNICLogger.logMessage (JNICLogger.lsDebug3, "handleEvent: " + b[i].toString());
		}
		catch (XFormsException xfe) {
			// Processor errors become XFORMS_EVENT_PROCESSING_ERROR with a generic message; the
			// original message is only logged.
			JNICLogger.logTrace (JNICLogger.lsDebug1,xfe);
			JNICLogger.logMessage (JNICLogger.lsError, xfe.getMessage());
			throw new JNIException("XFormsProcessor failed to process event",
								   JNIException.XFORMS_EVENT_PROCESSING_ERROR);
		}
		catch (Throwable t) {
			JNICLogger.logMessage (JNICLogger.lsError, t.getMessage());
			if (t instanceof JNIException) {
				JNICLogger.logTrace (JNICLogger.lsDebug1,t);
				throw (JNIException) t;
			} else {
				JNICLogger.logTrace (JNICLogger.lsDebug1, t);
				throw new JNIException(t.getMessage(), JNIException.THROWABLE_UNKNOWN_ERROR);
			}
		}
		return b;
	}

	public void saveCurrentDocument()
	{
		XMLNSNode node;

		// get node from generated XFormsInstanceElementImpl
		node = (XMLNSNode) m_xfd.getAllXFormsModelElements()[0].getXFormsInstanceElement();
		
		// Takes the first child of the first model's instance element, passes it through
		// JNISubmit.appendXMLNS, then saves it with a null first argument; m_xfd must be loaded.
		Node n = node.getFirstChild();
		JNISubmit.appendXMLNS(n);
		JNISubmit.saveInstance(null, n, m_xfd);
	}

	private Document annotateXformsDoc(XFormsDocument xfd) throws JNIException
	{
		// Fresh state objects are created for each annotation; the annotator fills them, and
		// handleEvent later passes these same objects to EventHandler.
		m_rn = new RepeatNodes ();
		m_sw = new SwitchState ();
		m_lm = new LabelManager ();

		return m_xfa.annotate(xfd,  m_rn, m_sw, m_lm);
	}

	public static NodeIterator getNodeIterator( XMLDocument doc)
	{
		return new XCNodeIterator(doc);
	}

	public static NodeIterator getNodeIterator( XMLDocument doc,Node ref)
	{
		return new XCNodeIterator(ref);
	}

	public static void printNode(XMLNode n)
	{
		// Debug output to standard error; failures are reported there rather than thrown.
		try {
			n.print(System.err);
		} catch (Exception e) {
			System.err.println("Error printing node!: " + e);
		}
	}

    public static int getBrowserIdentifier () { return m_browserIdentifier;}
    public static String getApplicationName () { return m_appName; }
	/**
	 * Remembers the current app name so the next loadNewDocument uses it instead of its own
	 * argument.
	 */
	public static void   setOffLineAppName  () { m_oldAppName = m_appName; }
    public static String getInstanceName() { return m_instanceName;}
    public static String getSavedInstanceName() { return m_savedInstanceName;}
    /**
     * Sets both the current and the saved instance name to the same value.
     */
    public static void setSavedInstanceName(String inst) {
        m_instanceName = inst;
        m_savedInstanceName = inst;
    }
    public static String getCurrentURL () { return m_currentUrl;}
    public static HashMap getGlobalVarStore() {  return m_globalVariables; }
    public static void setOneTimeRead (boolean flag) { m_oneTimeReadSource = flag; }
    public static boolean getOneTimeRead () { return m_oneTimeReadSource;}
	/**
	 * Native methods need the library loaded by the constructor.
	 */
	public static native boolean onlineStatus();
	public static native String  getXClientHome();
    public native boolean checkSavedStatus(String name);

    public static String getLocalURL (String url, String appName, boolean isform, boolean all)
    {
        // A null appName falls back to the name from the last load.
        if (appName == null)
            appName = getApplicationName();

        JNICLogger.logMessage (JNICLogger.lsDebug3, "calling getLocalURL with id = " + url + ", looking for form is " + isform);
        JNICLogger.logMessage (JNICLogger.lsDebug3, "app name = " + appName);
        String s = getNativeInstanceURL (url,appName, isform, all);

        // A null result means the native side found no local URL; it is returned to the caller as
        // is.
        if (s == null)
            JNICLogger.logMessage (JNICLogger.lsDebug3, "Couldn't find local url");
        else
            JNICLogger.logMessage (JNICLogger.lsDebug3, "Found local url");
        return s;
    }

    private static native String getNativeInstanceURL (String url, String appName, boolean isform, boolean all);



    private static void printB (BrowserInstruction b[], XFormsDocument xfd)
	{
		// Debug dump of instructions and the first model's instance; print failures are ignored.
		System.out.println ("printing out-----------------------------------------");
		if (b != null) {
			for (int i = 0; i < b.length; i++)
				System.out.println(b[i].toString());
		}

		if (xfd == null) return;

		XMLNode node;

        // instance element of the first model
		node = xfd.getFirstModel().getXFormsInstanceElement();

        try {
			node.print(System.out);
		} catch (Throwable t) {}
	}
	public static void writefile(InputStream in, String f) throws Throwable
	{
		// Copies one byte at a time until read returns -1; the file is closed even on error, but
		// the input stream is left open.
		FileOutputStream fos = new FileOutputStream(f);
		try {
			int ch = in.read();
			while (ch > -1) {
				fos.write((byte)ch);
				ch = in.read();
			}
		} finally {
			fos.close();
		}
	}


    public static void main ( String s[]) throws Throwable
    {
		// Manual run: loads a form, fires DOM_ACTIVATE with a fixed identifier and browser id 0,
		// and prints the result.
		JNIConnector jniconnector = new JNIConnector();

		try {
			BrowserInstruction b [] = null;

			XMLDocument newXMLDocument =  (XMLDocument) jniconnector.loadDocument("omc://forms-host.example/testexpense/newReport.xforms",null, null, false);

			jniconnector.handleEvent(JNIConstants.DOM_ACTIVATE, "36", null,0);
			newXMLDocument.print(System.out);
	    	printB(b, jniconnector.m_xfd);

		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}
 }
