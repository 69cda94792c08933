/*
 * Holds one named rule with an optional condition expression and an optional action expression. It
 * renders the rule as readable text, or as text with one DOT "digraph { ... }" block for each
 * expression that is present. Each new instance takes the next value of a static counter as its
 * id, so ids run 0, 1, 2 … until reset() sets the counter back.
 */
package edu.ralletra.taln.buddy.model.production;

public class Production {
    /**
     * Shared by every instance and read with post-increment, so the first production after a reset
     * gets id 0.
     */
    private static int counter = 0;
    private int     id;
    private String  name;
    private Expression condition;
    private Expression action;

    /**
     * Productions built before the reset keep their ids, so ids from before and after a reset can
     * repeat.
     */
    public static void reset() { counter = 0; }

    public Production(String name) {
        this.setId(counter++);
        this.setName(name);
        this.condition = null;
        this.action = null;
    }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public Expression getCondition() { return condition; }

    public void setCondition(Expression expr) { this.condition = expr; }

    public Expression getAction() { return action; }

    public void setAction(Expression expr) { this.action = expr; }

    @Override
    public String toString() {
        String str = "";
        str += "Rule name: " + this.getName();
        str += "\nCondition: ";
        // A missing condition or action prints a placeholder line instead of the text "null".
        if (this.condition == null) {
            str += "\nNo condition";
        } else {
            str += "\n" + this.condition;
        }
        str += "\nAction: ";
        if (this.action == null) {
            str += "\nNo action";
        } else {
            str += "\n" + this.action;
        }
        return str;
    }

    /**
     * Returns plain text, with each present expression wrapped in its own digraph block on a new
     * line. The result can hold two graphs after a "Rule name:" line. The declared type is Object,
     * but the value returned is always a String.
     */
    public Object toDOT() {
        String str = "";
        str += "Rule name: " + this.getName();
        if (this.condition == null) {
            str += "\nNo condition";
        } else {
            str += "\ndigraph {" + this.condition.toDOT() + "}";
        }
        if (this.action == null) {
            str += "\nNo action";
        } else {
            str += "\ndigraph {" + this.action.toDOT() + "}";
        }
        return str;
    }
}
