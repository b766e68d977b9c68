/*
 * Keeps each value with an absolute expiry time in a concurrent map; put turns a relative timeout
 * into that time, and get and remove unwrap the value. get does not check expiry, so an expired
 * entry stays visible until a scheduled purge removes it, and without an executor nothing ever
 * does.
 */
package pps.mq.lingo.util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A {@link TimeoutMap}, safe for concurrent use, that drops the expired
 * entries once every poll period on the executor it is given.
 */
public class DefaultTimeoutMap implements TimeoutMap {
	private final Map<Object, Entry> map = new ConcurrentHashMap<Object, Entry>();

	/**
	 * Creates a map that nothing purges: entries stay until they are removed.
	 */
	public DefaultTimeoutMap() {
	}

	/**
	 * Creates a map that purges the expired entries every pollPeriod millis
	 * on the given executor.
	 */
	public DefaultTimeoutMap(ScheduledExecutorService executor, long pollPeriod) {
		// The first purge runs one period after construction, and with a fixed delay a slow purge
		// pushes the next one back instead of overlapping it.
		executor.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				purge();
			}
		}, pollPeriod, pollPeriod, TimeUnit.MILLISECONDS);
	}

	public Object get(Object key) {
		Entry entry = map.get(key);
		return entry == null ? null : entry.value;
	}

	public void put(Object key, Object value, long timeout) {
		// A timeout of 5000 at time 1000 stores 6000; any negative timeout stores -1, which purge
		// skips.
		long expires = timeout < 0 ? -1 : System.currentTimeMillis() + timeout;
		map.put(key, new Entry(value, expires));
	}

	public Object remove(Object key) {
		Entry entry = map.remove(key);
		return entry == null ? null : entry.value;
	}

	/**
	 * Removes every entry whose timeout has passed.
	 */
	private void purge() {
		long now = System.currentTimeMillis();
		for (Iterator<Entry> it = map.values().iterator(); it.hasNext();) {
			Entry entry = it.next();
			if (entry.expires >= 0 && entry.expires <= now)
				it.remove();
		}
	}

	private static class Entry {
		final Object value;
		final long expires;

		Entry(Object value, long expires) {
			this.value = value;
			this.expires = expires;
		}
	}
}
