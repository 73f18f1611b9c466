/*
 * Construction itself updates the launch and active-day counters in the preferences node;
 * afterwards the instance reads them and the one-time prompt flags.
 */
package app.prefs;

import java.time.LocalDate;
import java.util.prefs.Preferences;

/**
 * Counts launches and the days the program was used, in the user preferences node given; each
 * instance counts one launch. Also remembers which one-time prompts were shown.
 */
public final class LaunchTracker {

    private static final String LAUNCH_COUNT = "launchCount";
    private static final String ACTIVE_DAYS = "activeDays";
    private static final String LAST_ACTIVE_DAY = "lastActiveDay";
    private static final String PROMPTED = "prompted.";

    private final Preferences node;

    public LaunchTracker(String nodePath) {
        node = Preferences.userRoot().node(nodePath);
        node.putInt(LAUNCH_COUNT, getLaunchCount() + 1);
        // Days are counted as epoch days, so a second launch on the same date adds to launchCount
        // but not to activeDays; the -1 default makes the first launch count.
        long today = LocalDate.now().toEpochDay();
        if (node.getLong(LAST_ACTIVE_DAY, -1) != today) {
            node.putLong(LAST_ACTIVE_DAY, today);
            node.putInt(ACTIVE_DAYS, getActiveDays() + 1);
        }
    }

    public int getLaunchCount() {
        return node.getInt(LAUNCH_COUNT, 0);
    }

    public int getActiveDays() {
        return node.getInt(ACTIVE_DAYS, 0);
    }

    public boolean shouldPrompt(String key) {
        // A key not yet marked reads false and so should be prompted.
        return !node.getBoolean(PROMPTED + key, false);
    }

    public void markPrompted(String key) {
        node.putBoolean(PROMPTED + key, true);
    }
}
