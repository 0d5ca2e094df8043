/*
 * Holds the renderer manager and a key/value property table that renderers read and write while
 * they process a document.
 */
package oracle.xclient.connector.renderer;

import java.util.Hashtable;

public class JNIRenderingContext 
{
	protected JNIRendererManager rm;
	/**
	 * Keys such as JNIConstants.PARENT map to objects that renderers read and cast to the type
	 * they expect.
	 */
	protected Hashtable properties;

	public JNIRenderingContext()
	{
		properties = new Hashtable();
	}

	public void setRendererManager(JNIRendererManager rm)
	{
		this.rm = rm;
	}
    
	public JNIRendererManager getRendererManager()
	{
		return rm;
	}
    
	public void removeProperty(Object id) 
	{
		if(id != null) {
			properties.remove(id);
		}
	}

	/**
	 * A null key or value is ignored, since Hashtable rejects nulls. To clear an entry, use
	 * removeProperty.
	 */
	public void setProperty(Object id, Object prop)
	{
		if(id == null || prop == null)
		return;
        
		properties.put(id, prop);
	}
    
	/**
	 * Returns null for a null id and for a key that has no entry.
	 */
	public Object getProperty(Object id) 
	{
		if(id != null) {
			return properties.get(id);
		}
		return null;
	}
}
