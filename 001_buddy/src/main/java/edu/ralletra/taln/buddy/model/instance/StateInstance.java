package edu.ralletra.taln.buddy.model.instance;

import edu.ralletra.taln.buddy.model.graph.IGraph;
import edu.ralletra.taln.buddy.model.graph.InstanceGraph;
import edu.ralletra.taln.buddy.model.graph.MTTLevel;
import edu.ralletra.taln.buddy.util.Utils;

public class StateInstance {

    /**
     * Fields are public and mutable; IterationData rewrites node and graph in place when it remaps
     * onto its output graph.
     */
    public int state;
    public int node;
    public IGraph graph;

    public StateInstance(int st, int nn, IGraph g) {
        this.state = st;
        this.node = nn;
        this.graph = g;
    }

    public StateInstance(InstanceGraph ig, int state) {
        this(ig.getState(state), ig.getNode(state), ig.getGraph(state));
    }

    @Override
    public String toString() {
        // Without a level the plain node content is printed.
        return toString(null);
    }

    /**
     * Prints the node content plus the node id. If there is a level of MTT, then the node content is changed to the value of the main attribute of that MTT level
     *
     * @param l - MTT level
     * @return the node value followed by the node id in parentheses
     */
    public String toString(MTTLevel l) {
        StringBuilder sb = new StringBuilder();
        String d;
        // The main-attribute lookup applies only to type-0 nodes; other types, or a null level,
        // print the raw content.
        if ((l != null) && (this.graph.getType(node) == IGraph.NODE)) //if there is a level, try to search the main attribute 
        {
            d = Utils.searchAttrValueContent(node, l.getMainAttr(), this.graph);
        } else {
            // otherwise use the node content
            d = this.graph.getContent(node);
        }
        sb.append(d);
        // The id is appended in parentheses, so content "x" on node 4 prints as x(4).
        sb.append("(" + node + ")");
        return sb.toString();
    }
}
