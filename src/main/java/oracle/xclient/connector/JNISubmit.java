package oracle.xclient.connector;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.xclient.connector.renderer.LinkRewriter;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDException;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XSLException;
import oracle.xml.xforms.XFormsConstants;
import oracle.xml.xforms.doc.XFormsAbstractElement;
import oracle.xml.xforms.doc.XFormsDOMParser;
import oracle.xml.xforms.doc.XFormsDocument;
import oracle.xml.xforms.doc.XFormsNodeFactory;
import oracle.xml.xforms.doc.action.XFormsActionLoadElement;
import oracle.xml.xforms.doc.model.XFormsInstanceElement;
import oracle.xml.xforms.doc.model.XFormsInstanceItemElement;
import oracle.xml.xforms.doc.model.XFormsModelElement;
import oracle.xml.xforms.doc.model.XFormsModelItemElement;
import oracle.xml.xforms.doc.model.XFormsSchemaElement;
import oracle.xml.xforms.doc.model.XFormsSubmissionElement;
import oracle.xml.xforms.exception.XFormsException;
import oracle.xml.xforms.exception.XFormsSubmitException;
import oracle.xml.xforms.processor.LoadSubmitDelegator;
import oracle.xml.xforms.processor.ResourceLoader;
import oracle.xml.xforms.processor.XFormsProcessor;
import oracle.xml.xforms.util.Util;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * TransportEngine functionality class<br>
 * Provides load, submit and instance interfaces required
 * by the processor for support of the following actions:<br>
 * <code>xf:load</code><br>
 * <code>xf:submit</code><br>
 * <code>xf:instance</code><br>
 */
public class JNISubmit implements LoadSubmitDelegator, ResourceLoader {

    /** Get method */
    public final int METHOD_GET = 0;

    /** Post method */
    public final int METHOD_POST = 1;

    /** Put method */
    public final int METHOD_PUT = 2;

    /** Form Data Post method */
    public final int METHOD_FORM_DATA_POST = 3;

    /** Replace document */
    public final int METHOD_ALL = 0;

    /** Replace Instance */
    public final int METHOD_INSTANCE = 1;

    /** Save the instance */
    public final int METHOD_SAVE = 2;

    /** Do nothing */
    public final int METHOD_NONE = 3;

    /** Ignore offline */
    public final int IGNORE = 0;

    /** Disable offline */
    public final int DISABLE = 1;

    /** Queue offline */
    public final int ENABLE = 2;

    /**
     * Static, so every JNISubmit shares this status. loadInstanceElement resets it at the start of
     * each load.
     */
    public static int httpCode = -1;
	public static String errorMsg = null;
	
    //--------------------------------------------------------
    /**
     * loadDocument<br>
     * Is invoked by the processor to process an xf:load action.<br>
     * Online, the target uri is opened and the URL it resolves to becomes
     * the next document. Offline, the cached document named by the
     * "nextdocument" attribute is used, falling back to the uri.
     */
    public void loadDocument(XFormsProcessor processor, 
                           XFormsActionLoadElement loadElement)
    throws XFormsException {
        String url = loadElement.getUri();
        String embedUrl = null;

        if (url != null && url.length() > 0) {
			// Parameters are stored before the document is loaded, so the next page can read them
			// from the store.
			embedUrl = LinkRewriter.createUrl(url, true);

			// check for parameters
			Attr attParam = ((XMLElement)loadElement).getAttributeNode("parameters");
			String parameters = (null != attParam) ? attParam.getValue() : null;
		    
			if (null != parameters && parameters.length() > 0) {
				// Get the xforms instance node associated with this xf:load
				XFormsInstanceElement localPInstanceElement = null;
				XFormsDocument localPDoc = (XFormsDocument)((XMLNode)loadElement).getOwnerDocument();
				Attr attId = ((XMLElement)loadElement).getAttributeNode("modelid");
				String modelId = (null != attId) ? attId.getValue() : null;
				// Without a matching modelid the instance of the first model in the document is
				// used.
				if (null != modelId && modelId.length() > 0) {
					XFormsModelElement model = localPDoc.getXFormsModel(modelId);
					if (null != model) {
						localPInstanceElement = model.getXFormsInstanceElement();
					}
				}
				// If target model attribute was not specified, take the first model
				if (null == localPInstanceElement) {
					XFormsModelElement[] modelArray = (XFormsModelElement[])localPDoc.getAllXFormsModelElements();
					 // Get the instance from the first model
					localPInstanceElement = modelArray[0].getXFormsInstanceElement();
				}
				// store parameters into the JNIConnector
				processGlobalVarFromInstance(localPInstanceElement, attParam);
			}

			if (JNIConnector.onlineStatus()) {
				JNICLogger.logMessage(JNICLogger.lsDebug1, "Trying to load " + embedUrl);
				
				String returned_url = null;
				JNIStream jstream = null;
				try {
					// The stream is opened only to learn the URL it resolves to; its content is
					// not read here.
					jstream = new JNIStream(embedUrl);
					
					returned_url = jstream.getURL();
				} catch (IOException e) {
					String exceptionStr = "Couldn't load uri: " + embedUrl;
					
					JNICLogger.logMessage(JNICLogger.lsError, 
							exceptionStr);

					if (e instanceof JNIIOException) {
						JNIIOException jstreamExcpetion = (JNIIOException)e;
						EventHandler.httpErrorCode = jstreamExcpetion.m_code;
						EventHandler.errorMsg =  
							"There was an error trying to load \"" + embedUrl +
							"\".  The server returned HTTP Error Code " +
							jstreamExcpetion.m_code;
					} 
					throw new XFormsException(exceptionStr);
				} finally {
					if (jstream != null) {
						try {
							jstream.close();
						} catch (IOException e) {
							// A failed close also fails the load, and an exception thrown here
							// replaces one already thrown from the try block.
							String exceptionMsg = "Error closing iostream to: " + embedUrl;
							JNICLogger.logMessage(JNICLogger.lsError, 
												  exceptionMsg);
							throw new XFormsException(exceptionMsg);							
						}
					}
				}

				EventHandler.newDocumentURL = returned_url;
				
			} else {
				// Offline, "nextdocument" names a cached page as "appName/name". When it is absent
				// or not found, the rewritten uri is tried instead.
				Attr attNextdocument = ((XMLElement)loadElement).getAttributeNode("nextdocument");
				if (null != attNextdocument) {
					String val = attNextdocument.getValue();
					String localURL = null;
					if (val != null || val.length() == 0) {
						JNIConnector.setOffLineAppName();
						if ((localURL = getLocalURL(val,true,false)) != null) {
							EventHandler.newDocumentURL =
								localURL;
							return;
						} 
						JNICLogger.logMessage(JNICLogger.lsDebug3, "Couldn't find cached file associated ");
					}
				}
				EventHandler.newDocumentURL = embedUrl;
				JNICLogger.logMessage(JNICLogger.lsDebug3, "nextdocument tag not propery formed or not available, trying to load uri " + embedUrl);
			}
		} else {
			JNICLogger.logMessage(JNICLogger.lsError, "Trying to load document, but target is null");
		}
	}

