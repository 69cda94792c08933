/*
 * Renders graphs as text. The str overloads write an IGraph as a "structure" block in two passes.
 * The first pass writes each plain, non-deleted node that has out nodes, followed by its edges in
 * braces. The second pass lists the plain nodes that were neither written as a source nor reached
 * as a target. An optional identifier attribute, resolved through IndexedMap and applied by
 * getNodeName, makes nodes print by that attribute's value instead of their content. state and
 * state2str walk an AutomatonGraph by index: the first writes a plain listing of each state and
 * its successors, the second writes a structure of labelled states and edges.
 */
package edu.ralletra.taln.buddy.model;

import edu.ralletra.taln.buddy.model.graph.IGraph;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * A set of graph traslations from graph representation to String
 *
 */
public class GraphConverter
{
	/**
	 * Name getNodeName gives a target node that has no out nodes, but only when an identifier
	 * attribute is in use (ident >= 0).
	 */
	public final static String NEXUS="N";
	
	/**
	 * just print the graph
	 */
	public static StringBuffer str(IGraph g)
	{
		// -1 means no identifier attribute, so getNodeName returns null and every node prints by
		// its content.
		int identId=-1;
		return str(g,identId);
	}
	
	/**
	 * The overloads fill in defaults in a chain, first type "SMorph" and then name "S8_1_0",
	 * before reaching the four-argument printer.
	 */
	public final static StringBuffer str(IGraph g,int identId)
	{
		return str(g,identId,"SMorph");
	}
	public final static StringBuffer str(IGraph g,int identId,String type)
	{
		return str(g,identId,type,"S8_1_0");
	}
	public final static StringBuffer str(IGraph g,String  ident)
	{
		return str(g,ident,"SMorph");
	}
	public final static StringBuffer str(IGraph g,String  ident,String type)
	{
		return str(g,ident,type,"S8_1_0");
	}
    public final static StringBuffer str(IGraph g,String  ident,String type,String name)
	{
		// An identifier unknown to IndexedMap becomes -1, so output falls back to node contents
		// rather than failing.
		Integer identId=IndexedMap.getId(ident);
		if(identId==null)
		{
			identId=-1;
		}
		return str(g,identId,type,name);
	}
	
