/*
 * Keeps a Hashtable from each controllable node to its label node, so a label can be found
 * directly by node or by scanning the keys for a matching uniqueid.
 */
package oracle.xclient.connector;

import java.util.Enumeration;
import java.util.Hashtable;

public class LabelManager
{
   private Hashtable controls = new Hashtable();

   public LabelManager()
	{
	 controls = new Hashtable();
	}
	
	
		public void clear()
		{
		    controls.clear();
		}

    public void addControl(ControllableNode node, ControllableNode lblType)
	{
	    // Putting a node that is already a key replaces its earlier label; Hashtable rejects null
	    // keys and values.
	    controls.put(node, lblType);
	}

    public ControllableNode getLabel(ControllableNode cNode)
	 {
	    return(ControllableNode)controls.get(cNode);
	 }

    public ControllableNode getLabelbyIdentifier(String identifier)
	 {
	    ControllableNode ctrlNode;
	    // Linear scan over the keys: returns the label of the first node whose uniqueid equals
	    // identifier, or null if none matches.
	    Enumeration en = controls.keys();
	    while(en.hasMoreElements())
		  {
			 ctrlNode = (ControllableNode)en.nextElement();
			 if(ctrlNode.uniqueid.equals(identifier))
				{
				   return(ControllableNode)controls.get(ctrlNode);
				}
		  }
	    return null;
	 }

	
	
	
}