	//gets a local URL from an "appName/name" string
	
	private static String getLocalURL(String nextDocument, boolean useCache, boolean instance) {
		
		JNICLogger.logMessage(JNICLogger.lsDebug1, "Trying to load nextdocument: " + nextDocument);
		
		// Splits at the first '/', so "myApp/pages/a.xml" gives app "myApp" and name
		// "pages/a.xml". Without a '/' null is returned.
		int slashIdx = nextDocument.indexOf('/');
		if (slashIdx == -1) {
			JNICLogger.logMessage(JNICLogger.lsError, 
								  "The nextdocument parameter is not properly formatted");
			return null;
		}
		String appName = nextDocument.substring(0,slashIdx);
		return JNIConnector.getLocalURL(nextDocument.substring(slashIdx + 1),
										 appName, useCache,instance);
	}
   
    //-------------------------------------------------------------------
    /**
     * submit<br>
     * Is invoked when xf:submit action should be processed<br>
     * Some of the parameters are got by looking at the following attributes :
     * <ul>
     *   <li>xforms:action</li>
     *   <li>xforms:method</li>
     * </ul>
     * This method handles following methods:
     * <li>GET</li>
     * <li>POST</li>
     * <li>PUT</li>
     * <li>FORM-DATA-POST</li>
     *
     *@param processor Object representing the processing state of 
     * an XForms document
     *@param submission XFormsSubmissionElement reference representing 
     * the xf:submission element itself
     *@exception XFormsException when something goes wrong during evaluation
     */
    public void submit(XFormsProcessor         processor,
                     XFormsSubmissionElement submission)
    throws XFormsException {
        Node sendNode = null;

        // Send the represented node
        try {
            sendNode = submission.getSubmitInstanceNode();
        } catch (XFormsException e) {
			JNICLogger.logMessage(JNICLogger.lsError, 
								  "There was an error in submission, we couldn't get the node referenced by the submission element: "
								  + "XFormsSubmitException: " + e.getLocalizedMessage());
			throw new XFormsSubmitException(e.getLocalizedMessage());
        }

        // Get the replace mode: the default is METHOD_ALL.
        String replace = ((XMLElement)submission).getAttribute("replace");
        int replaceMode;
        if (replace == null) {
            replaceMode = METHOD_ALL;
        } else if (replace.equals("instance")) {
            replaceMode = METHOD_INSTANCE;
        } else if (replace.equals("all")) {
            replaceMode = METHOD_ALL;
        } else if (replace.equals("none")) {
            replaceMode = METHOD_NONE;
        } else if (replace.equals("save")) {
            // Evaluate -> Save XForms instance -> Return result.
            XFormsInstanceElement instanceElement =
                ((XFormsModelItemElement)submission).getXFormsModelElement().getXFormsInstanceElement();
            XFormsDocument document = 
                ((XFormsAbstractElement)submission).getXFormsDocument(); 
            Node instance = instanceElement.getFirstChild();
            appendXMLNS(instance);
            saveInstance(null, instance, document);
            return;
        } else {
            replaceMode = METHOD_ALL;
        }

        // Get the offlinePost mode: the default is ENABLE.
        String offlinePostStr = 
            ((XMLElement)submission).getAttribute("offlinePost");
        int offlinePostValue;
        if (offlinePostStr == null) {
            offlinePostValue = ENABLE;
        } else if (offlinePostStr.equals("disable")) {
            offlinePostValue = DISABLE;
        } else if (offlinePostStr.equals("ignore")) {
            offlinePostValue = IGNORE;
        } else {
            offlinePostValue = ENABLE;
        }

        // Revalidate the reference model instance item (e.g , "instance('inst-id')")
        if (sendNode != null) {
            // Revalidation and appendXMLNS need an element, so an attribute is replaced by its
            // owner element.
            if (sendNode.getNodeType() == Node.ATTRIBUTE_NODE)
                sendNode = ((Attr)sendNode).getOwnerElement();
            if (!Util.revalidateInstanceItem(processor, sendNode)) {
                JNICLogger.logMessage(JNICLogger.lsError, 
								  "There was an error in submission, the instance failed validation");
                throw new XFormsException("submit validation error");
            }
        }

        // Get the action to be performed on submission
        // This is user supplied.
        String action = ((XMLElement)submission).getAttribute(XFormsConstants.ACTION);

        // Get the method to use for submitting data
        // This is user supplied.
        String method = ((XMLElement)submission).getAttribute(XFormsConstants.METHOD);
        
		if (null != action && action.length() > 0) {
		    action = LinkRewriter.createUrl(action);
		}
		
        // Map the submission method to its code
        int pmethod = -1;

        if ( XFormsConstants.METHOD_GET.equals(method) ) {
            pmethod = METHOD_GET;
        } else if ( XFormsConstants.METHOD_POST.equals(method) ) {
            // Send the form using the post method
            pmethod = METHOD_POST;	
        } else if ( XFormsConstants.METHOD_FORM_DATA_POST.equals(method) ) {
            // Send the form using the form-data-post method
            pmethod = METHOD_FORM_DATA_POST;
        } else if ( XFormsConstants.METHOD_PUT.equals(method) || "".equals(method) ) {
            // Send the form using the put method
            pmethod = METHOD_PUT;
        }

		if (pmethod == METHOD_GET) {
			String separator = submission.getSeparator();
			// With "&" each name and value is escaped on its own. For example names {a, b} and
			// values {1, 2} give action + "?a=1&b=2". The '?' is added even when the action
			// already ends in one.
			if (separator.equals("&")) {
				String parameters[][] = submission.getParameterValuePairs(sendNode);
				String name[] =  parameters[0];
				String value[] = parameters[1];
				action = action + "?";
				for (int i = 0 ; i < name.length ; i++) {
					if (i > 0) {
						action = action + "&" ;
					}
					action = action + CharacterTranscoder.escapeValue(name[i]);
					action = action + "=" ;
					action = action + CharacterTranscoder.escapeValue(value[i]);
				}
			} else {
				// Any other separator sends the whole parameter string through escapeValue at
				// once, separators included. A '?' is added only when missing.
				String parmString = submission.getParameters(sendNode);
				
				// if the URI does not yet end with a '?', one is appended
				// before the parm. string
				StringBuffer buffer = new StringBuffer();
				buffer.append(action);
				if (!action.endsWith("?")) {
					buffer.append('?');
				}
				buffer.append(CharacterTranscoder.escapeValue(parmString));
				action = buffer.toString();
			}
		} else if ( pmethod == METHOD_POST ||
					pmethod == METHOD_FORM_DATA_POST ||
					pmethod == METHOD_PUT) {
        } else {
			throw new XFormsSubmitException("");
		} 
		
		// Parameters are read from the model instance into the store before sending, so the
		// returned document can use them.
		processGlobalVar(submission); 

        appendXMLNS(sendNode);
		PostResult result = null;
		try {
			JNICLogger.logMessage(JNICLogger.lsDebug1, 
								  "Trying to submit " + 
								  JNIConnector.getCurrentURL() +
								  ", to " + action);   
			result = nativeSubmit(action, 
								  pmethod, 
								  JNIConnector.getCurrentURL(),
								  JNIConnector.getInstanceName(), 
								  JNIConnector.getApplicationName(), 
								  sendNode,
								  !submission.isReplaceInstance(),
								  offlinePostValue);
		} catch (Throwable e) {
		    JNICLogger.logMessage(JNICLogger.lsError, 
								  "Failed trying to submit " + 
								  JNIConnector.getCurrentURL());
			throw new XFormsException("LoadSubmitDelegator: Problem invoking service. " + e.getLocalizedMessage());
		}

        // Load the returned document according to the replace mode.
        if (replaceMode == METHOD_ALL) {

			Attr attribute = ((XMLElement)submission).getAttributeNode("nextdocument");
			if (result.success) {
				EventHandler.newDocumentURL =
					result.fileurl;
				if (submission.isReplaceInstance()) {
					EventHandler.replaceInstance = true;
				}
			} else {
				// Offline with DISABLE nothing is loaded. Otherwise the cached "nextdocument" is
				// loaded, which may set a null URL when it cannot be found. Without that attribute
				// the document URL is left as it was.
				if (result.failureCode == PostResult.NOT_ONLINE) {
					if (offlinePostValue == DISABLE) {
						return;
					}
					if (attribute != null) {
						// offline: load the cached next document
						JNIConnector.setOffLineAppName();
						String val = attribute.getValue();
						JNICLogger.logMessage(JNICLogger.lsDebug1, "Trying to load nextdocument: " + val);
						EventHandler.newDocumentURL = getLocalURL(val,true,false);
					}
				} else {
					EventHandler.newDocumentURL = createErrorURL(result);
				}
			}
        } else if (replaceMode == METHOD_INSTANCE) {
			//because we don't yet handle faults, just consider
			//all to be response, loaded from a new document.
			if (result.success) {
				EventHandler.newDocumentURL =
					result.fileurl;
				if (submission.isReplaceInstance()) {
					EventHandler.replaceInstance = true;
				}
			} else {
				// Unlike replace="all", there is no offline fallback here; every failure shows the
				// error page.
				EventHandler.newDocumentURL = createErrorURL(result);
			}
        } else if (replaceMode == METHOD_NONE) {
        }
    }

