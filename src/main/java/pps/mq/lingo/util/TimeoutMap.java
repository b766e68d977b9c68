package pps.mq.lingo.util;

/**
 * A map whose entries are dropped once their timeout has passed.
 */
public interface TimeoutMap {
	/**
	 * Returns the value for the key, or null if there is none.
	 */
	public Object get(Object key);

	/**
	 * Adds an entry that is kept for the given time in millis; a negative
	 * timeout keeps it until it is removed.
	 */
	public void put(Object key, Object value, long timeout);

	/**
	 * Removes the entry for the key, returning its value or null.
	 */
	public Object remove(Object key);
}
