package edu.ralletra.taln.buddy.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class to create an indexed map of the vocabulary
 */
public class IndexedMap {

	private static List<String> contentList = new ArrayList<>();
	private static HashMap<String, Integer> index = new HashMap<>();

	public static final String NEXUS = "N";

	// Initialize the index with the nexus
	static {
		// Put first, so NEXUS always has id 0.
		put(NEXUS);
	}

	// Resets the index to its default status
	public static void reset() {
		contentList.clear();
		index.clear();
		put(NEXUS);
	}

	// Insert an element into the index
	public static int put(String content) {
		Integer contentId = getId(content);
		if (contentId == null) {
			// New ids are the list size, so ids run 0, 1, 2... in insertion order; a duplicate
			// returns its existing id.
			contentId = contentList.size();
			contentList.add(content);
			index.put(content, contentId);
		}
		return contentId;
	}

	// Get the string associated with an identifier (null if
	// identifier is out of bounds)
	public static String get(int contentId) {
		try {
			return contentList.get(contentId);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	// Get the identifier associated with a string (or null
	// if the string is not present in the index)
	public static Integer getId(String content) {
		return index.get(content);
	}

	// Return the full index
	public static List<String> geFullIndex() {
		// The live list, not a copy: position i holds the string of id i.
		return contentList;
	}

	// Merge another index into this one
	public static void merge(List<String> other) {
		for (String word : other) {
			put(word);
		}
	}
}