    private String createErrorURL(PostResult result) {
		String xclient_home = JNIConnector.getXClientHome();
        if (xclient_home.charAt(xclient_home.length() - 1) != '/') {
            xclient_home = xclient_home  + "/";
        }
        String urlString = "omc://.xpage/";
        urlString = urlString + "html/generalError.html#";
        
        String error = "HTTP Error";
        String message = "The server returned a " + result.httpCode + " error code";
        
        error = URLEncoder.encode(error);
        message = URLEncoder.encode(message);
        urlString = urlString + error + ';' + message;
		return urlString;
	}

    //Need to get all "xmlns:" attributes on <xforms> element,
    //and append them to instance.

    public static void appendXMLNS(Node instance) {
        // Get all attributes on the document element
        XFormsDocument document = (XFormsDocument)
            instance.getOwnerDocument();
        Attr attr = null;

        Element element = document.getDocumentElement();
        NamedNodeMap namedNodeMap = element.getAttributes();
        int length = namedNodeMap.getLength();

        for (int i = 0; i < length; i++) {
            attr = (Attr) namedNodeMap.item(i);
            // Only prefixed declarations such as xmlns:foo are copied; the default xmlns is
            // skipped. This makes the instance carry the prefixes declared on the document
            // element. An existing attribute of the same name on the instance is replaced.
            if ("http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI())) {
				if (!attr.getLocalName().equals("xmlns")) {
					JNICLogger.logMessage(JNICLogger.lsDebug3, 
										  "The qualified name is " + attr.getName());
					Attr attrNodeImpl =
						document.createAttributeNS
						(attr.getNamespaceURI(), attr.getName());
					attrNodeImpl.setValue(attr.getValue());
					((Element)instance).setAttributeNode(attrNodeImpl);
                }
            }
        }
    }

