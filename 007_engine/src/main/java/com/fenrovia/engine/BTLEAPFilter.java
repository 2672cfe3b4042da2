/*
 * Keeps a list of beacon rules added through addFilter and applies them to a satellite list in two
 * passes. The first pass keeps, in input order, each satellite that matches at least one ADD_IN
 * rule. The second pass removes from that result each satellite that matches any FILTER_OUT rule.
 * A rule matches when its id is 0 or equals the beacon's id_btle, and its vendor is null or equals
 * the first eight characters of mac_btle. With no ADD_IN rule the result is empty, whatever the
 * FILTER_OUT rules say.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

public class BTLEAPFilter {
    public final static int FILTER_OUT = 0;
    public final static int ADD_IN = 1;

    /**
     * Maps the two type constants to their names; any other value yields "NULL".
     */
    public static String TYPEtoString(int type) {
        switch (type) {
            case 0:
                return "FILTER_OUT";
            case 1:
                return "ADD_IN";
            default:
                return "NULL";
        }
    }


    public class FilterObject {

        private final long id;
        private final String vendor;
        private final int type;

        FilterObject(long id, String vendor, int type) {
            this.id = id;
            this.vendor = vendor;

            this.type = type;

        }
    }

    List<FilterObject> filterList = new ArrayList<FilterObject>();

    public List<Satellite> filterWithSort(List<Satellite> sRList) {
        List<Satellite> returnList = filter(sRList);
        return returnList;
    }


    /**
     * Returns at most count satellites, taken from the front of the filter result; for example 5
     * matches and count 3 give the first 3. When fewer than count match, the list itself is
     * returned; otherwise the result is a subList view backed by it.
     */
    public List<Satellite> filterWithCount(List<Satellite> satelliteList, int count) {
        List<Satellite> returnList = filter(satelliteList);
        if (returnList.size() < count)
            return returnList;
        else
            return returnList.subList(0, count);
    }

    List<Satellite> filter(List<Satellite> satelliteList) {
        List<Satellite> returnList = new ArrayList<Satellite>();
        List<Satellite> tmpList = null;
        // for filter type 1
        boolean idPass = false;
        boolean vendorPass = false;
        for (Satellite s : satelliteList) {
            for (FilterObject filterObject : filterList) {

                if (filterObject.type == ADD_IN) {

                    idPass = false;
                    vendorPass = false;

                    if (filterObject.id == 0) {
                        idPass = true;
                    } else if (filterObject.id == s.mBeacon.id_btle) {
                        idPass = true;
                    }

                    if (!idPass)
                        continue;

                    // A vendor rule compares against the first eight characters of mac_btle, so
                    // the address must have at least eight characters; a null vendor accepts any
                    // address.
                    if (filterObject.vendor == null) {
                        vendorPass = true;
                    } else if (s.mBeacon.mac_btle.substring(0, 8).equals(filterObject.vendor)) {
                        vendorPass = true;
                    }


                    if (vendorPass) {
                        returnList.add(s);
                        // One matching rule is enough, and breaking stops a later rule from adding
                        // the same satellite again.
                        break;
                    }
                }
            }
        }

        // for filter type 0
        tmpList = new ArrayList<>(returnList);
        // Iterates over a copy because returnList shrinks inside the loop, and removing from the
        // list being iterated would throw ConcurrentModificationException.
        for (Satellite s : tmpList) {
            for (FilterObject filterObject : filterList) {

                if (filterObject.type == FILTER_OUT) {

                    idPass = false;
                    vendorPass = false;

                    if (filterObject.id == 0) {
                        idPass = true;
                    } else if (filterObject.id == s.mBeacon.id_btle) {
                        idPass = true;
                    }

                    if (!idPass)
                        continue;

                    if (filterObject.vendor == null) {
                        vendorPass = true;
                    } else if (s.mBeacon.mac_btle.substring(0, 8).equals(filterObject.vendor)) {
                        vendorPass = true;
                    }


                    if (vendorPass) {
                        returnList.remove(s);
                        break;
                    }
                }
            }
        }


        return returnList;
    }

    /**
     * Returns this so calls can be chained; rules are checked in the order they were added.
     */
    public BTLEAPFilter addFilter(long id, String vendor, int type) {
        filterList.add(new FilterObject(id, vendor, type));
        return this;
    }
}