	public final static StringBuffer str(IGraph g,int identId,String type,String name)
	{
		StringBuffer sb=new StringBuffer();
		// Collects every node already written, whether as a source or as an edge target, so the
		// second pass does not print it again.
		HashSet<Integer> nodes=new HashSet<Integer>();
		sb.append("structure ").append(type).append(' ').append(name).append(" {\n");
		Iterator<Integer> it=g.iterator();
		while(it.hasNext())
		{
			Integer nodeId=it.next();
			
			// only plain, non-deleted nodes with outgoing nodes are printed here
			int[] out=g.getOutNodes(nodeId);
			// Nodes without out nodes are left for the second pass.
			if(out==null)
			{
				continue;
			}
			// Any bit under MASK marks an edge kind (relation, attribute, and so on); such nodes
			// appear inside their source's braces, not as entries of their own.
			if((g.getType(nodeId)&IGraph.MASK)>0)
			{
				continue;
			}
			if(g.getType(nodeId)==IGraph.DELETED_NODE)
			{
				continue;
			}
			
			
			// The identifier value is looked up among this node's own out nodes; if none is found,
			// the node prints by its content.
			String v=getNodeName(g,identId,out);	
			if(v!=null)
			{
				sb.append(v);
			}
			else
			{
				sb.append(g.getContent(nodeId));				
			}
			// Variables, whose content starts with "?", print without the ":id" suffix. For
			// example, "?X{...}" is printed instead of "cat:4{...}".
			if(g.getContent(nodeId)==null || !g.getContent(nodeId).startsWith(Rule.QUESTIONMARK))
			{				
				sb.append(':').append(nodeId);	
			}
				sb.append('{');
				nodes.add(nodeId);
				{
					// out[0] holds the count and entries 1..out[0] hold the ids. For example,
					// out={2,7,9} gives the two edge nodes 7 and 9.
					for(int j=1;j<=out[0];j++)
					{
						// Each out entry is an edge node, and that edge node's first out node is
						// the target. The target's display name is resolved from the target's own
						// out nodes.
						if((g.getType(out[j])&IGraph.MASK)== IGraph.RELATION)
						{
							sb.append(g.getContent(out[j])).append("->");
							try{
								nodes.add(g.getOutNodes(out[j])[1]);
								v=getNodeName(g, identId, g.getOutNodes(g.getOutNodes(out[j])[1]));
								if(v!=null)
								{
									sb.append(v);
								}
								else
								{
									sb.append(g.getContent(g.getOutNodes(out[j])[1]));
								}
								
							}
							catch(Exception e)
							{
								// A failure here, such as an edge node whose out array is null, is
								// reported on the console and " error " is written, so the rest of
								// the graph still prints.
								e.printStackTrace();
								System.out.println("error"+j);
								sb.append(" error ");
							}
							// Whether the target gets a ":id" suffix is decided by the source
							// node's content, not the target's.
							if(g.getContent(nodeId)==null|| !g.getContent(nodeId).startsWith(Rule.QUESTIONMARK))
							{
								sb.append(':').append(g.getOutNodes(out[j])[1]);
							}							
						}
						else if((g.getType(out[j])&IGraph.MASK)== IGraph.CORREFERENCE)
						{
							sb.append("<->");
							try{
								nodes.add(g.getOutNodes(out[j])[1]);
								v=getNodeName(g, identId, g.getOutNodes(g.getOutNodes(out[j])[1]));
								if(v!=null)
								{
									sb.append(v);
								}
								else
								{
									sb.append(g.getContent(g.getOutNodes(out[j])[1]));
								}								
							}
							catch(Exception e)
							{
								e.printStackTrace();
								System.out.println("error"+j);
								sb.append(" error ");
							}
							if(g.getContent(nodeId)==null || !g.getContent(nodeId).startsWith(Rule.QUESTIONMARK))
							{
								sb.append(':').append(g.getOutNodes(out[j])[1]);
							}							
						}
						else if((g.getType(out[j])&IGraph.MASK)== IGraph.ATTRIBUTE)
						{
							// Attributes print as name=value using the value node's content, with
							// no identifier lookup and no id suffix.
							try{
								sb.append(g.getContent(out[j]));
								sb.append('=');
								nodes.add(g.getOutNodes(out[j])[1]);
								sb.append(g.getContent(g.getOutNodes(out[j])[1]));
							}
							catch(Exception e)
							{
								e.printStackTrace();
								System.out.println("error"+j);
								sb.append(" error ");
							}
						}
						else if((g.getType(out[j])&IGraph.MASK)== IGraph.PACKAGE)
						{
							// Package targets print bare, without an operator prefix. This branch
							// has no try block, so an exception here propagates out of str.
							nodes.add(g.getOutNodes(out[j])[1]);
							v=getNodeName(g, identId, g.getOutNodes(g.getOutNodes(out[j])[1]));
							if(v!=null)
							{
								sb.append(v);
							}
							else
							{
								sb.append(g.getContent(g.getOutNodes(out[j])[1]));
							}							
							if(g.getContent(nodeId)==null || !g.getContent(nodeId).startsWith(Rule.QUESTIONMARK))
							{
								sb.append(':').append(g.getOutNodes(out[j])[1]);
							}							
						}
						else if((g.getType(out[j])&IGraph.MASK)==IGraph.PRECEDENCE)
						{
							sb.append("~");
							try{
								nodes.add(g.getOutNodes(out[j])[1]);
								v=getNodeName(g, identId, g.getOutNodes(g.getOutNodes(out[j])[1]));
								if(v!=null)
								{
									sb.append(v);
								}
								else
								{
									sb.append(g.getContent(g.getOutNodes(out[j])[1]));
								}								
								
							}
							catch(Exception e)
							{
								e.printStackTrace();
								System.out.println("error"+j);
								sb.append(" error ");
							}
							if(g.getContent(nodeId)==null || !g.getContent(nodeId).startsWith(Rule.QUESTIONMARK))
							{
								sb.append(':').append(g.getOutNodes(out[j])[1]);
							}
						}				
						else if((g.getType(out[j])&IGraph.MASK)==IGraph.CORRESPONDENCE)
						{
							sb.append("<=>");
							// Correspondence writes only the target's content, and only when the
							// edge node has out nodes.
							if(g.getOutNodes(out[j])!=null)
							{
								nodes.add(g.getOutNodes(out[j])[1]);
								sb.append(g.getContent(g.getOutNodes(out[j])[1]));
							}
						}
						// A space separates entries, with none after the last one.
						if(out[0]!=j)
						{
							sb.append(' ');
						}
					}
				}
				sb.append('}').append('\n');
		}
		
		// The second pass writes each remaining plain, non-deleted node as "content:id" on its own
		// line, always with the id, even for variables.
		it=g.iterator();
		while(it.hasNext())
		{
			Integer nodeId=it.next();
			
			if(nodes.contains(nodeId))
			{
				continue;
			}
			
			if((g.getType(nodeId)&IGraph.MASK)>0)
			{
				continue;
			}
			if(g.getType(nodeId)==IGraph.DELETED_NODE)
			{
				continue;
			}
			sb.append(g.getContent(nodeId)).append(':').append(nodeId).append('\n');	
			
		}
		sb.append('}');
		return sb;
	}
	
	
	