	//
    // Parameter support
    //

	private void processGlobalVar(XFormsSubmissionElement oneSubmission) {
	
		// check for parameters
		Attr attParam = ((XMLElement)oneSubmission).getAttributeNode("parameters");
		if (null == attParam) {
			return;
		}
		
		// Get the xforms instance node associated with this form
		XFormsModelItemElement modelItem = (XFormsModelItemElement)oneSubmission;
		XFormsModelElement modelElement = modelItem.getXFormsModelElement();
		XFormsInstanceElement instanceElement = modelElement.getXFormsInstanceElement();
		processGlobalVarFromInstance( instanceElement, attParam );
	}
	
	// same as above but used by load action
	private void processGlobalVarFromInstance(XFormsInstanceElement instanceElement, Attr attParam) {
		
		String parameters = attParam.getValue();
		if (null == parameters) {
			return;
		}
		
		// get the current global variable store
		HashMap storage_Map = JNIConnector.getGlobalVarStore();
		
		// Tokenize the parameters attribute by ';' char
		StringTokenizer tokenized_nameValuePairs = new StringTokenizer(parameters, ";");
		
		JNICLogger.logMessage(JNICLogger.lsDebug1, 
							  "Trying to parse parameters into key/value pairs, parameter string is " + parameters);
		
		// Split each name/value into name value pairs.
		String onePair = null;
		while(tokenized_nameValuePairs.hasMoreElements()) {
			onePair = tokenized_nameValuePairs.nextToken();

			// Pairs without '=' are skipped silently. For example "a=/x;b=count(/y)" stores a and
			// b with the string value of each xpath, evaluated against the instance element.
			int idx = onePair.indexOf('=');
			if (-1 != idx) {
				String name = onePair.substring(0, idx);
				String xpath = onePair.substring(idx+1, onePair.length());
					
				try {
					JNICLogger.logMessage(JNICLogger.lsDebug1, 
										  "Running xpath " + xpath + " for parameter " + name);
					// The shared store is changed in place. A later pair with the same name
					// overwrites the earlier one, and a failed xpath leaves any earlier value for
					// that name untouched.
					storage_Map.put(name, ((XMLNode)instanceElement).valueOf(xpath));
						
				} catch (XSLException e) {
					JNICLogger.logMessage(JNICLogger.lsError, 
											"Running xpath for parameter " + name + " failed");
				}					
			}
		}
	}

