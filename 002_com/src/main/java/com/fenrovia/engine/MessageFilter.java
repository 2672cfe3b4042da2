package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters tracked beacons by rules matching on channel id and id prefix.
 *
 * ADD_IN rules select the beacons that pass the filter; FILTER_OUT rules
 * then remove matching beacons from that selection.
 */

class MessageFilter {
    static final int FILTER_OUT = 0;
    static final int ADD_IN = 1;

    static String describeType(int type) {
        switch (type) {
            case MessageFilter.FILTER_OUT:
                return "FILTER_OUT";

            case MessageFilter.ADD_IN:
                return "ADD_IN";

            default:
                // Actions other than the two constants land here and are ignored by applyRules.
                return "NULL";
        }
    }

    List<Rule> rules = new ArrayList<>();

    // A channel id of 0 matches any channel; a null prefix matches any id.
    // The prefix is compared with the first 8 characters of the beacon's hex id.
    class Rule {
        private final long channelId;
        private final String prefix;
        private final int action;

        Rule(long channelId, String prefix, int action) {
            this.channelId = channelId;
            this.prefix = prefix;
            this.action = action;
        }
    }

    public List<TrackedBeacon> apply(List<TrackedBeacon> toBeFiltered) {
        return applyRules(toBeFiltered);
    }

    // Returns at most limit filtered beacons.
    public List<TrackedBeacon> applyWithLimit(List<TrackedBeacon> toBeFiltered, int limit) {
        List<TrackedBeacon> filtered = applyRules(toBeFiltered);
        // subList returns a view of filtered, not a copy; a negative limit throws.
        return filtered.size() < limit ? filtered : filtered.subList(0, limit);
    }

    // We process the ADD_IN rules first and collect every beacon matching any of
    // them. Then we process the FILTER_OUT rules and remove matching beacons.
    // Without any ADD_IN rule the result is empty.
    List<TrackedBeacon> applyRules(List<TrackedBeacon> toBeFiltered) {
        boolean channelApproval, prefixApproval;
        // Results keep the input order; a beacon listed twice in the input is added twice.
        List<TrackedBeacon> results = new ArrayList<>();
        for (TrackedBeacon t : toBeFiltered) {
            for (Rule r: rules) {
                if (r.action == ADD_IN) {
                    channelApproval = r.channelId == 0 || r.channelId == t.beacon.btleId;
                    if (channelApproval) {
                        // Only runs when a prefix is set, so ids shorter than 8 characters throw
                        // only under prefix rules.
                        prefixApproval = r.prefix == null || t.beacon.mac.substring(0, 8).equals(r.prefix);
                        if (prefixApproval) {
                            results.add(t);
                            // Stop at the first matching ADD_IN rule so a beacon is added once,
                            // however many rules match it.
                            break;
                        }
                    }
                }
            }
        }

        // Iterate over a copy because removing from results while iterating it directly would
        // throw ConcurrentModificationException.
        for (TrackedBeacon t : new ArrayList<>(results)) { // FILTER_OUT rules remove from the added set
            for (Rule r: rules) {
                if (r.action == FILTER_OUT) {
                    channelApproval = r.channelId == 0 || r.channelId == t.beacon.btleId;
                    if (channelApproval) {
                        prefixApproval = r.prefix == null || t.beacon.mac.substring(0, 8).equals(r.prefix);
                        if (prefixApproval) {
                            // remove drops one equal entry, and each copy of a duplicate gets its
                            // own pass.
                            results.remove(t);
                            break;
                        }
                    }
                }
            }
        }

        return results;
    }

    // Adds a rule and returns this filter so calls can be chained.
    public MessageFilter addRule(long channelId, String prefix, int action) {
        rules.add(new MessageFilter.Rule(channelId, prefix, action));
        return this;
    }
}
