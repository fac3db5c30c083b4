/*
 * Holds a fixed list of vendor and product id pairs, stored as decimal "vid_pid" strings, and
 * answers whether a pair is listed by formatting it the same way and scanning the list.
 */
package chip;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VidPidWhitelist {
    static List<String> knownIds;

    static {
        knownIds = new ArrayList<String>();
        knownIds.add("6790_29987");
        knownIds.add("6790_29986");

        knownIds.add("6790_21778");
        knownIds.add("6790_21795");
        knownIds.add("6790_21970");
        knownIds.add("6790_21971");
        knownIds.add("6790_21973");
        knownIds.add("6790_21976");
        knownIds.add("6790_21972");
        knownIds.add("6790_21975");
        knownIds.add("6790_21983");
        knownIds.add("6790_21974");
        knownIds.add("6790_21978");
        knownIds.add("6790_21979");
        knownIds.add("6790_21981");
    }

    private static boolean isKnownId(String id) {
        for (String s : knownIds) {
            if (s.equals(id)) return true;
        }
        return false;
    }

    public static boolean isKnownVidPid(int vid, int pid) {
        String id = formatVidPid(vid, pid);
        return isKnownId(id);
    }

    private static String formatVidPid(int vid, int pid) {
        // Locale.ROOT keeps the digits ASCII whatever the device locale, so vid 6790 and pid 29987
        // always produce "6790_29987", which matches a stored entry.
        return String.format(Locale.ROOT, "%d_%d", vid, pid);
    }
}
