/*
 * Static wrappers that build a StructureGraph by passing node, label, relation, attribute, member,
 * coreference and precedence edits to IGraphHelper, plus Java serialization of a graph to a file
 * and back. Writing embeds the global IndexedMap index in the graph, and reading merges it back
 * in, so the index travels with the structure.
 */
package edu.ralletra.taln.buddy.model.graph;

import edu.ralletra.taln.buddy.model.IndexedMap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;

public class StructureGraphHelper extends IGraphHelper {
	
	public static StructureGraph createStructureGraph(String name, String type) {
		return new StructureGraph(name, type);
	}
	
	public static StructureGraph createStructureGraph(String name, MTTLevel type) {
		return createStructureGraph(name, type.getName());
	}
	
	public static int createNode(StructureGraph graph) {
		return IGraphHelper.createNode(graph);
	}

	public static void setNodeLabel(StructureGraph graph, int nodeId, String label) {
		IGraphHelper.setNodeLabel(graph, nodeId, label);
	}

	public static int createNode(StructureGraph graph, String label) {
		return IGraphHelper.createNode(graph, label);
	}

	public static void addRelation(StructureGraph graph, int sourceNodeId, int destNodeId, String relationLabel) {
		IGraphHelper.addRelation(graph, sourceNodeId, destNodeId, relationLabel);		
	}
	
	public static void addAttribute(StructureGraph graph, int nodeId, String attrName, String attrValue) {
		IGraphHelper.addAttribute(graph, nodeId, attrName, attrValue);		
	}

	public static void addMember(StructureGraph graph, int nodeId, int memberNodeId) {
		IGraphHelper.addMember(graph, nodeId, memberNodeId);		
	}

	public static void addCorreference(StructureGraph graph, int nodeId1, int nodeId2) {
		IGraphHelper.addCorreference(graph, nodeId1, nodeId2);		
	}

	public static void addPrecedence(StructureGraph graph, int nodeId1, int nodeId2) {
		IGraphHelper.addPrecedence(graph, nodeId1, nodeId2);		
	}
	
	public static void writeStructureAsObject(StructureGraph graph, String filename) throws FileNotFoundException, IOException {		
		try (FileOutputStream file = new FileOutputStream(filename);
				ObjectOutputStream out = new ObjectOutputStream(file)) {
			// Attaches the full IndexedMap index to the caller's graph object itself before
			// serializing; readStructureFromFile expects this index in the stream.
			graph.addIndex(IndexedMap.geFullIndex());
			out.writeObject(graph);
		}
	}
	
	public static StructureGraph readStructureFromFile(String filename) throws FileNotFoundException, IOException, ClassNotFoundException {
		try (FileInputStream in = new FileInputStream(filename)) {
			// Each class named in the stream is loaded only if isGraphClass accepts it; otherwise
			// reading fails with InvalidClassException.
			ObjectInputStream reader = new ObjectInputStream(in) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// Array names are unwrapped to their element type: "[[Ljava.lang.String;"
					// loses its brackets, then its L and semicolon, giving "java.lang.String";
					// "[I" leaves one letter, a primitive array, resolved without the prefix
					// check.
					if (name.startsWith("[")) {
						name = name.replaceFirst("^\\[+", "");
						if (name.length() == 1)
							return super.resolveClass(desc);
						name = name.substring(1, name.length() - 1);
					}
					if (!isGraphClass(name))
						throw new InvalidClassException(desc.getName(), "Unexpected class in structure file");
					return super.resolveClass(desc);
				}
			};
			StructureGraph graph = (StructureGraph) reader.readObject();		
			reader.close();
			// Folds the index saved with the graph back into the global IndexedMap before
			// returning.
			IndexedMap.merge(graph.getIndex());
			return graph;		
		}
	}
	
	/**
	 * Accepts only project, Trove, java.lang and java.util classes, by package prefix.
	 */
	private static boolean isGraphClass(String name) {
		return name.startsWith("edu.ralletra.taln.buddy.")
				|| name.startsWith("gnu.trove.")
				|| name.startsWith("java.lang.")
				|| name.startsWith("java.util.");
	}
	
}
