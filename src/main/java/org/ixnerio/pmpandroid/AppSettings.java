package org.ixnerio.pmpandroid;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.util.OpsUtil;

/**
 * AppSettings.java
 * 
 * A model for the application pmp specific settings. Currently used to hold App
 * specific Wifi Settings.
 * 
 */
public class AppSettings implements Serializable {

	/**
	 * Kept fixed so stored instances still deserialize. TreeMap and LinkedList fields keep the
	 * class Serializable.
	 */
	private static final long serialVersionUID = -6825720819535866353L;
	private static final Logger logger = LoggerFactory
			.getLogger(AppSettings.class);

	/**
	 * An tree map of the operation code and the permission. Order of the keys
	 * will be maintained.
	 */
	private final TreeMap<Integer, Integer> settings;

	/**
	 * A list of the operations in the order retrieved from the database
	 */
	private final List<String> opsInOrder;

	public AppSettings() {
		this.settings = new TreeMap<>();
		this.opsInOrder = new LinkedList<>();
	}

	/**
	 * A constructor to create an AppSetting from one single mode.
	 * 
	 * @param mode
	 *            The mode to be set
	 */
	public AppSettings(final int mode) {
		this();
		// Only the map is filled here. opsInOrder stays empty, so the ordered getters return
		// nothing for this instance.
		settings.put(OpsUtil.getWifiOpNumber(), mode);
		settings.put(OpsUtil.getMobileDataOpNumber(), mode);
	}

	/**
	 * A constructor that initializes the settings with the given TreeMap which
	 * maps ops to their modes.
	 * 
	 * @param settings
	 *            The already provided TreeMap
	 */
	public AppSettings(final TreeMap<Integer, Integer> settings) {
		// The given map must be non-empty, because firstKey throws NoSuchElementException
		// otherwise.
		this();
		// TODO: Maybe make a check about the nullity of the value

		int k = settings.firstKey();
		logger.debug("App Settings being initialised with a TreeMap");
		// Walks the keys in ascending order up to lastKey, so opsInOrder ends up numerically
		// ascending, which put relies on.
		while (true) {
			// If the value is hookable only then put the corresponding key
			if (OpsUtil.isHookableOp(k)) {
				this.settings.put(k, settings.get(k));
				this.opsInOrder.add(String.valueOf(k));
			}
			if (k == settings.lastKey())
				break;
			k = settings.higherKey(k);
		}
	}

	public Integer get(int key) {
		return settings.get(key);
	}

	public Set<Integer> getKeys() {
		return settings.keySet();
	}

	/**
	 * Puts the corresponding key and value
	 * 
	 * @param key
	 *            The key for the map
	 * @param value
	 *            The value for the map
	 */
	public void put(int key, int value) {
		// TODO: Maybe only enter hookable values, maybe not

		// Add some place order to the list
		if (!this.settings.containsKey(key)) {
			// Inserts the new key before the first larger one to keep opsInOrder ascending. For
			// example, [3, 7, 12] plus 9 gives [3, 7, 9, 12]. An existing key only has its value
			// replaced.
			boolean entryDone = false;
			for (int i=0; i<opsInOrder.size(); i++){
				String keyStr = opsInOrder.get(i);
				if (Integer.parseInt(keyStr) > key){
					opsInOrder.add(i, String.valueOf(key));
					entryDone = true;
					break;
				}
			}
			if(!entryDone){
				opsInOrder.add(String.valueOf(key));
			}
		}
		settings.put(key, value);
	}

	public void remove(final int key) {
		settings.remove((Integer) key);
		// The String argument selects List.remove(Object), removing by value. An int would remove
		// by index instead.
		opsInOrder.remove(Integer.toString(key));
	}

	public int size() {
		return settings.size();
	}

	public List<String> getOpsInOrder() {
		// Returns the internal list itself, so changes made through it bypass the map.
		return opsInOrder;
	}

	/**
	 * @return The Op codes as Integer in the order of opsInOrder list
	 */
	public List<Integer> getOpNumbersInOrder() {
		// Fancy way of converting the list<String> to list<Integers> using
		// transform method of the guava library.
		Function<String, Integer> parseInt = new Function<String, Integer>() {
			/**
			 * @see com.google.common.base.Function#apply(java.lang.Object)
			 */
			@Nullable
			public @Override
			Integer apply(@Nullable String input) {
				return Integer.parseInt(input);
			}
		};
		// Guava's transform returns a view over opsInOrder, parsed again on each access.
		return Lists.transform(opsInOrder, parseInt);
	}

	/**
	 * Gets the operations in the display order
	 * 
	 * E.g. if {@link OpsUtil#getLocationOps()} is 26 27 28 5 6 7 then it will
	 * be displayed in the order of 28 27 26 5 6 7 which will mean whatever is
	 * the permission of 26 should be shown for the permission of 5.
	 * 
	 * This function will rearrange the retrieved op Numbers in the order in
	 * which they should be displayed.
	 */
	public List<Integer> getOpNumbersInDisplayOrder() {
		// check if there are ops at all, since we don't want to do pointless
		// stuff
		List<Integer> finalOpsInOrder = getOpNumbersInOrder();
		if (finalOpsInOrder.size() == 0)
			return finalOpsInOrder;

		// Determine the index of the first electable op
		int start = finalOpsInOrder.size() - 1;
		// Scans backwards for the last classic op. start becomes the index just after it, or -1 if
		// there is none.
		while (start >= 0) {
			if (OpsUtil.isClassic(finalOpsInOrder.get(start))) {
				// Go one index past the last classic op to get the beginning index
				start++;
				break;
			}
			start--;
		}

		// Extract in the order of display which is IMP!!
		List<Integer> orderedOps = new ArrayList<>();
		// Example: with [5, 6, 7, 26, 27, 28] where 5, 6 and 7 are classic, start is 3 and the
		// result is [28, 27, 26, 5, 6, 7]. When start is -1, subList throws and the original order
		// is returned.
		try {
			orderedOps.addAll(finalOpsInOrder.subList(start,
					finalOpsInOrder.size()));
			Collections.reverse(orderedOps);
			orderedOps.addAll(finalOpsInOrder.subList(0, start));
			finalOpsInOrder = orderedOps;
		} catch (IndexOutOfBoundsException e){
			// No classic op found, keep the original order
			return finalOpsInOrder;
		}
		return finalOpsInOrder;
	}


	public int getOpByIdx(int idx){
		return Integer.valueOf(opsInOrder.get(idx));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Both hashCode and equals include opsInOrder, so equal maps with different order lists
		// are not equal.
		result = prime * result
				+ ((opsInOrder == null) ? 0 : opsInOrder.hashCode());
		result = prime * result
				+ ((settings == null) ? 0 : settings.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AppSettings other = (AppSettings) obj;
		if (opsInOrder == null) {
			if (other.opsInOrder != null)
				return false;
		} else if (!opsInOrder.equals(other.opsInOrder))
			return false;
		if (settings == null) {
			if (other.settings != null)
				return false;
		} else if (!settings.equals(other.settings))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "AppSettings [settings=" + settings + ", opsInOrder="
				+ opsInOrder + "]";
	}

}
