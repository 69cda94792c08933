package edu.ralletra.taln.gui4malt;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The tokens of one CoNLL sentence, by id: each line is ID FORM LEMMA CPOSTAG POSTAG FEATS HEAD
 * DEPREL ..., with tab-separated columns. Empty lines are skipped.
 */
public class CoNLLHash {
	private static final int ID = 0, FORM = 1, HEAD = 6, DEPREL = 7;

	private HashMap<Integer, String[]> tokens;

	public CoNLLHash(List<String> lines) {
		this.tokens = new HashMap<Integer, String[]>();
		for (String line : lines) {
			if (!line.trim().isEmpty()) {
				String[] columns = line.trim().split("\t");
				tokens.put(Integer.valueOf(columns[ID]), columns);
			}
		}
	}

	public String getForm(Integer id) {
		return tokens.get(id)[FORM];
	}

	public String getHead(Integer id) {
		return tokens.get(id)[HEAD];
	}

	public String getDeprel(Integer id) {
		return tokens.get(id)[DEPREL];
	}

	/**
	 * The token ids in ascending order.
	 */
	public Set<Integer> getIds() {
		return new TreeSet<Integer>(tokens.keySet());
	}
}
