/*
 * Pairs a level name with a main attribute string, both replaceable through setters after
 * construction, and prints as the name alone.
 */
package edu.ralletra.taln.buddy.model.graph;

public class MTTLevel {

    private String name;
    private String mainAttr;
    
    public MTTLevel(String name, String mainAttr) {
        setName(name);
        setMainAttr(mainAttr);
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMainAttr() {
        return mainAttr;
    }

    public void setMainAttr(String mainAttr) {
        this.mainAttr = mainAttr;
    }

    /**
     * Leaves out the main attribute, so two levels with the same name print alike.
     */
    @Override
    public String toString() {
        return getName();
    }
}