    /**
     * saveInstance<br>
     * Saves the given instance node through the native layer and
     * remembers the returned saved instance name.
     *
     *@param uri target uri, may be null
     *@param instance instance node to be saved
     *@param doc owner document, only passed on for a one-time read
     */
    public static void saveInstance(String uri, Node instance, XFormsDocument doc) {
        // The document is only handed over for a one-time read.
        if (!JNIConnector.getOneTimeRead())
            doc = null;

        String instanceName = nativeSave(uri,
										 JNIConnector.getCurrentURL(), 
										 JNIConnector.getApplicationName(),
										 JNIConnector.getSavedInstanceName(),
										 JNIConnector.getBrowserIdentifier(),
										 instance, 
										 doc);

        JNIConnector.setSavedInstanceName(instanceName);
    }

    static private native String nativeSave(String uri, 
											String url,
											String appName, 
											String instanceName,
											int browserIdentifier,
											Node instanceNode,
											Document document);

    
	private native PostResult nativeSubmit(String sAction, 
										   int nPostType, 
										   String currentUrl, 
										   String instanceName,
										   String appName,
										   Node sendNode,
										   boolean isLoadSubmit,
										   int offlineParam);
		
    //-----------------------------------------------------------------
    /**
     * loadInstanceElement<br>
     * Is invoked when xf:instance should be processed.
     * XFormsInstanceElement gets populated with the instance data,
     * from the local cache for a named instance, from the "src"
     * url when online, or from "offline-src" when offline.
     *
     *@param loadInstanceElement XFormsInstanceElement to be populated
     *@return the populated XFormsInstanceElement
     *@exception XFormsException
     */
	public XFormsInstanceElement loadInstanceElement(XFormsInstanceElement loadInstanceElement)
	throws XFormsException {

        XFormsInstanceElement tempXFormsInstanceElementRef;

		// Cleared so the status left afterwards reflects only this load.
		JNISubmit.httpCode = -1;
		JNISubmit.errorMsg = null;

        String instanceName = null;

		// A named instance comes from the local cache and takes priority over "src", even when
		// online.
		if ((instanceName = JNIConnector.getInstanceName()) != null) { 
			// a named instance is loaded from the local cache
			String url = null;
			
			try {
				url = JNIConnector.getLocalURL(instanceName,null,false,true);
			} catch (Exception e) {
				throw new XFormsException(e.getMessage());
			}
			
			tempXFormsInstanceElementRef = loadInstanceElement(loadInstanceElement,url);
        } else if (JNIConnector.onlineStatus()) {
			String src = ((XMLElement)loadInstanceElement).getAttribute("src");
			
            src = LinkRewriter.createUrl(src);
			
            tempXFormsInstanceElementRef =
                loadInstanceElement(loadInstanceElement, src);
        } else {
			tempXFormsInstanceElementRef = loadOfflineInstanceElement(loadInstanceElement);
		}

		return tempXFormsInstanceElementRef;
	}
	
	// offline: build the instance from the nodes selected by "offline-src"
	//
    public XFormsInstanceElement loadOfflineInstanceElement(XFormsInstanceElement loadInstanceElement)
	throws XFormsException {
		String offlineSrc = ((XMLElement)loadInstanceElement).getAttribute("offline-src");
		
		if (offlineSrc == null || offlineSrc != null && offlineSrc.length() == 0) {
			String errorStr = "No offline instance defined to load: the attribute offline-src as an attribute of the instance node.";
			JNICLogger.logMessage(JNICLogger.lsError, errorStr);
			throw new XFormsException(errorStr);
		}
		
		
		//handle the offlinesrc tag.
		//offlineSrc tag is in two pieces: 
		//the query followed by 1-n xpath expressions.
		
		int questionMarkIdx = offlineSrc.indexOf("?");
		
		if (questionMarkIdx == -1){
			String exceptionMsg = "Offline instance not properly formed: the offline-src attribute did exist, but no \'?\' was found";
			JNICLogger.logMessage(JNICLogger.lsError, exceptionMsg);
			throw new XFormsException(exceptionMsg);					
		}
		
		// Text before the '?' is ignored. For example "x?appA/inst1=/a/b&appB/inst2=//c" yields
		// app names appA and appB, instance names inst1 and inst2, and xpaths "/a/b" and "//c".
		String xPathString = offlineSrc.substring(questionMarkIdx+1);
		
		StringTokenizer tokenized_xpathPairs = new StringTokenizer(xPathString, "&");
		
		Vector appNames = new Vector();
		Vector instNames = new Vector();
		Vector xPaths = new Vector();
		
		if (!tokenized_xpathPairs.hasMoreElements()) {
			String exceptionMsg = "Offline instance not properly formed: nothing was found after the \'?\' element";
			JNICLogger.logMessage(JNICLogger.lsError, exceptionMsg);
			throw new XFormsException(exceptionMsg);
		}
		
		// One-based position of the pair, used only in error messages.
		int xPathNum = 1;
		while (tokenized_xpathPairs.hasMoreElements()) {
			String onePair = tokenized_xpathPairs.nextToken();
			
			// Check that the pair is properly formatted
			int equält = onePair.indexOf('=');
			if (equält == -1) {
				String exceptionMsg = "Offline instance url not properly formed: Xpath expression number "
					+ xPathNum + " did not contain an \'=\'.";
				JNICLogger.logMessage(JNICLogger.lsError, exceptionMsg);
				throw new XFormsException(exceptionMsg);
			}
			
			// Breakup individual pairs into Application/instanceName, xpath expression tuples. 
			String applicationInstancePair = onePair.substring(0, equält);
			
			// Only the first '/' splits the app name, so the instance name may contain further
			// slashes.
			int slash = applicationInstancePair.indexOf('/');
			if (slash == -1) {
				String exceptionMsg = "Offline instance url not properly formed: Xpath expression number "
					+ xPathNum + " did not contain an \'/\' in the ApplicationName/InstanceName identifier.";
				JNICLogger.logMessage(JNICLogger.lsError, exceptionMsg);
				throw new XFormsException(exceptionMsg);							
				
			} else {
				
				appNames.addElement(applicationInstancePair.substring(0,slash));
				instNames.addElement(applicationInstancePair.substring(slash+1,applicationInstancePair.length()));
				xPaths.addElement(onePair.substring(equält+1, onePair.length()));
				xPathNum = xPathNum + 1;
			}			
		}
		
		//now go get all those instances
		XMLDocument document = 
			(((XFormsAbstractElement)loadInstanceElement).getXFormsDocument());
		
		// Create the root node that holds all selected nodes.
		XFormsInstanceItemElement rootNode = 
			(XFormsInstanceItemElement)
			document.adoptNode(new XFormsInstanceItemElement("root", "", ""));
		loadInstanceElement.appendChild(rootNode);
		// Links the new nodes to this instance element so the processor treats them as its data.
		rootNode.setXFormsInstanceElementRecursive(loadInstanceElement);
		
		for (int i = 0, size = instNames.size(); i < size; i++) {
			NodeList list = loadInstanceElement((String)appNames.elementAt(i), 
												(String)instNames.elementAt(i), 
												(String)xPaths.elementAt(i));

			// Copy all the nodes selected into the root node.
			for (int a = 0, b = list.getLength(); a < b; a++) {
				// Adopt the node into this document.
				final XFormsInstanceItemElement element =
					(XFormsInstanceItemElement)document.adoptNode(list.item(a));
				rootNode.appendChild(element);
				element.setXFormsInstanceElementRecursive(loadInstanceElement);
			}
			
		}
		return loadInstanceElement;
	}

