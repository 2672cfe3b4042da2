/*
 * Chooses which smoothed beacon readings to keep, using rules that match on node id and address
 * prefix. Rules are added through chained addRule calls.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class NodeFilter {
    final static int FILTER_OUT = 0;//entries matching a rule with this action are removed from the result
    final static int ADD_IN = 1;//entries matching a rule with this action are kept in the result

    List<FilterRule> rules = new ArrayList<>();

    static String modeName(int mode){
        switch (mode){
            case FILTER_OUT:return "FILTER_OUT";
            case ADD_IN:return "ADD_IN";
            default:return "NULL";
        }
    }

    List<SmoothedBeacon> filter(List<SmoothedBeacon> list){
        return applyRules(list);
    }

    List<SmoothedBeacon> filterUpTo(List<SmoothedBeacon> list, int neededSize){
        List<SmoothedBeacon> all = applyRules(list);
        // When trimming, the result is a subList view of a new list. For example, 5 matches with
        // neededSize 3 give the first three in input order.
        return (all.size()<neededSize) ? all : all.subList(0, neededSize);
    }

    List<SmoothedBeacon> applyRules(List<SmoothedBeacon> list){
        List<SmoothedBeacon> n = new ArrayList();

        for (SmoothedBeacon b : list) {
            for (FilterRule rule : rules) {
                // Pass one keeps each reading matched by any ADD_IN rule, in input order; with no
                // ADD_IN rule nothing is kept. A nodeId of 0 and a null prefix act as wildcards.
                // The prefix is compared with the first 8 characters of the MAC, so each MAC needs
                // at least 8.
                if (rule.action == ADD_IN
                        && (rule.nodeId == 0 || rule.nodeId == b.beacon.btleId)
                        && (rule.prefix == null || b.beacon.mac.substring(0, 8).equals(rule.prefix))) {
                    n.add(b);
                    break;
                }
            }
        }

        // Pass two drops readings matched by any FILTER_OUT rule, so removal wins over inclusion.
        // It iterates over a copy so removing from n is allowed. Example: ADD_IN(0, null) plus
        // FILTER_OUT(42, null) keeps every reading except btleId 42.
        Iterator i = new ArrayList<>(n).iterator();
        while (i.hasNext()) {
            SmoothedBeacon s = (SmoothedBeacon) i.next();
            for (FilterRule rule : rules) {
                if (rule.action == FILTER_OUT
                        && (rule.nodeId == 0 || rule.nodeId == s.beacon.btleId)
                        && (rule.prefix == null || s.beacon.mac.substring(0, 8).equals(rule.prefix))) {
                    n.remove(s);
                    break;
                }
            }
        }
        return n;
    }

    NodeFilter addRule(long nodeId, String prefix, int action){
        rules.add(new FilterRule(nodeId,prefix,action));
        return this;
    }

    class FilterRule {
        private final long nodeId;
        private final String prefix;
        private final int action;
        FilterRule(final long nodeId_, final String prefix_, final int action_){
            this.nodeId = nodeId_;
            this.prefix = prefix_;
            this.action = action_;
        }
    }
}