	/**
	 * Returns null when ident < 0. Returns NEXUS when the node has no out nodes. Otherwise returns
	 * the content of the value behind the first attribute whose content id equals ident, or null
	 * if there is none. For example, with ident=3, an attribute of content id 3 pointing to "dog"
	 * yields "dog".
	 */
	private static String getNodeName(IGraph g,int ident,int[] out)
	{
		String v=null;
		if(ident>=0)
		{
			if(out==null)
			{
				return GraphConverter.NEXUS;
			}
			for(int j=1;j<=out[0];j++)
			{
					if((g.getType(out[j])&IGraph.MASK)== IGraph.ATTRIBUTE
							&& g.getContentId(out[j])==ident)
					{
						v=g.getContent(g.getOutNodes(out[j])[1]);
						return v;
					}
			}
		}
			return v;
	}
	
	
	/**
	 * Lists the automaton states with their operations and outgoing states
	 */
	public static StringBuffer state(AutomatonGraph g)
	{
		StringBuffer sb=new StringBuffer();
		// Each state i yields a line "si <label> op X type Y", then one indented line per
		// successor.
		for(int i=0;i<g.size();i++)
		{
			sb.append("s"+i);
			if(g.getOperation(i)==AutomatonGraph.OR_START)
			{
				sb.append(" OR_START");
			}
			else if(g.getOperation(i)==AutomatonGraph.OR_END)
			{
				sb.append(" OR_END");
			}
			else if(g.getOperation(i)==AutomatonGraph.EXIST_END)
			{
				sb.append(" EXISTS_END");
			}
			else if(g.getOperation(i)==AutomatonGraph.NOT_EXIST_START)
			{
				sb.append(" NOT_START");
			}
			else if(g.getOperation(i)==AutomatonGraph.NOT_EXIST_END)
			{
				sb.append(" NOT_END");
			}
			else if(g.getOperation(i)==AutomatonGraph.EXIST_START)
			{
				sb.append(" EXITS_START");
			}
			else if(g.getOperation(i)==AutomatonGraph.OR_END)
			{
				sb.append(" OR_END");
			}
			else if(g.getOperation(i)==AutomatonGraph.DO_EQUALS)
			{
				sb.append(" DO_EQUALS");
			}
			else if(g.getOperation(i)==AutomatonGraph.DO_GREATER_THAN)
			{
				sb.append(" DO_GREATER_THAN");
			}
			else if(g.getOperation(i)==AutomatonGraph.DO_LESSER_THAN)
			{
				sb.append(" DO_LESSER_THAN");
			}
			else if(g.getOperation(i)==AutomatonGraph.END_COMPARE)
			{
				sb.append(" END_COMPARE");
			}
			else if(g.getOperation(i)==AutomatonGraph.REC_BIND_IN)
			{
				sb.append(" END_COMPARE");
			}
			else if(g.getOperation(i)==AutomatonGraph.REC_BIND_OUT)
			{
				sb.append(" REC_BIND_OUT");
			}
			else if(g.getOperation(i)==AutomatonGraph.EVAL)
			{
				sb.append(" EVAL");
			}
			else if(g.getOperation(i)==AutomatonGraph.FINAL)
			{
				sb.append(" FINAL ");
				sb.append(" rule ");
				// FINAL states show the content they carry after " rule ".
				sb.append(g.getContent(i));
			}
			else if(g.getOperation(i)==AutomatonGraph.BIND_ROOT)
			{
				sb.append(' ');
				sb.append(g.getContent(i));
				sb.append(" BIND_ROOT ");
			}
			else
			{
				sb.append(' ');
				sb.append(g.getContent(i));
			}			
		    // The numeric op and type are always appended, so states with an unlabelled operation
		    // remain identifiable.
		    sb.append(" op "+g.getOperation(i)+" type "+g.getType(i));
			sb.append('\n');	
			// Successors use the same out-array layout as IGraph: the count is in [0] and the ids
			// are in 1..count.
			int[] out=g.getOutNodes(i);	
			if(out!=null)
			{
				for(int j=1;j<=out[0];j++)
				{
					int o=out[j];
					
					
					sb.append("  s"+o);
					if(g.getOperation(o)==AutomatonGraph.BIND_ROOT)
					{
						sb.append(" ROOT");
					}
					else if(g.getOperation(o)==AutomatonGraph.BIND_OUT ||
							  g.getOperation(o)==AutomatonGraph.BIND_OUT_RS)
					{
						// Bind operations show their getInc value, with "->" for outgoing binds
						// and "<-" for incoming ones.
						sb.append(" -> ");
						sb.append(g.getInc(o));
						sb.append(' ');
					}
					else if(g.getOperation(o)==AutomatonGraph.BIND_IN ||
							 g.getOperation(o)==AutomatonGraph.BIND_IN_RS)
					{                    
						sb.append(" <- ");
						sb.append(g.getInc(o));
						sb.append(' ');
					}
					else if(g.getOperation(o)==AutomatonGraph.OR_START)
					{
						sb.append(" OR_START ");
					}
					else if(g.getOperation(o)==AutomatonGraph.OR_END)
					{
						sb.append(" OR_END ");
					}
					else if(g.getOperation(o)==AutomatonGraph.EXIST_END)
					{
						sb.append(" EXISTS_END");
					}
					else if(g.getOperation(o)==AutomatonGraph.EXIST_START)
					{
						sb.append(" EXISTS_START");
					}
					else if(g.getOperation(o)==AutomatonGraph.NOT_EXIST_END)
					{
						sb.append(" NOT_END");
					}
					else if(g.getOperation(o)==AutomatonGraph.NOT_EXIST_START)
					{
						sb.append(" NOT_START");
					}					
					else if(g.getOperation(o)==AutomatonGraph.DO_EQUALS)
					{
						sb.append(" DO_EQUALS");
					}
					else if(g.getOperation(o)==AutomatonGraph.DO_GREATER_THAN)
					{
						sb.append(" DO_GREATER_THAN");
					}
					else if(g.getOperation(o)==AutomatonGraph.DO_LESSER_THAN)
					{
						sb.append(" DO_LESSER_THAN");
					}
					else if(g.getOperation(o)==AutomatonGraph.END_COMPARE)
					{
						sb.append(" END_COMPARE");
					}
					else if(g.getOperation(o)==AutomatonGraph.REC_BIND_IN)
					{
						sb.append(" END_COMPARE");
					}
					else if(g.getOperation(o)==AutomatonGraph.REC_BIND_OUT)
					{
						sb.append(" REC_BIND_OUT");
					}
					else if(g.getOperation(o)==AutomatonGraph.EVAL)
					{
						sb.append(" EVAL");
					}
					else if(g.getOperation(o)==AutomatonGraph.FINAL)
					{
						sb.append(" FINAL ");
					}
					else if(g.getOperation(o)==AutomatonGraph.BIND_ROOT)
					{
						sb.append(" BIND_ROOT ");
					}
					else
					{
						sb.append(" UNKOWN "+g.getOperation(o));
					}
					// The successor's content is appended only when its operation is not in this
					// list. So binds, BIND_ROOT and unlabelled operations show content, for
					// example "  s4 -> 2 foo".
					if(g.getOperation(o)!=AutomatonGraph.OR_START &&
					   g.getOperation(o)!=AutomatonGraph.OR_END &&
					   g.getOperation(o)!=AutomatonGraph.FINAL &&
					   g.getOperation(o)!=AutomatonGraph.EXIST_END &&
					   g.getOperation(o)!=AutomatonGraph.EXIST_START &&
					   g.getOperation(o)!=AutomatonGraph.NOT_EXIST_END &&
					   g.getOperation(o)!=AutomatonGraph.DO_EQUALS &&
					   g.getOperation(o)!=AutomatonGraph.DO_GREATER_THAN &&
					   g.getOperation(o)!=AutomatonGraph.DO_LESSER_THAN &&
					   g.getOperation(o)!=AutomatonGraph.END_COMPARE &&
					   g.getOperation(o)!=AutomatonGraph.REC_BIND_IN &&
					   g.getOperation(o)!=AutomatonGraph.REC_BIND_OUT &&
					   g.getOperation(o)!=AutomatonGraph.EVAL && 
					   g.getOperation(o)!=AutomatonGraph.DO_EQUALS &&
					   g.getOperation(o)!=AutomatonGraph.NOT_EXIST_START)
					{
							sb.append(' ');
							sb.append(g.getContent(o));
					}					
					sb.append('\n');
				}
			}				
		}
		return sb;	
	}
	