	// load an instance from another app, by selecting the xpath
    public NodeList loadInstanceElement(String app, String instanceName, String xpath)
	throws XFormsException {
		
		if (app == null) {
			String exceptionMsg = "No application defined to load shared instance from";
			JNICLogger.logMessage(JNICLogger.lsError, exceptionMsg);
			throw new XFormsException(exceptionMsg);
		} else {
			//do xpath
			NodeList tempNodeList = null;
			String url = null;
			try {
				url = JNIConnector.getLocalURL(instanceName,app,false,false);
			} catch (Exception e) {
				throw new XFormsException(e.getMessage());
			}
			
			if (url == null) {
				String errorStr = "There is no instance named " + instanceName + " under app " + app;
				JNICLogger.logMessage(JNICLogger.lsError, errorStr);
				throw new XFormsException(errorStr);
			} else {
				Node loadInstance = null;
				
				// With a null instance a new instance element owns the loaded data, and the xpath
				// is evaluated against it.
				if ((loadInstance = loadInstanceElement(null,url)) != null) {
					
					// Variables are substituted only now, so the store must already hold them when
					// the shared instance is read.
					String modifiedXpath = replaceGlobalVars(xpath);
					
					try {
						tempNodeList = ((XMLNode)loadInstance).selectNodes(modifiedXpath);
					} catch (XSLException e) {
						String errorStr = "Could not evaluate xpath expression (" + xpath + ") on " + instanceName;
						JNICLogger.logMessage(JNICLogger.lsError, errorStr);
						throw new XFormsException(errorStr);
					}
					
				} else {
					String errorStr = "Could not load instance from url" + instanceName;
					JNICLogger.logMessage(JNICLogger.lsError, errorStr);
					throw new XFormsException(errorStr);
				}
			}			

			return tempNodeList;
		}
	}

