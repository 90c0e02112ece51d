package com.be.commotion.util;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.CachedDateTimeZone;
import org.joda.time.tz.Provider;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * A joda-time zone provider built on the platform's java.util.TimeZone, so joda does not have to
 * load its own time zone data. setProvider installs it once for the whole process.
 */
public class FastJodaDateTimeZoneProvider implements Provider {

	/**
	 * Read and written only inside the synchronized setProvider.
	 */
	private static boolean isInstalled = false;

	private final Set<String> availableIds;
	private final HashMap<String, DateTimeZone> zones = new HashMap<String, DateTimeZone>();

	public FastJodaDateTimeZoneProvider() {
		HashSet<String> ids = new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));
		// joda's setProvider rejects a provider whose ids lack "UTC", so it is added even where
		// the platform list has no such entry.
		ids.add("UTC");
		availableIds = Collections.unmodifiableSet(ids);
	}

	/**
	 * Installs the provider the first time it is called; later calls do nothing.
	 */
	public static synchronized void setProvider() {
		if (isInstalled)
			return;
		DateTimeZone.setProvider(new FastJodaDateTimeZoneProvider());
		isInstalled = true;
	}

	@Override
	public Set<String> getAvailableIDs() {
		return availableIds;
	}

	/**
	 * Returns null for an id the platform does not know, so that joda can try its other rules
	 * (such as offsets written as "+02:00").
	 */
	@Override
	public synchronized DateTimeZone getZone(String id) {
		if (id == null)
			return null;
		// joda expects its own DateTimeZone.UTC instance for "UTC", not a platform-built zone.
		if (id.equals("UTC"))
			return DateTimeZone.UTC;
		if (!availableIds.contains(id))
			return null;
		DateTimeZone zone = zones.get(id);
		if (zone == null) {
			// Built directly rather than through DateTimeZone.forTimeZone, which would call this
			// provider again.
			zone = CachedDateTimeZone.forZone(new PlatformZone(TimeZone.getTimeZone(id)));
			zones.put(id, zone);
		}
		return zone;
	}

	/**
	 * A joda zone answering from a java.util.TimeZone. The platform class does not list its
	 * transitions, so they are found by stepping a day at a time for up to 400 days and then
	 * narrowing to the millisecond (a zone changing twice within one day shows one change).
	 */
	static class PlatformZone extends DateTimeZone {
		private static final long serialVersionUID = 1L;
		/**
		 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
		 */
		private static final long STEP = 24L * 60 * 60 * 1000;
		/**
		 * With one-day steps the search looks about 400 days ahead or back, enough to pass a
		 * yearly change.
		 */
		private static final int MAX_STEPS = 400;

		private final TimeZone timeZone;

		PlatformZone(TimeZone timeZone) {
			super(timeZone.getID());
			this.timeZone = timeZone;
		}

		@Override
		public String getNameKey(long instant) {
			boolean daylight = timeZone.inDaylightTime(new java.util.Date(instant));
			return timeZone.getDisplayName(daylight, TimeZone.SHORT, Locale.ENGLISH);
		}

		@Override
		public int getOffset(long instant) {
			return timeZone.getOffset(instant);
		}

		@Override
		public int getStandardOffset(long instant) {
			int offset = timeZone.getOffset(instant);
			// Removes the daylight saving; e.g. +2h in summer with 1h savings gives a standard
			// offset of +1h.
			if (timeZone.inDaylightTime(new java.util.Date(instant)))
				offset -= timeZone.getDSTSavings();
			return offset;
		}

		@Override
		public boolean isFixed() {
			return false;
		}

		/**
		 * The first instant after the given one with another offset, or the instant itself when
		 * none is found.
		 */
		@Override
		public long nextTransition(long instant) {
			int offset = getOffset(instant);
			long low = instant;
			for (int i = 0; i < MAX_STEPS; i++) {
				long high = low + STEP;
				// The sum wraps past Long.MAX_VALUE; the search stops there.
				if (high < low)
					break;
				if (getOffset(high) != offset) {
					// Binary search: low always has the starting offset and high the new one,
					// until they are 1 ms apart and high is the first changed millisecond.
					while (high - low > 1) {
						long mid = low + (high - low) / 2;
						if (getOffset(mid) == offset)
							low = mid;
						else
							high = mid;
					}
					return high;
				}
				low = high;
			}
			// No change within the window, as for a zone without daylight saving time.
			return instant;
		}

		/**
		 * The last millisecond before the latest change of offset at or before the given instant
		 * (as joda's own zones answer), or the instant itself when none is found.
		 */
		@Override
		public long previousTransition(long instant) {
			int offset = getOffset(instant);
			long high = instant;
			for (int i = 0; i < MAX_STEPS; i++) {
				long low = high - STEP;
				// The difference wraps past Long.MIN_VALUE; the search stops there.
				if (low > high)
					break;
				if (getOffset(low) != offset) {
					while (high - low > 1) {
						long mid = low + (high - low) / 2;
						if (getOffset(mid) == offset)
							high = mid;
						else
							low = mid;
					}
					// high is the earliest millisecond with the current offset, so high - 1 is the
					// last one of the earlier offset.
					return high - 1;
				}
				high = low;
			}
			return instant;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other)
				return true;
			if (!(other instanceof PlatformZone))
				return false;
			// Two zones are equal when their ids are, whatever TimeZone objects back them.
			return getID().equals(((PlatformZone) other).getID());
		}

		@Override
		public int hashCode() {
			return getID().hashCode();
		}
	}
}
