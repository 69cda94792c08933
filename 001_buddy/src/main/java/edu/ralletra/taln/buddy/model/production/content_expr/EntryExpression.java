/*
 * Side expression for an entry named by an interned key, which can be marked as right context and
 * carries nested attribute expressions. It prints the key followed by a brace block of attributes.
 * In DOT it emits each attribute's statements, then an edge from itself to every attribute and its
 * own label.
 */
package edu.ralletra.taln.buddy.model.production.content_expr;

import edu.ralletra.taln.buddy.model.IndexedMap;
import edu.ralletra.taln.buddy.model.production.Expression;
import edu.ralletra.taln.buddy.model.production.Operation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EntryExpression extends SideExpression {
    /**
     * Holds the int id from IndexedMap.put, and getKey resolves it back to the string.
     */
    protected int key;
    protected List<Expression> attributes;

    public EntryExpression(String key) {
        this.setKey(key);
        this.attributes = new ArrayList<Expression>();
    }

    public String getKey() { return IndexedMap.get(key); }

    public int getKeyId() { return key; }

    public void setKey(String key) { this.key = IndexedMap.put(key); }

    public List<Expression> getAttributes() { return this.attributes; }

    public void addAttribute(Expression attribute) {
        this.attributes.add(attribute);
    }

    @Override
    public String toString() {
        String str = "";
        // The inherited SideExpression text is prefixed only for a right-context entry.
        if (this.isRightContext())
            str += super.toString();
        str += this.getKey();
        if (!this.attributes.isEmpty()) {
            str += " {\n";
            for (Iterator<Expression> exprIterator = this.attributes.iterator();
                    exprIterator.hasNext();) {
                Expression expr = exprIterator.next();
                // Operation attributes are parenthesised with no indent, and others get two spaces
                // of indent.
                if (expr instanceof Operation)
                    str += "(" + expr + ")";
                else
                    str += "  " + expr;
                str += "\n";
            }
            str += "}";
        }
        return str;
    }

    public String toDOT() {
        String str = "";
        String keys = "";
        for (Iterator<Expression> attrIter = this.getAttributes().iterator();
            attrIter.hasNext(); ) {
            Expression attr = attrIter.next();
            str += attr.toDOT();
            // Child ids here are separated by a single space, e.g. {3 4}, while DictExpression
            // uses "; ". DOT accepts both forms in a subgraph list.
            keys += attr.getId();
            if (attrIter.hasNext())
                keys += " ";
        }
        // With no attributes, keys stays empty and the edge target is {}.
        str += this.getId() + "-> {" + keys + "}" + ";";
        str += this.getId() + "[label=\"";
        str += "type: " + this.getClass().getSimpleName();
        str += "\\nkey: " + this.getKey();
        str += "\\nrcontext: " + this.isRightContext();
        str += "\"];";
        return str;
    }
}
