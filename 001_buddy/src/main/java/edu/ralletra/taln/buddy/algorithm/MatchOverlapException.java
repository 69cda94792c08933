package edu.ralletra.taln.buddy.algorithm;

import edu.ralletra.taln.buddy.model.Automata;
import edu.ralletra.taln.buddy.util.MATEException;

/**
 *
 * Represents an incorrect match producing overlaps between independent rules.
 *
 */
public class MatchOverlapException extends MATEException {

    /**
     * Not set by the constructor; stays null until setAutomata is called.
     */
    private Automata automata;

    private int overlapingRuleId;
    private int mappedRuleId;

    private int nodeId;

    public MatchOverlapException(int mappedRuleId, int overlapingRuleId, int nodeId) {
        super();

        // These setters are final because the constructor calls them, and an overriding subclass
        // method would run before the subclass fields were initialised.
        this.setMappedRuleId(mappedRuleId);
        this.setOverlapingRuleId(overlapingRuleId);
        this.setNodeId(nodeId);
    }

    public Automata getAutomata() {

        return this.automata;
    }

    public void setAutomata(final Automata automata) {

        this.automata = automata;
    }

    /**
     * @return the mappedRuleId
     */
    public int getMappedRuleId() {
        return mappedRuleId;
    }

    /**
     * @param mappedRuleId the mappedRuleId to set
     */
    public final void setMappedRuleId(int mappedRuleId) {
        this.mappedRuleId = mappedRuleId;
    }

    /**
     * @return the overlapingRuleId
     */
    public int getOverlapingRuleId() {
        return overlapingRuleId;
    }

    /**
     * @param overlapingRuleId the overlapingRuleId to set
     */
    public final void setOverlapingRuleId(int overlapingRuleId) {
        this.overlapingRuleId = overlapingRuleId;
    }

    /**
     * @return the nodeId
     */
    public int getNodeId() {
        return nodeId;
    }

    /**
     * @param nodeId the nodeId to set
     */
    public final void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }
}
