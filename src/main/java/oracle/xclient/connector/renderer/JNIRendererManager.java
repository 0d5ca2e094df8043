/*
 * Maps namespace URIs to renderer factories; the constructor registers the HTML, XForms and "XML"
 * factories, and a lookup of a null or unregistered URI falls back to the HTML factory.
 */
package oracle.xclient.connector.renderer;

import java.util.Hashtable;

public class JNIRendererManager 
{
	Hashtable factories;

	public JNIRendererManager()
	{
		factories = new Hashtable();
	        HTMLFactory htmlf = new HTMLFactory();
        	XFormsFactory xformsf = new XFormsFactory();
        	XMLFactory xmlf = new XMLFactory();
		
        	registerFactory(HTMLFactory.URI, htmlf);
        	registerFactory(XFormsFactory.URI, xformsf);
        	registerFactory("XML", xmlf);
	}

	public JNIRendererFactory getFactory(String uri) 
	{
		if(uri == null)
	        return (JNIRendererFactory)factories.get(HTMLFactory.URI);

		JNIRendererFactory jtf = (JNIRendererFactory)factories.get(uri);
		if(jtf == null)
			jtf = (JNIRendererFactory)factories.get(HTMLFactory.URI);
		
		return jtf;
	}

	public void registerFactory(String uri, JNIRendererFactory jtf) 
	{
		// Null keys or factories are ignored because Hashtable rejects null; a repeated URI
		// replaces the earlier factory.
		if(uri == null || jtf == null)	
			return;

		synchronized(factories) {
			factories.put(uri, jtf);
		}
	}
	
	/**
	 * Removes the factory registered under uri; a null uri does nothing.
	 */
	public void JNIRendererFactory(String uri) 
	{
		if(uri == null)	
			return;
		
		synchronized(factories) {
			factories.remove(uri);
		}
	}
}
