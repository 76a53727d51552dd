package eu.lorrelia.fdaq.utilities.superdroplet;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;

/**
 * Each node holds its own key/value map and its named children. Every value is kept as a string,
 * so a value written with one typed put can be read back with another getter. No method
 * synchronizes.
 */
public class InMemoryPreferences {
	/**
	 * A simple in-memory implementation of Java preferences.
	 * It allows to store a tree data structure but is not persistent.
	 */

	private final Map<String, String> data;
	/**
	 * Filled only by child(), so each key equals the name of the node stored under it.
	 */
	private final Map<String, InMemoryPreferences> children;
	
	/**
	 * Null only for the root node, which is where path() stops recursing.
	 */
	private final InMemoryPreferences parent;
	private final String name;
	
	public InMemoryPreferences() {
		data = new HashMap<>();
		children = new HashMap<>();
		
		parent = null;
		// The root's name starts every path, e.g. "root/a".
		name = "root";
	}
	
	/**
	 * Private so children can only be made through child(), which keeps the parent link and the
	 * map key in step.
	 */
	private InMemoryPreferences(InMemoryPreferences parent, String name) {
		data = new HashMap<>();
		children = new HashMap<>();
		
		this.parent = parent;
		this.name = name;
	}
	
	public void put(String key, String value) {
		/**
		 * Stores a String value in the preference tree.
		 * 
		 * This method stores value associated with key in this
		 * preference node.
		 * @param key key with which the specified value is to be associated.
		 * @param value value to be associated with the specified key.
		 */
		data.put(key, value);
	}
	
	/**
	 * Stored as decimal text, so getLong and getDouble also read it; e.g. put("n", 5) stores "5",
	 * which getDouble returns as 5.0.
	 */
	public void put(String key, int value) {
		/**
		 * Stores an int value in the preference tree.
		 * 
		 * The String form (per <tt>Integer.toString(value)</tt>) of
	     * the specified value is stored in this preference node with the
	     * specified key.
		 * @param key key with which the specified value is associated.
		 * @param value value to be associated with the specified key.
		 */
		data.put(key, Integer.toString(value));
	}
	
	/**
	 * A value outside int range, e.g. 3000000000, makes getInt return its default.
	 */
	public void put(String key, long value) {
		/**
		 * Stores a long value in the preference tree.
		 * 
		 * The String form (per <tt>Long.toString(value)</tt>) of
	     * the specified value is stored in this preference node with the
	     * specified key.
		 * @param key key with which the specified value is associated.
		 * @param value value to be associated with the specified key.
		 */
		data.put(key, Long.toString(value));
	}
	
	public void put(String key, float value) {
		/**
		 * Stores a float value in the preference tree.
		 * 
		 * The String form (per <tt>Float.toString(value)</tt>) of
	     * the specified value is stored in this preference node with the
	     * specified key.
		 * @param key key with which the specified value is associated.
		 * @param value value to be associated with the specified key.
		 */
		data.put(key, Float.toString(value));
	}
	
	/**
	 * A stored "2.5" cannot be read by getInt or getLong, which then return their default.
	 */
	public void put(String key, double value) {
		/**
		 * Stores a double value in the preference tree.
		 * 
		 * The String form (per <tt>Double.toString(value)</tt>) of
	     * the specified value is stored in this preference node with the
	     * specified key.
		 * @param key key with which the specified value is associated.
		 * @param value value to be associated with the specified key.
		 */
		data.put(key, Double.toString(value));
	}
	
	/**
	 * Same text as Boolean.toString gives, so getBoolean reads it back.
	 */
	public void put(String key, boolean value) {
		/**
		 * Stores a boolean value in the preference tree.
		 * 
		 * The String form (per <tt>Boolean.toString(value)</tt>) of
	     * the specified value is stored in this preference node with the
	     * specified key.
		 * @param key key with which the specified value is associated.
		 * @param value value to be associated with the specified key.
		 */
		data.put(key, value ? "true":"false");
	}
	
	/**
	 * The encoded text is turned back into bytes only by getByteArray; get returns the Base64
	 * string itself.
	 */
	public void put(String key, byte[] value) {
		/**
		 * Stores a byte[] value in the preference tree.
		 * 
		 * The specified value is encoded into a Base64 String
	     * which is stored in this preference node, using the specified key.
		 * @param key key with which the specified value is associated.
		 * @param value value to be associated with the specified key.
		 */
		data.put(key, Base64.getEncoder().encodeToString(value));
	}
	
