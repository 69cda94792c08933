/*
 * Gives access to a project's automata; reading them can fail with MATEException.
 */
package edu.ralletra.taln.buddy.model.execution;

import edu.ralletra.taln.buddy.model.Automata;
import edu.ralletra.taln.buddy.util.MATEException;

import java.util.List;

public interface ISlimProject {
    List<Automata> getAutomataList() throws MATEException;
}
