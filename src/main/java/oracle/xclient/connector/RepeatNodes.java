package oracle.xclient.connector;

import java.util.HashMap;

/**
 * This class is used by various objects to store references for repeat
 * nodes, select nodes and generated repeat node ids, each kept as a
 * <code>ControllableNode</code>.
 */

public class RepeatNodes
{

private int counter = 0;

 private String repeatPrefix = "repeat";
  private HashMap table = null;
  private HashMap repeats = null;
  private HashMap selects = null;

	public RepeatNodes()
	{
		table = new HashMap();
		repeats = new HashMap();
		selects = new HashMap();
	}
	
	public String putNode(ControllableNode cNode)
	{
		
		String nodeName = repeatPrefix + counter;
		counter++;
		table.put(nodeName, cNode);
		return nodeName;
	}
	
	public ControllableNode getNodeById(String id)
	{
		return(ControllableNode)table.get(id);
	}

	public void putRepeat(ControllableNode cNode)
	{
	    ControllableNode nmt = (ControllableNode)repeats.get(cNode.uniqueid);
	    if(nmt == null)
		{
		    repeats.put(cNode.uniqueid, cNode);
		}
	}

	public ControllableNode getRepeatById(String id)
	{
		return(ControllableNode)repeats.get(id);
	}

	public void putSelect(ControllableNode cNode)
	{	
	    selects.put(cNode.uniqueid, cNode);	
	}

	public ControllableNode getSelect(String id)
	{		
	    return(ControllableNode)selects.get(id);		
	}

	
	
	
}
