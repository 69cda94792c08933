/*
 * Models one configuration of a transition-based dependency parser over token ids: a stack, an
 * intermediate board and an input buffer, plus head and relation maps filled from a CoNLLHash. The
 * transition methods move ids between these lists, record the head and label of the attached
 * token, and store the name of the last transition. The LaTeX methods render the current lists and
 * arcs using word forms read from the hash given through setConllHash, so that call must come
 * before rendering.
 */
package edu.ralletra.taln.gui4malt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class State {
	private CoNLLHash conll;
	private ArrayList<Integer> buffer;
	/**
	 * Holds ids popped by doReduce, most recent first; doShift moves them all back onto the stack.
	 */
	private ArrayList<Integer> board;
	private ArrayList<Integer> stack;
	/**
	 * Maps a token id to its head id kept as a string, which the renderers parse with
	 * Integer.valueOf.
	 */
	private HashMap<Integer, String> head;
	private HashMap<Integer, String> depRels;
	/**
	 * Null until a transition runs; the renderers then print it as a header.
	 */
	private String transition;

	public State(Set<Integer> ids) {
		this(ids, true);
	}

	public State(Set<Integer> ids, boolean allow_root) {
		// The TreeSet sorts ids ascending and drops duplicates, so the buffer front is the lowest
		// id, e.g. {3, 1, 2} gives [1, 2, 3].
		this.buffer = new ArrayList<Integer>(    new TreeSet<Integer> (ids));
		this.setBoard (new ArrayList<Integer>());
		this.stack = new ArrayList<Integer>();
		if (allow_root)
			this.stack.add(0); // make sure to add also ROOT id.
		this.head = new HashMap<Integer, String>();
		this.depRels = new HashMap<Integer, String>();
	}

	/**
	 * Copies the lists and maps but neither conll nor transition, so the copy has no header and
	 * needs setConllHash before rendering.
	 */
	public State(State state) {
		this.buffer = new ArrayList<Integer>(state.getBuffer());
		this.setBoard(new ArrayList<Integer>(state.getBoard()));
		this.stack  = new ArrayList<Integer>(state.getStack());
		this.head     = new HashMap<Integer, String>(state.getHead());
		this.setDepRels(new HashMap<Integer, String>(state.getDepRels()));
	}

	public ArrayList<Integer> getBuffer() {
		return buffer;
	}

	public void setBuffer(ArrayList<Integer> buffer) {
		this.buffer = buffer;
	}

	public ArrayList<Integer> getBoard() {
		return board;
	}

	public void setBoard(ArrayList<Integer> board) {
		this.board = board;
	}

	public ArrayList<Integer> getStack() {
		return stack;
	}

	public void setStack(ArrayList<Integer> stack) {
		this.stack = stack;
	}

	public HashMap<Integer, String> getHead() {
		return head;
	}

	public void setHead(HashMap<Integer, String> head) {
		this.head = head;
	}

	public HashMap<Integer, String> getDepRels() {
		return depRels;
	}

	public void setDepRels(HashMap<Integer, String> depRels) {
		this.depRels = depRels;
	}
	
	public void doShift() {
		transition = "SHIFT";
		// Board ids return to the stack in board order before the buffer front is pushed; an empty
		// buffer makes remove(0) throw IndexOutOfBoundsException.
		stack.addAll(board);
		board.clear();
		Integer e = buffer.remove(0);
		stack.add(e);
	}

	public void doReduce() {
		transition = "REDUCE";
		Integer e = stack.remove(stack.size() - 1);
		// Inserting at index 0 keeps the latest reduced id first: reducing 5 and then 4 gives
		// board [4, 5], which doShift restores as stack ..., 4, 5.
		board.add(0, e);
	}

	public void doRightArc(CoNLLHash hash, String label) {
		Integer dest = buffer.get(0);
		// Top of the stack
		Integer source = stack.get(stack.size() - 1); 
		// Head and relation are looked up in the hash for the buffer front rather than taken from
		// the label argument.
		head.put(dest, hash.getHead(dest));
		depRels.put(dest, hash.getDeprel(dest));
		doShift();
		transition = "RIGHT-ARC";
	}

	public void doLeftArc(CoNLLHash hash, String label){
		Integer source = buffer.get(0);		
		Integer dest = stack.get(stack.size() -1);
		// Scans down from the top for the first stack id that has no head yet; the loop stops
		// before index 0, so the bottom entry (ROOT when added) is never picked by the scan, and
		// if every id above it already has a head, dest stays the top.
		for ( int i = stack.size() - 1; i > 0; i--) {
			if (! head.containsKey(stack.get(i))) {
				dest = stack.get(i);
				break;
			}
		}
		head.put(dest, hash.getHead(dest));
		depRels.put(dest, hash.getDeprel(dest));
		// doReduce then pops the stack top, which can differ from dest when the scan went below
		// the top.
		doReduce();
		transition = "LEFT-ARC";
	}

	public String toString() {
      String s = "[" + stack.toString() + "] " + board.toString() + " [" + buffer.toString() + "]";
      s += "\nDependency structure:" + head + "\nDeprels:" + depRels;
      return s;
	}

    public String toLatex() {
        String stateLatex = "";
        if (transition != null) {
        	// vspace to bottom align
        	stateLatex += transition + "\\\\\\vspace{1.0cm}";
        }

        stateLatex += "\\tiny\n";

        // Create stack element. First bold brakets.
        stateLatex += "\\textbf{[}";
        Iterator<Integer> stackIter = stack.iterator();
        while (stackIter.hasNext()) {
            Integer idW = stackIter.next();
            // Id 0 prints as ROOT; other ids print their form with each underscore replaced by
            // $\_$ so LaTeX does not read it as a subscript.
            if (idW == 0) {
                stateLatex += "ROOT";
      		} else {
      			stateLatex +=  " " + conll.getForm(idW).replaceAll("_", "\\$\\\\_\\$");
            }
        }
        stateLatex += "\\textbf{]} ";
        
        // Create board element.
        stateLatex += "\\textcolor{gray}{\n";
        Iterator<Integer> boardIter = board.iterator();
        while (boardIter.hasNext()) {
            Integer idW = boardIter.next();
            if (idW == 0) {
                stateLatex += "ROOT";
      		} else {
                stateLatex +=  " " + conll.getForm(idW).replaceAll("_", "\\$\\\\_\\$");
            }
        }
        stateLatex += "}";

        // Create buffer element. First bold braket.
        stateLatex += "    \\textbf{[}";
        Iterator<Integer> bufferIter = buffer.iterator();
        while (bufferIter.hasNext()) {
            Integer idW = bufferIter.next();
            if (idW == 0) {
                stateLatex += "ROOT";
            } else {
                stateLatex +=  " " + conll.getForm(idW).replaceAll("_", "\\$\\\\_\\$");
            }
        }
        stateLatex += "\\textbf{]}";


        stateLatex += "\\tiny\n";
        stateLatex += "\\begin{center}\n";
    	stateLatex += "\\begin{dependency}\n";
        stateLatex += "\\begin{deptext}\n";
	    // Add a root element. And continue with every word
        stateLatex += "root \\&";
        Set<Integer> identifiers = conll.getIds();
        for (Iterator<Integer> idIt = identifiers.iterator(); idIt.hasNext();) {
        	Integer id = idIt.next();
        	String word = conll.getForm(id).replaceAll("_", "\\$\\\\_\\$");
        	stateLatex += " " +  word + " \\&";
        }
        // Cuts the trailing " \&" (three characters) left after the last word, so the row ends
        // with \\ instead of an empty column.
        stateLatex = stateLatex.substring(0, (stateLatex.length() - 3));
        stateLatex += " \\\\ \n";
        stateLatex +=  "\\end{deptext}\n";

        // Now, dependencies.
        Set<Integer> headSet = head.keySet();
        System.out.println(headSet);
        for (Iterator<Integer> itDepTree = headSet.iterator(); itDepTree.hasNext();) {
            Integer id = itDepTree.next();
            String headId = head.get(id);
            String deprel = depRels.get(id);
            Integer idOffset = id;
            // LaTeX dependency works from position one. Real position has to be shifted 1.
            // Moreover, ROOT is stored at zero, so we have to move again 1.
            Integer headOffset = Integer.valueOf(headId);
            idOffset++;
            headOffset++;
            deprel = deprel.replaceAll("_", "\\$\\\\_\\$");

            stateLatex += "\\depedge{" + headOffset + "}{" + idOffset + "}{" + deprel + "}\n";
        }
        stateLatex +=  "\\end{dependency}\n";
        stateLatex +=  "\\end{center}\n";
        return stateLatex;
    }


    public String toSingleLineLatex() {
        String stateLatex = "";

        if (transition != null) {
        	// vspace to bottom align
        	stateLatex += transition + "\\\\\\vspace{1.0cm}";
        }

        stateLatex += "\\tiny\n";


        // Calculate aproximate lenght of sentence to be scaled, discounting the list separators.
        String total = stack.toString() + board.toString() + buffer.toString();
        int aproxChars = total.length() - stack.size() - board.size() - buffer.size()  + 2;
        // Scale from 1 to less. The more the characters, the smaller the scale factor. Threshold at 50 chars.
        int tmp = aproxChars - 50;
        // For example 60 characters give tmp 10 and a factor of 0.9; fewer than 50 give a factor
        // above 1, because only the lower bound is clamped.
        double baseScale = 1.0 - (0.01 * tmp);
        // For example, 141 characters give 0.09, which is raised to 0.3.
        if (baseScale < 0.3) { baseScale = 0.3; }

        stateLatex += "\n";
        stateLatex += "\\begin{center}\n";
        stateLatex += "\\scalebox{" + baseScale + "}{\n";
    	stateLatex += "\\begin{dependency}\n";
        stateLatex += "\\begin{deptext}\n";
	    // Create stack element. First bold brakets.
        stateLatex += "\\textbf{[}  \\& " + listToLatex(stack) + "\\textbf{]} " + " \\&";
        stateLatex += "\n";
        stateLatex += "\\textbf{\\{} \\& " + listToLatex(board) + "\\textbf{\\}}"  + " \\& ";
        stateLatex += "\n";
        stateLatex += "\\textbf{[} \\& " + listToLatex(buffer) + "\\textbf{]}"  + " \\\\";
        stateLatex += "\n";
        stateLatex +=  "\\end{deptext}\n";

        // Now, dependencies.
        Set<Integer> headSet = head.keySet();
        for (Iterator<Integer> itDepTree = headSet.iterator(); itDepTree.hasNext();) {
            Integer id = itDepTree.next();
            Integer headId = Integer.valueOf(head.get(id));
            String deprel = depRels.get(id);
            // Column positions in the single-line layout.
            Integer idOffset = calcOffset(id);
            Integer headOffset = calcOffset(headId);
            
            deprel = deprel.replaceAll("_", "\\$\\\\_\\$");

            stateLatex += "\\depedge{" + headOffset + "}{" + idOffset + "}{" + deprel + "}\n";
        }
        stateLatex +=  "\\end{dependency}\n";

        stateLatex +=  "}\n"; // End the scaling box.
        stateLatex +=  "\\end{center}\n";
        return stateLatex;
    }

    /**
     * Treats the id as a position in the joined stack, board and buffer sequence and maps it to
     * its deptext column: +2 inside the stack, +4 inside the board (skipping "]" and "{"), +6
     * inside the buffer. With stack size 3 and board size 1, id 1 gives 3, id 3 gives 7 and id 5
     * gives 11.
     */
    private Integer calcOffset(Integer id) {
        Integer offset = id + 1;
        offset = offset + 1;
        if (id < stack.size()) {
            return offset;
        } else {
        	offset = offset + 2;
        }
        if (id < (stack.size() + board.size())) {
            return offset;
        } else {
        	offset = offset + 2;
        }

        return offset;
    }

    private String listToLatex(ArrayList<Integer> list) {
        String str = "";
        Iterator<Integer> listIter = list.iterator();
        while (listIter.hasNext()) {
            Integer wordId = listIter.next();
            if (wordId == 0) {
                str += "ROOT \\& " ;
            } else {
            	// Every entry, the last included, is followed by " \& ", so the closing bracket
            	// the caller appends lands in its own column.
            	str += conll.getForm(wordId).replaceAll("_", "\\$\\\\_\\$") + " \\& ";
            }
        }
        return str;
    }

    /**
     * Both LaTeX renderers call methods on this hash (toLatex always calls getIds), so rendering
     * before this is set throws NullPointerException.
     */
    public void setConllHash(CoNLLHash hash) {
    	this.conll = hash;
    }

}