	/**
	 * Show the automaton graph as a structure
	 */
	public static StringBuffer state2str(AutomatonGraph g)
	{
		// The header has no newline, so the first state follows "{" on the same line.
		StringBuffer sb=new StringBuffer();
		sb.append("structure automaton a1 {");
		// Maps each state index to its quoted label. The whole map is filled in the first loop, so
		// the second loop can name successors with higher indices.
		Hashtable<Integer,StringBuffer> nodes=new Hashtable<Integer,StringBuffer>();


		for(int i=0;i<g.size();i++)
		{
			StringBuffer body=new StringBuffer();
			StringBuffer node=new StringBuffer();
			node.append('"');
			node.append(i);		
			node.append(' ');
			if(g.getOperation(i)==AutomatonGraph.OR_START)
			{
				node.append(" or start");
			}
			else if(g.getOperation(i)==AutomatonGraph.OR_END)
			{
				node.append(" or end");
			}
			else if(g.getOperation(i)==AutomatonGraph.BIND_OUT)
			{
				node.append(" b_out");
				// Bind states record their getInc value as an inc attribute in the body.
				body.append(" inc=\""+g.getInc(i)+"\"");
			}
			else if(g.getOperation(i)==AutomatonGraph.BIND_OUT_RS)
			{
				node.append(" b_out_rs ");
				body.append(" inc=\""+g.getInc(i)+"\"");
			}
			else if(g.getOperation(i)==AutomatonGraph.BIND_IN)
			{
				node.append(" b_in ");
				body.append(" inc=\""+g.getInc(i)+"\"");
			}
			else if(g.getOperation(i)==AutomatonGraph.BIND_IN_RS)
			{
				body.append(" inc=\""+g.getInc(i)+"\"");
				node.append(" b_in_rs");
			}
			else if(g.getOperation(i)==AutomatonGraph.EXIST_END)
			{
				node.append(" exists end");
			}
			else if(g.getOperation(i)==AutomatonGraph.EXIST_START)
			{
				node.append(" exist start ");
			}
			else if(g.getOperation(i)==AutomatonGraph.NOT_EXIST_END)
			{
				node.append(" ! exist end");
			}
			else if(g.getOperation(i)==AutomatonGraph.NOT_EXIST_START)
			{
				node.append(" ! exist start");
			}				
			else if(g.getOperation(i)==AutomatonGraph.DO_EQUALS)
			{
				node.append(" DO_EQUALS");
			}
			else if(g.getOperation(i)==AutomatonGraph.DO_GREATER_THAN)
			{
				node.append(" DO_GREATER_THAN");
			}
			else if(g.getOperation(i)==AutomatonGraph.DO_LESSER_THAN)
			{
				node.append(" DO_LESSER_THAN");
			}
			else if(g.getOperation(i)==AutomatonGraph.END_COMPARE)
			{
				node.append(" END_COMPARE");
			}
			else if(g.getOperation(i)==AutomatonGraph.REC_BIND_IN)
			{
				node.append(" END_COMPARE");
			}
			else if(g.getOperation(i)==AutomatonGraph.REC_BIND_OUT)
			{
				node.append(" REC_BIND_OUT");
			}
			else if(g.getOperation(i)==AutomatonGraph.EVAL)
			{
				node.append(" EVAL");
			}
			else if(g.getOperation(i)==AutomatonGraph.BIND_ROOT_DICT)
			{
				node.append(" b root dict ");
			}
			else if(g.getOperation(i)==AutomatonGraph.FINAL)
			{
				node.append(" final ");
				body.append(" rule=\""+g.getContent(i)+"\"");
			}
			else if(g.getOperation(i)==AutomatonGraph.BIND_ROOT)
			{
				body.append(" rule=\""+g.getContent(i)+"\" ");
				node.append(" broot ");
			}
			else
			{
				body.append(' ');
				// States with any other operation expose their content as an else attribute.
				body.append(" else=\""+g.getContent(i)+"\" ");
			}		
			node.append('"');
			nodes.put(i, node);
			sb.append(node);
			sb.append('{');
			// Every body ends with the numeric op and gtype, so each state keeps its raw codes.
			body.append(" op=\""+g.getOperation(i)+"\" gtype=\""+g.getType(i)+"\" ");
			sb.append(body);
			sb.append('}');	
			sb.append('\n');	
		}

		// The second loop writes each state's label again, with its outgoing edges inside braces.
		for(int i=0;i<g.size();i++)
		{
			sb.append(nodes.get(i));
			sb.append('{');
			int[] out=g.getOutNodes(i);	
			if(out!=null)
			{
				for(int j=1;j<=out[0];j++)
				{
					int o=out[j];

					StringBuffer edge=new StringBuffer();
					sb.append('\n');
					edge.append('"');
					// The edge label carries the source state's content, not the target's. It is
					// left empty when the target is an OR, EXIST or NOT_EXIST marker.
					if(g.getOperation(o)!=AutomatonGraph.OR_START &&
							g.getOperation(o)!=AutomatonGraph.OR_END && 
							g.getOperation(o)!=AutomatonGraph.EXIST_END &&
							g.getOperation(o)!=AutomatonGraph.EXIST_START && 
							g.getOperation(o)!=AutomatonGraph.NOT_EXIST_END &&
							g.getOperation(o)!=AutomatonGraph.NOT_EXIST_START)
					{
						edge.append(' ');
						edge.append(g.getContent(i));
					}	
					edge.append('"');					
					sb.append(edge);
					// nodes.get(o) finds a label only for 0 <= o < size; any other id prints as
					// "null".
					sb.append("->"+nodes.get(o));
					sb.append(' ');	

				}
			}				
			sb.append('}');	
			sb.append('\n');	

		}
		sb.append('}');	
		return sb;	
	}	
}
