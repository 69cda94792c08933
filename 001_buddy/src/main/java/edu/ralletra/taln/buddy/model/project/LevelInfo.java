package edu.ralletra.taln.buddy.model.project;

import edu.ralletra.taln.buddy.model.graph.MTTLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.configuration.AbstractConfiguration;

/**
 * Client application level information.
 * <p>
 * LevelInfo contains the information related to the levels of an application.
 * This information is the levels of the application, the NamingAttr associated
 * with the level name and the level mappings.
 */
public class LevelInfo {

	/**
	 * Level name to level object. Adding a name a second time replaces the earlier level.
	 */
	private HashMap<String, MTTLevel> name2Level = new HashMap<String, MTTLevel>();
	/**
	 * Keys are the MTTLevel objects held in name2Level. Pass getTargetLevels the object returned
	 * by getLevel.
	 */
	private HashMap<MTTLevel, ArrayList<MTTLevel>> levelMap = new HashMap<MTTLevel, ArrayList<MTTLevel>>();

	/**
	 * Load client application levels information from a property set.
	 * 
	 * @param config
	 *            a Apache Commons {@link AbstractConfiguration} object
	 *            containing the property set containing the application levels.
	 * @return the created {@code LevelInfo}.
	 */
	public static LevelInfo loadFromProperties(AbstractConfiguration config) {
		LevelInfo levelInfo = new LevelInfo();

		// Process level declarations.
		Iterator<String> keyIt = config.getKeys("level");
		// Levels are read before mappings because mappings look levels up by name. A key
		// "level.DSynt" with value "lemma" gives level "DSynt" with naming attribute "lemma". Only
		// the text up to the first dot is stripped, so "level.a.b" gives "a.b".
		while (keyIt.hasNext()) {
			String levelKey = keyIt.next();
			String namingAttr = config.getString(levelKey);
			String levelName = levelKey.substring(levelKey.indexOf(".") + 1);
			levelInfo.addLevel(levelName, namingAttr);
		}

		// Process level mapping information.
		keyIt = config.getKeys("map");
		// A key "map.SSynt" with values "level.DSynt, level.Sem" maps SSynt to [DSynt, Sem]. A
		// name that was not declared adds a null entry. The put replaces any list already stored
		// for that source, unlike addLevelMapping, which appends.
		while (keyIt.hasNext()) {
			String mapKey = keyIt.next();
			String[] mappedLevels = config.getStringArray(mapKey);
			ArrayList<MTTLevel> temp = new ArrayList<MTTLevel>();
			for (String mappedLevel : mappedLevels) {
				String outputLevelName = mappedLevel.substring(mappedLevel.indexOf(".") + 1);
				temp.add(levelInfo.name2Level.get(outputLevelName));
			}
			String inputLevelName = mapKey.substring(mapKey.indexOf(".") + 1);
			levelInfo.levelMap.put(levelInfo.name2Level.get(inputLevelName), temp);
		}
		return levelInfo;
	}

	/**
	 * Add a client application level with the given naming attr.
	 * 
	 * @param levelName
	 *            name of the client application level.
	 * @param namingAttr
	 *            naming attribute defined by the client application.
	 */
	public void addLevel(String levelName, String namingAttr) {
		MTTLevel level = new MTTLevel(levelName, namingAttr);
		this.name2Level.put(levelName, level);
	}

	/**
	 * Add a client application level.
	 * 
	 * @param levelName
	 *            name of the client application level.
	 * @param level
	 *            level type
	 */
	public void addLevel(String levelName, MTTLevel level) {
		this.name2Level.put(levelName, level);
	}

	/**
	 * Add a mapping between two defined levels.
	 * 
	 * @param sourceLevelName
	 *            name of source level.
	 * @param targetLevelName
	 *            name of target level.
	 */
	public void addLevelMapping(String sourceLevelName, String targetLevelName) {
		MTTLevel sourceLevel = this.name2Level.get(sourceLevelName);
		MTTLevel targetLevel = this.name2Level.get(targetLevelName);
		ArrayList<MTTLevel> targetLevels = this.levelMap.get(sourceLevel);
		// The target list is created on the first mapping for a source. Repeated mappings are kept
		// as duplicates.
		if (targetLevels == null) {
			targetLevels = new ArrayList<MTTLevel>();
			levelMap.put(sourceLevel, targetLevels);
		}
		targetLevels.add(targetLevel);
	}

	/**
	 * Get level naming attribute defined by the client application.
	 * 
	 * @param type
	 *            name of the application level.
	 * @return naming attribute of the level.
	 */
	public String getNamingAttr(String type) {
		// Throws NullPointerException for a level name that was never added.
		return this.name2Level.get(type).getMainAttr();
	}

	/**
	 * Get level.
	 * 
	 * @param levelName
	 *            name of the client application level.
	 * @return a {@link MTTLevel}.
	 */
	public MTTLevel getLevel(String levelName) {
		return this.name2Level.get(levelName);
	}

	/**
	 * Get list of source levels defined by the level mapping.
	 * 
	 * @return a list of source levels.
	 */
	public Collection<? extends MTTLevel> getSourceLevels() {
		// Live key-set view; it reflects mappings added later.
		return levelMap.keySet();
	}

	/**
	 * Get list of target levels for a given source level.
	 * 
	 * @param sourceLevel
	 *            the source level.
	 * @return the list of target levels for {@code sourceLevel}.
	 */
	public Collection<? extends MTTLevel> getTargetLevels(MTTLevel sourceLevel) {
		// Null for a level that has no mappings.
		return this.levelMap.get(sourceLevel);
	}
}
