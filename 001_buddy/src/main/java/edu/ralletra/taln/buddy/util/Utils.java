package edu.ralletra.taln.buddy.util;

import edu.ralletra.taln.buddy.model.AutomatonGraph;
import edu.ralletra.taln.buddy.model.IndexedMap;
import edu.ralletra.taln.buddy.model.TwoLevelMachine;
import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.InstanceGraph;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Utils {
	private static final String RANDOM_FUNC = "randInt()";
	private static Logger logger = Logger.getLogger(Utils.class);
	
	public static String evaluate(String statement, int instanceNodeId,
			int state, Map<String, Object> resources, InstanceGraph instanceData,
			AutomatonGraph automaton) {
		// Every '#' is removed first, so "#x#" and "x" name the same operand.
		statement = statement.replace("#", "");
		if (statement.equals(RANDOM_FUNC)) {
			// Returns a value in [0, Integer.MAX_VALUE) without the surrounding quotes that other
			// results get.
			return "" + (new Random()).nextInt(Integer.MAX_VALUE);
		}
		String[] operands;
		// For "res::a+b", the part before "::" names a resource, and only the part after it is
		// split on '+'.
		if (statement.contains("::")) {
			String[] parts = statement.split("::");
			operands = parts[1].split("[+]");
		} else {
			operands = statement.split("[+]");
		}
		// sum stays numeric while every operand parses as a float. The first operand that does not
		// parse sets it to null, and the result becomes the concatenation. For example, "2+3"
		// gives 5.0 and "a+3" gives a3.
		Float sum = new Float(0);
		StringBuilder buffer = new StringBuilder();
		for (String operand : operands) {
			operand = operand.trim();
			String content = "";
			if (automaton.isVariable(operand)) {
				if (operand.contains(".")) { // dot syntax
					String[] components = operand.split("[.]");
					// Only "var.attr" is handled: the attribute is read from the node bound to
					// var. Any lookup failure leaves content empty.
					if (components.length == 2) {
						int varInst = instanceData
								.searchInstanceForVariableId(instanceNodeId,
										IndexedMap.getId(components[0]),
										automaton);
						int sourceNodeId = instanceData.getNode(varInst);
						IGraph graph = instanceData.getGraph(varInst);
						if (sourceNodeId < 0) {
							logger.debug("Dot-syntax variable not found!");
						} else {
							int contentId = searchAttrValueContentId(
									sourceNodeId, components[1], graph);
							if (contentId < 0) {
								logger.debug("Dot-syntax attr not found!");
							} else {
								content = IndexedMap.get(contentId);
							}
						}
					} else {
						logger.debug("Too many components for dot-syntax!");
					}
				} else { // no dot syntax
					int contentId = instanceData.searchTargetContentForVariableId(
									instanceNodeId, IndexedMap.getId(operand), //TODO: Could use string instead of Id?
									automaton);
					
					content = IndexedMap.get(contentId);
				}
			} else {
				content = operand;
			}
			
			// An unresolved operand contributes "", which does not parse as a float, so it forces
			// string mode.
			content = stripQuotes(content);
			if (sum != null) {
				try {
					sum = Float.parseFloat(content) + sum;
				} catch (NumberFormatException e) {
					// not a number or No previous numbers found --> string concat
					sum = null;
				}
			}
			buffer.append(content);
		}
		String result;
		if (sum == null) {
			result = buffer.toString();
			// In string mode with "::", the concatenation is run through the named
			// TwoLevelMachine. A missing resource, a resource of another type, or no transducer
			// output gives null. An all-numeric operand list under "::" returns the sum and never
			// consults the resource.
			if (statement.contains("::")) {
				String[] parts = statement.split("::");
				result = null;
				if (resources != null) {
					Object resource = resources.get(parts[0]);
					if (resource != null && resource instanceof TwoLevelMachine) {
					result = applyTwoLevel((TwoLevelMachine) resource,
							buffer.toString());
					}
				}
			}
		} else {
			result = sum.toString();
		}
		if (result != null) {
			// Non-null results are wrapped in double quotes, e.g. 5.0 becomes "5.0" with quotes.
			result = "\"" + result + "\"";
		}
		return result;
	}
	
	
	/**
	 * Returns `str` removing double quotes at the start and end, if any. A null `str` yields an empty string.
	 * @param str source string
	 * @return
	 */
	public static String stripQuotes(String str) {
		if (str == null) {
			str = "";
		} else if (str.length() > 1 && str.startsWith("\"") && str.endsWith("\"")) {
			str = StringUtils.stripStart(str, "\"");
			str = StringUtils.stripEnd(str, "\"");
		}
		return str;
	}

	/**
	 * Removes the given chars from the start and end of the source string.
	 * @param str source string
	 * @param stripChars chars to remove
	 * @return
	 */
	public static String strip(String str, String stripChars) {
		return StringUtils.strip(str, stripChars);
	}

	/**
	 * Returns the first output found by generate's depth-first search, or null when the query is
	 * not accepted.
	 */
	public static String applyTwoLevel(TwoLevelMachine tla, String query) {
		String result = null;
		ArrayList<String> results = generate(tla, query, 0, 0, new StringBuffer());
		if (results != null && results.size() > 0) {
			result = results.get(0);
		}
		return result;
	}
	
	/**
	 * Depth-first search over the transducer that collects every output reaching a final state
	 * with the whole query consumed. position indexes into query, and result holds the output
	 * built so far.
	 */
	public static final ArrayList<String> generate(TwoLevelMachine tla,
			String query, int position, int state, StringBuffer result) {
		ArrayList<String> results = new ArrayList<String>(1);
		// Accepts only in a final state once the whole query is consumed. It returns at once, so
		// transitions leaving that final state are not explored.
		if (tla.finalStates.contains(state) && position >= query.length()) {
			results.add(result.toString()); // TODO: Or append?
			return results;
		}
		
		int[] outNodes = tla.graph.getOutNodes(state);
		if (outNodes == null) {
			return results;
		}
		// outNodes[0] holds the count, and successors sit at 1..count. Each successor is a
		// transition node whose first out node is the target state.
		for (int i = 1; i <= outNodes[0]; i++) {
			int outNode  = outNodes[i];
			String label = IndexedMap.get(tla.graph.getContentId(outNode));
			// A single-character label is an identity transition that consumes and emits one query
			// character.
			if (label.length() == 1 && position < query.length() && label.charAt(0) == query.charAt(position)) {
				StringBuffer builder = new StringBuffer(result);				
				builder.append(label.charAt(0));
				int nextState = tla.graph.getOutNodes(outNode)[1];
				results.addAll(generate(tla, query, position + 1, nextState, builder));
			} else if (label.endsWith(TwoLevelMachine.BOC)) {
				StringBuffer builder = new StringBuffer(result);
				builder.append(label.substring(0, label.indexOf(TwoLevelMachine.DPX)));
				int nextState = tla.graph.getOutNodes(outNode)[1];
				results.addAll(generate(tla, query, position, nextState, builder));
			} else if (label.indexOf(TwoLevelMachine.DPX) > 0 && query.regionMatches(position, label, label.indexOf(TwoLevelMachine.DPX) + 1, label.length() - (label.indexOf(TwoLevelMachine.DPX) + 1))) {
				StringBuffer builder = new StringBuffer(result);
				if (!label.startsWith(TwoLevelMachine.BOC))
					builder.append(label.substring(0, label.indexOf(TwoLevelMachine.DPX)));
				results.addAll(generate(tla, query, position + label.length() - (label.indexOf(TwoLevelMachine.DPX) + 1), tla.graph.getOutNodes(outNode)[1], builder));
			}
		}
		return results;
	}


	
	/************************************************************************************************************************
	 *  Common operations on graph structures  
	 ***********************************************************************************************************************/
	
	/**
	 * Returns the content (attr node value) corresponding to the attr node upwards of the node with the given ID <br/>
	 * e.g.: if 'nodeId' represents (N:a~cat), and there exists some node (N:#lemma#)  ->  "cat", searchAttrValueContent(nodeId, "#lemma#", graph)  will return  "cat" <br/> <br/>
	 *  i.e. it searches for the attr and returns its value  
	 * @param nodeId
	 * @param attr
	 * @return
	 */
	public static String searchAttrValueContent(int nodeId, String attr, IGraph graph) {
		return IndexedMap.get(searchAttrValueContentId(nodeId, attr, graph));
	}
	
	public static int searchAttrValueContentId(int nodeId, String attr, IGraph graph) {
		int attrNodeId = searchAttrNodeId(nodeId, attr, graph);
		if (attrNodeId != -1) {
			// The value is the content of the attribute node's first out node. The result is -1
			// when the attribute is absent.
			return IndexedMap.getId(graph.getContent(graph.getOutNodes(attrNodeId)[1]));
		} else {
			return -1;
		}
	}
	
	public static int searchAttrNodeId(int nodeId, String attr, IGraph graph) {
		// An attr string never registered in IndexedMap cannot occur in the graph, so -1 is
		// returned without scanning.
		Integer attrContentId = IndexedMap.getId(attr);
		if (attrContentId != null) {
			return searchAttrNodeId(nodeId, attrContentId, graph);
		}
		return -1;
	}
	
	// 2: attribute node type
	public static int searchAttrNodeId(int nodeId, int attrContentId, IGraph graph) {
		return searchChildByContentAndType(nodeId, attrContentId, graph, IGraph.ATTRIBUTE);
	}
	
	// 1: relation (edge) node type
	public static int searchRelationNodeId(int nodeId, int contentId, IGraph graph) {
		return searchChildByContentAndType(nodeId, contentId, graph, IGraph.RELATION);
	}

	/**
	 * Returns the first child, in out-node order, with the given type and content, or -1. A node
	 * without out nodes gives -1.
	 */
	public static int searchChildByContentAndType(int nodeId, int contentId, IGraph graph, int enclosingType) {
		int[] outNodes = graph.getOutNodes(nodeId);
		if (outNodes != null) {
			for (int idx = 1; idx <= outNodes[0]; idx++) {
				if (graph.getType(outNodes[idx]) == enclosingType && contentId == IndexedMap.getId(graph.getContent(outNodes[idx]))) {
					return outNodes[idx];
				}
			}
		}
		return -1;		
	}

	public static boolean checkRelated(int nodeId, int relationStringId, int targetNodeId, IGraph graph) {
		int[] outNodes = graph.getOutNodes(nodeId);
		if (outNodes != null) {
			for (int idx = 1; idx <= outNodes[0]; idx++) {
				if (graph.getType(outNodes[idx]) == IGraph.RELATION && relationStringId == IndexedMap.getId(graph.getContent(outNodes[idx])) && graph.getOutNodes(outNodes[idx])[1] == targetNodeId) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean checkPreceded(int nodeId, int targetNodeId, IGraph graph) {
		int[] outNodes = graph.getOutNodes(nodeId);
		if (outNodes != null) {
			for (int idx = 1; idx <= outNodes[0]; idx++) {
				// 8: precedence node type
				if (graph.getType(outNodes[idx]) == IGraph.PRECEDENCE && graph.getOutNodes(outNodes[idx])[1] == targetNodeId) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean isPackaged(IGraph graph, int parent, int child) {
		return searchPackage(graph, parent, child, false) != -1;
	}

	/**
	 * With recursive set, the search descends only through package nodes, depth-first, and returns
	 * the first match found.
	 */
	public static int searchPackage(IGraph graph, int parent, int child, boolean recursive) {
    	int[] outNodes = graph.getOutNodes(parent);
		if (outNodes != null) {
			for (int idx = 1; idx <= outNodes[0]; idx++) {
				// 4: package node type
				if (graph.getType(outNodes[idx]) == IGraph.PACKAGE) {
					if (graph.getOutNodes(outNodes[idx])[1] == child) {
						return outNodes[idx]; // package node found
					} else if (recursive) {
						int subPackage = searchPackage(graph, graph.getOutNodes(outNodes[idx])[1], child, recursive);
						if (subPackage != -1) {
							return subPackage;
						}
					}
				}
			}
		}
		return -1;
	}
    
    /**
     * Same search as searchPackage, but it follows precedence nodes (type 8) instead of package
     * nodes.
     */
    public static int searchPrecedence(IGraph graph, int parent, int child, boolean recursive) {
    	int[] outNodes = graph.getOutNodes(parent);
		if (outNodes != null) {
			for (int idx = 1; idx <= outNodes[0]; idx++) {
				if (graph.getType(outNodes[idx]) == IGraph.PRECEDENCE) {
					if (graph.getOutNodes(outNodes[idx])[1] == child) {
						return outNodes[idx]; // precedence node found
					} else if (recursive) {
						int subPrecedence = searchPrecedence(graph, graph.getOutNodes(outNodes[idx])[1], child, recursive);
						if (subPrecedence != -1) {
							return subPrecedence;
						}
					}
				}
			}
		}
		return -1;
	}
	
    /** Returns true if `childCandidate` is child of a relation with the same label of `relationNode`, i.e. it is in a sibling subtree of `relationNode`  
	 * @param graph
	 * @param relationNode
	 * @param childCandidate
	 * @return
	 * @throws MATEException
	 */
	public static boolean isSameRelation(IGraph graph, int relationNode, int childCandidate) throws MATEException {
		return searchRelationSibling(graph, relationNode, childCandidate) != -1;
	}

	/** Returns the id of a sibling of `relationNode` whose child is `childCandidate`, or -1 if none
	 * @param graph
	 * @param relationNode
	 * @param childCandidate
	 * @return
	 * @throws MATEException
	 */
	public static int searchRelationSibling(IGraph graph, int relationNode, int childCandidate) throws MATEException {
		// Parents of type -1 are skipped and parents of type 0 are scanned. Any other parent type
		// throws MATEException.
		int relationLabel = graph.getContentId(relationNode);
		int[] inNodes = graph.getInNodes(relationNode);
		for (int idx = 1; idx <= inNodes[0]; idx++) {
			int parent = inNodes[idx];
			if (graph.getType(parent) == IGraph.DELETED) {
				continue;
			} else if (graph.getType(parent) == IGraph.NODE) {
				int[] outNodes = graph.getOutNodes(parent);
				for (int jdx = 1; jdx <= outNodes[0]; jdx++) {
					if (graph.getType(outNodes[jdx]) == IGraph.RELATION && graph.getContentId(outNodes[jdx]) == relationLabel && graph.getOutNodes(outNodes[jdx])[1] == childCandidate) {
						return outNodes[jdx];
					}
				}				
			} else {
				throw new MATEException();
			}
		}		
		return -1;
	}
	
	public static void writeFile(String file, StringBuffer dataString, String encoding) throws IOException {
		writeFile(file, dataString.toString(), encoding);
	}

	public static void writeFile(String file, String dataString, String encoding) throws IOException {
		writeFile( new File(file), dataString, encoding );
	}
	
	/**
	 * Saves a string (typically the output generated from a locality) in a (new)file
	 * @param file
	 * @param dataString
	 * @param encoding
	 * @throws IOException 
	 */
	public static void writeFile(File file, String dataString, String encoding) throws IOException {
		writeFile(file, dataString, encoding, false);
	}

	
	/**
	 * Appends a string (typically the output generated from a locality) to a file
	 * @param file
	 * @param dataString
	 * @param encoding
	 * @throws IOException 
	 */
	public static void addToFile(File file, String dataString, String encoding) throws IOException {
		writeFile(file, dataString, encoding, true);
	}

	/**
	 * Saves a string (typically the output generated from a locality) in a file, appending if requested
	 * @param file
	 * @param dataString
	 * @param encoding
	 * @param append
	 * @throws IOException 
	 */
	public static void writeFile(File file, String dataString, String encoding, boolean append) throws IOException {
		// With append false the file contents are replaced. The encoding name is passed straight
		// to commons-io.
		FileUtils.writeStringToFile(file, dataString, encoding, append);		
	}
	
}
