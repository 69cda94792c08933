/*
 * An abstract Operation subtype that declares no members of its own.
 */
package edu.ralletra.taln.buddy.model.production.operation;

import edu.ralletra.taln.buddy.model.production.Operation;

public abstract class BinaryOperation extends Operation{

}