	public void remove(String key) {
		/**
		 * The (key, value) mapping associated with the specified key is
	     * removed from this preference node (if it is present).
		 * @param key key whose mapping is to be removed from the preference node.
		 */
		data.remove(key);
	}
	
	/**
	 * Callers must still catch or declare the checked BackingStoreException, even though the body
	 * throws none.
	 */
	public void clear() throws BackingStoreException {
		/**
		 * Removes all the preferences contained in this preference node.
		 * The children nodes are kept.
		 */
		data.clear();
	}
	
	/**
	 * A key explicitly mapped to null returns null here, not defaultValue.
	 */
	public String get(String key, String defaultValue) {
		/**
		 * Returns the string value associated with the specified key in
	     * this preference node, or the default value if there is none.
		 * @param key key whose associated value is to be returned in the string form.
		 * @param defaultValue the value to be returned in the event that this preference node 
		 * has no value associated with key.
		 * @return the value associated with key, or defaultValue if no value is associated 
		 * with key.
		 */
		return data.getOrDefault(key, defaultValue);
	}
	
	public int getInt(String key, int defaultValue) {
		/**
		 * Returns the int value represented by the string associated
	     * with the specified key in this preference node.  The String is
	     * converted to an integer as by {@link Integer#parseInt(String)}.
	     * If the associated value does not exist or cannot be parsed,
	     * the default value is returned.
		 * @param key key whose associated value is to be returned as an int.
		 * @param defaultValue the value to be returned in the event that this preference node 
		 * has no value associated with key or the associated value cannot be interpreted as an int.
		 * @return the int value represented by the string associated with key in this preference node,
		 * or defaultValue if the associated value does not exist or cannot be interpreted as an int.
		 */
		try {
			// A missing key passes null. Integer.parseInt and Long.parseLong reject it with
			// NumberFormatException, while Float.parseFloat and Double.parseDouble reject it with
			// NullPointerException, so every numeric getter catches both.
			return Integer.parseInt(data.get(key));
		} catch(NullPointerException | NumberFormatException e) {
			return defaultValue;
		}
	}
	
	public long getLong(String key, long defaultValue) {
		/**
		 * Returns the long value represented by the string associated
	     * with the specified key in this preference node.  The String is
	     * converted to an long as by {@link Long#parseLong(String)}.
	     * If the associated value does not exist or cannot be parsed,
	     * the default value is returned.
		 * @param key key whose associated value is to be returned as an long.
		 * @param defaultValue the value to be returned in the event that this preference node 
		 * has no value associated with key or the associated value cannot be interpreted as an long.
		 * @return the long value represented by the string associated with key in this preference node,
		 * or defaultValue if the associated value does not exist or cannot be interpreted as an long.
		 */
		
		try {
			return Long.parseLong(data.get(key));
		} catch(NullPointerException | NumberFormatException e) {
			return defaultValue;
		}
	}

	public float getFloat(String key, float defaultValue) {
		/**
		 * Returns the float value represented by the string associated
	     * with the specified key in this preference node.  The String is
	     * converted to a float as by {@link Float#parseFloat(String)}.
	     * If the associated value does not exist or cannot be parsed,
	     * the default value is returned.
		 * @param key key whose associated value is to be returned as an float.
		 * @param defaultValue the value to be returned in the event that this preference node 
		 * has no value associated with key or the associated value cannot be interpreted as an float.
		 * @return the float value represented by the string associated with key in this preference node,
		 * or defaultValue if the associated value does not exist or cannot be interpreted as an float.
		 */
	
		try {
			// Also reads "NaN" and "Infinity", which put(float) can store.
			return Float.parseFloat(data.get(key));
		} catch(NullPointerException | NumberFormatException e) {
			return defaultValue;
		}
	}
	public double getDouble(String key, double defaultValue) {
		/**
		 * Returns the double value represented by the string associated
	     * with the specified key in this preference node.  The String is
	     * converted to a double as by {@link Double#parseDouble(String)}.
	     * If the associated value does not exist or cannot be parsed,
	     * the default value is returned.
		 * @param key key whose associated value is to be returned as a double.
		 * @param defaultValue the value to be returned in the event that this preference node 
		 * has no value associated with key or the associated value cannot be interpreted as a double.
		 * @return the double value represented by the string associated with key in this preference node,
		 * or defaultValue if the associated value does not exist or cannot be interpreted as a double.
		 */
		
		try {
			return Double.parseDouble(data.get(key));
		} catch(NullPointerException | NumberFormatException e) {
			return defaultValue;
		}
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		/**
		 * Returns the boolean value represented by the string associated
	     * with the specified key in this preference node.  The string
	     * "true" represents true, case is ignored, so, for example, "TRUE"
	     * is also valid. Any other string represents false.
	     *
	     * <p>Returns the specified default if there is no value
	     * associated with the key.
		 * @param key key whose associated value is to be returned.
		 * @param defaultValue the value to be returned in the event that this preference node 
		 * has no value associated with key.
		 * @return the boolean value represented by the string associated with key in this preference node,
		 * or defaultValue if the associated value does not exist.
		 */
		
		if(data.get(key) == null)
			return defaultValue;
		
		// Any non-null text other than "true" in any case gives false rather than defaultValue,
		// e.g. "yes" or "1".
		return Boolean.parseBoolean(data.get(key));
	}
	