	private String replaceGlobalVars(String xpath) 
		throws XFormsException {
		String exceptionStr = "xpath expression: " + xpath + ", wasn't properly formed";
		String modifiedXpath = "";
		StringTokenizer tokenized_xpath = new StringTokenizer(xpath,"$");

		String tokenStr = null;
		HashMap storage_Map = JNIConnector.getGlobalVarStore();
		if (tokenized_xpath.hasMoreTokens()) {
			// a leading variable has no text before it
			tokenStr = xpath.charAt(0) == '$' ? "" : tokenized_xpath.nextToken();
			// With a single token and no leading '$' there is nothing to substitute, so the text
			// is kept as it stands.
			if (!tokenized_xpath.hasMoreTokens()){
				modifiedXpath = modifiedXpath + tokenStr;
			}
		} else {
			// An empty xpath, or one made only of '$' characters, yields no tokens and is returned
			// unchanged.
			return xpath;
		}

		String onestring;
		while (tokenized_xpath.hasMoreTokens()) {
			onestring = tokenized_xpath.nextToken();
			// Every piece after a '$' must open with '{' and hold a '}', or the whole expression
			// is rejected. Tokens are never empty, so charAt(0) cannot fail; adjacent '$'
			// characters collapse into one delimiter.
			if (onestring.charAt(0) != '{'){
				JNICLogger.logMessage(JNICLogger.lsError, exceptionStr);
				throw new XFormsException(exceptionStr);
			}
			
			int rightCurly = onestring.indexOf('}');
			if (rightCurly == -1){
				JNICLogger.logMessage(JNICLogger.lsError, exceptionStr);
				throw new XFormsException(exceptionStr);
			}

			String keyValue = onestring.substring(1,rightCurly);

			String val = null;
			// Values come from the global variable store filled by processGlobalVarFromInstance. A
			// name missing from the store fails the expression rather than leaving the "${...}"
			// text in place.
			if ((val = (String)storage_Map.get(keyValue)) != null) {
				modifiedXpath = modifiedXpath + tokenStr + val;
				modifiedXpath = modifiedXpath + 
					onestring.substring(rightCurly+1,onestring.length());
				// the leading text is already part of modifiedXpath
				tokenStr = "";
			} else {
				JNICLogger.logMessage(JNICLogger.lsError, exceptionStr);
				JNICLogger.logMessage(JNICLogger.lsError, "Couldn't find key: " + keyValue);
				throw new XFormsException(exceptionStr);
			}					
		}
		return modifiedXpath;	
	}

	public XFormsInstanceElement loadInstanceElement(XFormsInstanceElement instance, String url)
	throws XFormsException {

        // Load the instance.
		JNIStream jstream = null;
        Node loadedInstance = null;
        XMLDocument document = null;

		try {
			// The url also goes through variable substitution, so any '$' in it must be followed
			// by "{name}" with that name in the store, or loading fails before the stream is
			// opened.
			url = replaceGlobalVars(url);
			jstream = new JNIStream(url);
		} catch (IOException e) {
			String excpetionStr = "Couldn't load instance data from " + url;
			JNICLogger.logMessage(JNICLogger.lsError, excpetionStr);

			if (e instanceof JNIIOException) {
				JNIIOException jstreamExcpetion = (JNIIOException)e;
				httpCode = jstreamExcpetion.m_code;
				errorMsg = 
					"Instance loading failed.  Failed to load \"" + url +
					"\".  Failed with HTTP Error Code " +
					jstreamExcpetion.m_code;
			} else {
				// Failures that are not JNIIOException carry no HTTP status, so 409 is reported in
				// their place.
				httpCode = 409;
				errorMsg = 
					"Instance loading failed.  Failed to load \"" + url +
					"\".  Failed with HTTP Error Code " +
					409;
			}
			throw new XFormsException(excpetionStr);
		}	
		
        XFormsDOMParser domParser = new XFormsDOMParser();

        // Copy only the instance data and none of the model elements.
        domParser.setAttribute("oracle.xml.parser.DOMParser.InstanceDataOnly",
                               new Boolean(true));
        // Build the nodes with the XForms node factory.
        domParser.setAttribute("oracle.xml.parser.DOMParser.NodeFactory",
                               new XFormsNodeFactory());
        domParser.setAttribute("oracle.xml.parser.DOMParser.NodeFactoryUseNameSpace", Boolean.TRUE);
		try {
			try {
	            domParser.parse(jstream);
	        } catch (XMLParseException e) {
				// log every message the exception holds
				int a = e.getNumMessages();
				for (int i = 0; i < a; i++) {
					JNICLogger.logMessage(JNICLogger.lsError, 
										  "Parse error at Line " +
										  e.getLineNumber(i)              + " Column " +
										  e.getColumnNumber(i) + ", " +
										  e.getMessage(i));
				}	
				throw new XFormsException("Parse Exception: " + e.getMessage());
	        } catch (SAXException e) {
				throw new XFormsException("SAX Exception: " + e.getMessage());
	        } catch (IOException e) {
				throw new XFormsException("IO Exception: " + e.getMessage());
	        }
		} catch (XFormsException e) {
			// Every parse failure overwrites the status with code 0 and a parser message, so
			// callers can tell it apart from a failed open.
			JNISubmit.httpCode = 0;
			JNISubmit.errorMsg = 
				"There was an error trying to load the instance, parser couldn't parse \"" + url + "\".";
			throw e;
		} finally {
			// The stream is closed on success and on every parse failure.
			try {
				jstream.close();
			} catch (IOException e) {
				// a failed close loses no data
			}
		}

		document = (XFormsDocument)domParser.getDocument();

		String instanceName = null;

        //
        // Is this the top-level root instance or shared instances ?
        //
		Node unadopted = null;

		// With no instance name the loaded file is an XForms document, and its data root is the
		// first child of its first xf:instance. If it has no xf:instance, unadopted stays null and
		// null is returned.
		if ((instanceName = JNIConnector.getInstanceName()) == null) {
            // Load the first instance.
            NodeList instances = document.getElementsByTagNameNS("http://www.w3.org/2002/xforms/cr", "instance");
			if (instances.getLength() > 0) {
                final XFormsInstanceItemElement root = 
					(XFormsInstanceItemElement)instances.item(0).getFirstChild();
                XMLDocument ownerDocument;
                // When an instance is given, the data is appended into it and adopted into its
                // document. Otherwise a new instance element is adopted into the parsed document
                // to hold the data.
                if (instance != null) {
                    unadopted = instance;
                    ownerDocument = ((XFormsAbstractElement) instance).getXFormsDocument();
                } else {
                    XFormsInstanceElement instanceFromDocument =
                        new XFormsInstanceElement("instance",
						"xforms",
						"http://www.w3.org/2002/xforms/cr");
					
                    unadopted = document.adoptNode(instanceFromDocument);
                    ownerDocument = document;
                }
                // Adopt the node into the owner document.
                final XFormsInstanceItemElement element =
					(XFormsInstanceItemElement)ownerDocument.adoptNode(root);
                unadopted.appendChild(element);
                element.setXFormsInstanceElementRecursive((XFormsInstanceElement)unadopted);
            }        
		} else {
			//we will only load the first child
			Node root = 
				((XMLNode)document).getFirstChild();
			
			XMLDocument ownerDocument;
			if (instance != null) {
				unadopted = instance;
				ownerDocument =
					((XFormsAbstractElement)instance).getXFormsDocument();
			}
			else {
				XFormsInstanceElement instanceFromDocument =
					new XFormsInstanceElement("instance",
					"xforms",
					"http://www.w3.org/2002/xforms/cr");
				
				unadopted = document.adoptNode(instanceFromDocument);
				ownerDocument = document;
			}
			
			// Adopt the node into the owner document.
			final XFormsInstanceItemElement element = 
				(XFormsInstanceItemElement)ownerDocument.adoptNode(root);
			unadopted.appendChild(element);
			element.setXFormsInstanceElementRecursive((XFormsInstanceElement)unadopted);			
		}
		
        // Both branches above set an XFormsInstanceElement, so null is returned only when an
        // unnamed load finds no xf:instance.
        if (unadopted instanceof XFormsInstanceElement) {
            return (XFormsInstanceElement) unadopted;
        } else {
            return null;
        }
	}
	

