package edu.ralletra.taln.buddy.model.production.content_expr;

import edu.ralletra.taln.buddy.model.IndexedMap;
import edu.ralletra.taln.buddy.model.production.ContentExpression;
import edu.ralletra.taln.buddy.model.production.Expression;
import edu.ralletra.taln.buddy.model.production.Operation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DictExpression extends ContentExpression {
    protected int name;
    /**
     * Interned ids of the path segments that follow the name, in insertion order. getSubKeyIds
     * returns this list itself, so changes a caller makes to it change this node.
     */
    private List<Integer> subKeys;
    protected List<Expression> attributes;

    public DictExpression(String name) {
        this.setName(name);
        this.subKeys = new ArrayList<Integer>();
        this.attributes = new ArrayList<Expression>();
    }

    public String getName() { return IndexedMap.get(name); }

    public int getNameId() { return name; }

    public void setName(String name) { this.name = IndexedMap.put(name); }

    public List<Integer> getSubKeyIds() { return this.subKeys; }

    public void addSubKey(String subKey) {
        this.subKeys.add(IndexedMap.put(subKey));
    }

    public List<Expression> getAttributes() { return this.attributes; }

    public void addAttribute(Expression attribute) {
        this.attributes.add(attribute);
    }

    @Override
    public String toString() {
        String str = "";
        str += this.getName();
        for (Integer subkey: this.subKeys) {
            str += "." + IndexedMap.get(subkey);
        }
        // With no attributes, only the dotted name is printed, with no braces.
        if (!this.attributes.isEmpty()) {
            str += " {\n";
            for (Iterator<Expression> exprIterator = this.attributes.iterator();
                 exprIterator.hasNext();) {
                Expression expr = exprIterator.next();
                // Operation attributes are wrapped in parentheses with no indent, other attributes
                // get two spaces of indent, and every attribute line ends with a newline.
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

    /**
     * Writes each attribute's own DOT statements before this node's edge and label.
     */
    public String toDOT() {
        String str = "";
        String keys = "";
        for (Iterator<Expression> attrIter = this.getAttributes().iterator();
             attrIter.hasNext(); ) {
            Expression attr = attrIter.next();
            str += attr.toDOT();
            // Child ids are joined with "; ". For example, children 3 and 4 give {3; 4}, and with
            // no attributes the edge target is {}.
            keys += attr.getId();
            if (attrIter.hasNext())
                keys += "; ";
        }
        // Rebuilds the same dotted name that toString prints, so it can go in the label.
        String fullname = this.getName();
        for (Integer subkey: this.subKeys) {
            fullname += "." + IndexedMap.get(subkey);
        }
        str += this.getId() + "-> {" + keys + "};";
        str += this.getId() + "[label=\"";
        str += "type: " + this.getClass().getSimpleName();
        str += "\\nfull name: " + fullname;
        str += "\"];";
        return str;
    }
}
