/*
 * Pairs an icon string with a parsed ZoneId, keeps a fixed list of default zones, and looks a
 * default up by its id string; toString gives the text the zone picker shows.
 */
package com.brabevex.kafkio.gui.cluster.topic.messages.table;

import java.time.ZoneId;
import java.util.List;

import lombok.Value;

/**
 * A time zone the message times can be shown in, with an icon for the zone picker.
 */
@Value
public class SupportedTimezone {

	/**
	 * An unmodifiable list built when the class initializes; each entry parses its id then, so a
	 * bad id here would fail class initialization.
	 */
	static final List<SupportedTimezone> DEFAULTS = List.of(
			new SupportedTimezone("\uD83C\uDF10", "UTC"),
			new SupportedTimezone("\uD83D\uDD64", "America/Los_Angeles"),
			new SupportedTimezone("\uD83D\uDD64", "America/New_York"),
			new SupportedTimezone("\uD83D\uDD64", "Europe/London"),
			new SupportedTimezone("\uD83D\uDD64", "Europe/Berlin"),
			new SupportedTimezone("\uD83D\uDD64", "Asia/Kolkata"),
			new SupportedTimezone("\uD83D\uDD64", "Asia/Tokyo"),
			new SupportedTimezone("\uD83D\uDD64", "Australia/Sydney"));

	String icon;
	ZoneId zoneId;

	public SupportedTimezone(String icon, String zoneId) {
		this.icon = icon;
		// Parsed at once, so an unknown id throws DateTimeException from the constructor.
		this.zoneId = ZoneId.of(zoneId);
	}

	/** The default entry for the zone id, or null when it is not one of them. */
	public static SupportedTimezone forZoneId(String zoneId) {
		// Exact, case-sensitive id match: "Asia/Tokyo" finds its entry, "asia/tokyo" or a null
		// argument yields null.
		return DEFAULTS.stream().filter(t -> t.zoneId.getId().equals(zoneId)).findFirst().orElse(null);
	}

	@Override
	public String toString() {
		// The icon, a space, then the id, e.g. the icon followed by " Europe/Berlin".
		return icon + " " + zoneId.getId();
	}
}
