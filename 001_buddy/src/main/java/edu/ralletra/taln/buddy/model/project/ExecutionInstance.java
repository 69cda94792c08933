/*
 * Holds the configuration and results of one execution step: input graph, resources, automata,
 * iteration limit, output level, output graph and working directories. Steps link into a singly
 * linked chain through next, and getFinalGraph walks that chain to reach the last step's output.
 * getPartialFile builds a per-step output file inside the partial directory and creates that
 * directory when it is absent. ExecutionInfo records pile up in a list that starts empty.
 */
package edu.ralletra.taln.buddy.model.project;

import edu.ralletra.taln.buddy.model.Automata;
import edu.ralletra.taln.buddy.model.graph.IStructureGraph;
import edu.ralletra.taln.buddy.model.graph.MTTLevel;
import edu.ralletra.taln.buddy.model.instance.ExecutionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class ExecutionInstance {
	private String name;	
    private IStructureGraph inputGraph;
    private Map<String,Object> resources;
	private int maxIterations;
	private Automata automata;
    private MTTLevel outputType;
	private IStructureGraph outputGraph; 
    private File baseDir;
    private File partialDir;
    private ExecutionInstance next;
    private boolean collectInfo;
    private ArrayList<ExecutionInfo> info=new ArrayList<ExecutionInfo>();        
    
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}	
	public IStructureGraph getInputGraph() {
		return inputGraph;
	}
	public void setInputGraph(IStructureGraph inputGraph) {
		this.inputGraph = inputGraph;
	}
	public Map<String,Object> getResources() {
		return resources;
	}
	public void setResources(Map<String,Object> map) {
		this.resources = map;
	}	
	public Automata getAutomata() {
		return automata;
	}
	public void setAutomata(Automata automata) {
		this.automata = automata;
	}

	public IStructureGraph getOutputGraph() {
		return outputGraph;
	}
	public void setOutputGraph(IStructureGraph outputGraph) {
		this.outputGraph = outputGraph;
	}
	public int getMaxIterations() {
		return maxIterations;
	}

	public void setMaxIterations(int iterations) {
		this.maxIterations = iterations;
	}	
	/**
	 * Returns the internal list itself, so changes a caller makes show up in this instance.
	 */
	public ArrayList<ExecutionInfo> getInfo() {
		return info;
	}
	public void addInfo(ExecutionInfo info) {
		this.info.add(info);
	}
	public ExecutionInstance getNext() {
		return next;
	}
	public void setNext(ExecutionInstance next) {
		this.next = next;
	}
	public boolean hasNext(){
		if (next!=null){
			return true;
		}
		return false;
	}

    public MTTLevel getOutputType() {
		return outputType;
	}
	public void setOutputType(MTTLevel outputType) {
		this.outputType = outputType;
	}

	public File getPartialDir() {
		return partialDir;
	}

	public void setPartialDir(File partialDir) {
		this.partialDir = partialDir;
	}
	
	public File getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(File baseDir) {
		this.baseDir = baseDir;
	}
	/**
	 * Returns null when no partial directory is set. Otherwise, a step named "parse" maps to
	 * "parse_out." followed by Project.STRUCT_EXT.
	 */
	public File getPartialFile() {
		if (partialDir==null) {
			return null;
		}
		if (!partialDir.exists()) {
			partialDir.mkdirs();
		}				
		return new File(partialDir, this.getName() + "_out." + Project.STRUCT_EXT);
	}

	public boolean isCollectInfo() {
		return collectInfo;
	}

	public void setCollectInfo(boolean collectInfo) {
		this.collectInfo = collectInfo;
	}
	
	public String toString(){
		return this.name;
	}
		
	/**
	 * Follows next links until hasNext is false, so a lone step returns its own output graph,
	 * which may be null if it was never set.
	 */
	public IStructureGraph getFinalGraph(){
		ExecutionInstance instance=this;
		while(instance.hasNext()){
			instance=instance.getNext();
		}		
		return instance.getOutputGraph();		
	}
	
}