	public byte[] getByteArray(String key, byte[] defaultValue) {
		/**
		 * Returns the byte[] value represented by the string associated
	     * with the specified key in this preference node.  
	     * The String is converted to an byte[] as by {@link Base64}.
	     * If the associated value does not exist or cannot be decoded,
	     * the default value is returned.
		 * @param key key whose associated value is to be returned.
		 * @param defaultValue the value to be returned in the event that this preference node 
		 * has no value associated with key or the associated value cannot be decoded.
		 * @return the byte[] value represented by the string associated with key in this preference node,
		 * or defaultValue if the associated value does not exist or cannot be decoded.
		 */
		
		try {
			// Catches NullPointerException for a missing key and IllegalArgumentException for text
			// that is not valid Base64. defaultValue is returned as the same array, not a copy.
			return Base64.getDecoder().decode(data.get(key));
		} catch(Exception e) {
			return defaultValue;
		}
	}
	
	public String[] keys() {
		/**
		 * Returns all of the keys that have an associated value in this
	     * preference node.
		 * @return an array of the keys that have an associated value in this
	     * preference node.
		 */
		Set<String> key = data.keySet();
		// Returns a copy in HashMap order, which is unspecified; changing the array does not
		// change the node.
		return key.toArray(new String[key.size()]);
	}
	
	public String[] childrenNames() {
		/**
		 * Returns the names of the children of this preference node.
	     * (The returned array will be of size zero if this preference
	     * node has no children.)
		 * @return The names of the children of this preference node.
		 */
		Set<String> names = children.keySet();
		// Same as keys(): copied, unordered, and empty when there are no children.
		return names.toArray(new String[names.size()]);
	}
	
	public InMemoryPreferences parent() {
		/**
		 * Returns this preference node's parent, or null if this is the root.
		 */
		return parent;
	}
	
	public InMemoryPreferences child(String name) {
		/**
		 * Returns the named child of this preference node,
	     * creating it if it does not already exist.
		 * @param name name of the child preference node.
		 * @return the named preference node.
		 */
		if(!childExists(name)) {
			// Created only once per name. Later calls return this same instance, so values put
			// through one reference are seen through all of them.
			children.put(name, new InMemoryPreferences(this, name));
		} 
		return children.get(name);
	}
	
	public boolean childExists(String name) {
		/**
		 * Returns true if the named preference node exists in this preference node
		 * @param name name of the child
		 * @return true if the child exists, false otherwise
		 */
		return children.containsKey(name);
	}
	
	/**
	 * Drops the whole subtree. Nodes still held elsewhere keep working and keep their parent link,
	 * but a later child(name) creates a new empty node.
	 */
	public void removeChild(String name) {
		/**
		 * Removes the child node with the specified name from this preference node.
		 * @param name the name of the node to be removed.
		 */
		children.remove(name);
	}
	
	public String name() {
		/**
		 * Returns the name of this preference node, relative to its parent.
		 * @return this node's name, relative to its parent.
		 */
		return name;
	}
	
	public String path() {
		/**
		 * Returns this preference node's path in this tree
		 * @return this preference node's path in this tree.
		 */
		if(parent == null)
			return name;
		// Recurses up to the root, e.g. root.child("b").child("a").path() gives "root/b/a".
		return parent.path() + "/" + name;
	}
}
