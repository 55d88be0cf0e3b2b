/*
 * Holds one cached AppDefinition for ResponseCache together with its key, its environment and two
 * counters.
 */
package app.engine;

import java.util.Date;

public class CacheEntry {
	public AppDefinition value;

	public int hits = 0;
	public int maxHits = 0;
	public String key;
	public String environment;

	/**
	 * The hits argument is stored in maxHits while hits starts at zero; ResponseCache sets hits
	 * separately.
	 */
	public CacheEntry(AppDefinition value, int hits, Date date, String key,
			String environment) {
		this.value = value;
		this.maxHits = hits;
		this.hits = 0;
		this.key = key;
		this.environment = environment;
	}

	public void setTimestamp(Date time) {

	}

	public void recordAccessTime() {
		if (maxHits > 0) {
			maxHits--;
		}
		new Date();
	}

	public void incrementHits() {
		maxHits++;
		new Date();
	}

	public void setHits(int hits) {
		this.hits = hits;
	}

	public void setValue(AppDefinition value) {
		this.value = value;
	}

}