    /**
     * <p>Loads the schemas linked from the "schema" attribute of an
     * xf:model element or from the "src" attribute of an xf:schema
     * element.</p>
     *
     *@param xformsElement - (XMLAbstractElement) the element
     * that will be processed
     *@return loaded XMLSchema Objects  (null if element
     * does not have a schema).
     *@exception XFormsException
     */

    public XMLSchema[] loadSchema(XFormsAbstractElement xformsElement)
    throws XFormsException {
        // A model may yield several schemas, and an xf:schema element yields at most one. Any
        // other element yields null.
        if (xformsElement instanceof XFormsModelElement) {
            return loadModelSchemas((XFormsModelElement)xformsElement);
        }
        if (xformsElement instanceof XFormsSchemaElement) {
            XMLSchema schema = loadSchemaSchemas((XFormsSchemaElement)xformsElement);
            if (schema != null) {
                XMLSchema[] schemas = new XMLSchema[1];
                schemas[0] = schema;
                return schemas;
            }
            return null;
        } else {
            return null;
        }
    }

    private XMLSchema[] loadModelSchemas(XFormsModelElement modelElement)
    throws XFormsException {

        String schemaURIlist = ((XMLElement)modelElement).getAttribute("schema");
        if (schemaURIlist == null) {
            return null;
        }

        // Only spaces separate the URIs. For example "a.xsd b.xsd" gives two schemas. An empty
        // attribute yields a zero-length array rather than null, and any failing URI aborts the
        // whole list.
        StringTokenizer tokenized_uriList = new StringTokenizer(schemaURIlist, " ");
        int numURIs = tokenized_uriList.countTokens();
        XMLSchema[] schemas = new XMLSchema[numURIs];
        for (int i = 0; i < numURIs; i++) {
            schemas[i] = loadSchema(tokenized_uriList.nextToken());
        }

        return schemas;
    }

    private XMLSchema loadSchemaSchemas(XFormsSchemaElement schemaElement)
    throws XFormsException {
        String path = ((XMLElement)schemaElement).getAttribute("src");
        
		// A missing or empty "src" means no schema, not an error.
		if (path == null || path.length() == 0)
            return null;

        return loadSchema(path);
    }

    private XMLSchema loadSchema(String path)
    throws XFormsException {
		JNIStream jstream = null;
        try {
			jstream = new JNIStream(path);
        } catch (IOException e) {
			throw new XFormsException("Failed to create JNIStream to load url");
        }

        XMLSchema schemaRef = null;
        XSDBuilder xsdBuilder = null;
        try {
            xsdBuilder = new XSDBuilder();
        } catch (XSDException e1) {
            throw new XFormsException("Failed to create XSDBuilder");
        }

        try {
			// The specific exceptions are caught before Exception so each gets its own message.
			// The stream is closed in every case.
			schemaRef = (XMLSchema)xsdBuilder.build(jstream, null);
        } catch (IOException e) {
            throw new XFormsException("Failed to create JNIStream to load url");
        } catch (XSDException e) {
            throw new XFormsException("Failed to create XSDBuilder");
        } catch (Exception e) {
            throw new XFormsException("There was a parse exception, failed to create XMLSchema");
        } finally {
            try {
                jstream.close();
            } catch (IOException e) {
                // a failed close loses no data
            }
        }
        
        return schemaRef;
    }

}
