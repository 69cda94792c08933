package edu.ralletra.taln.buddy.model.production.content_expr;

import edu.ralletra.taln.buddy.model.production.ContentExpression;

/**
 * Class that represents side specification of the side in the Expression
 */
public abstract class SideExpression extends ContentExpression {

	/**
	 * Defaults to false, and subclasses print the "rc:" prefix only when it is set.
	 */
	private boolean rcontext = false;
	
	public void setRightContext(boolean isRightContext) {
		rcontext = isRightContext;
	}
	
	public boolean isRightContext() {
		return rcontext;
	}
	
	@Override
	public String toString() {
		// Only the right-context prefix; subclasses add their own text after it.
		return "rc:";
	}
}
